/*
 * Handles the login form of a multifunction-printer release page and then renders the next page
 * for the session. The CGI entry run(ins, outs, ...) reads the request, ensures a session in
 * status -1 exists, triggers a collector rescan, and checks the credentials for the chosen action.
 * It then hands off to run(), which maps the action to a job-list page. A failed check goes to
 * loginAgain instead. Both paths end in showHTMLPage, which picks a status message in the
 * session's locale and writes the generated HTML. The fields redo, mfpHelper and clearStatus carry
 * request state between these calls, so run() and showHTMLPage depend on the entry method having
 * set them first.
 */
package com.sollavik.focus.common.webserver.webroot.mfp;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.jobs.JobCodeQuery;
import com.sollavik.focus.common.jobs.JobFilter;
import com.sollavik.focus.common.jobs.JobTypeFilter;
import com.sollavik.focus.common.jobs.PrinterFilter;
import com.sollavik.focus.common.jobs.PtidFilter;
import com.sollavik.focus.common.jobs.UsernameFilter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.pts.PtidFetcher;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.webserver.webroot.HTMLDynamicGenerate;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.remotequeuemonitor.monitor.QueueMonitor;
import com.sollavik.focus.exceptions.PTSException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class MfpLogin extends CgiScript {

	/**
	 * When true, run() redisplays the requested login page instead of moving on to a job-list
	 * page; it is reset to false at the start of every CGI run.
	 */
	private boolean redo = false;
	/**
	 * Built from the request environment in each CGI run; run() and showHTMLPage read
	 * maxJobsPerPage from it, so it must be set before either is called.
	 */
	private MfpHelper mfpHelper = null;
	/**
	 * Consumed and reset to false by showHTMLPage.
	 */
	private boolean clearStatus = false; // set to true to clear the status message on the next page

	public MfpLogin() {
	}

	/**
	 * Redisplays the page for the given action with the "NoJobs" message, used when a login
	 * attempt was not validated.
	 */
	public int loginAgain(String action) {

		Logger.log(Level.FINER, "In MfpLogin loginAgain(), action is: " + action);

		showHTMLPage(action, true);

		return 1;
	}

	/**
	 * Chooses the page to render from action and redo. A redo request for any of the five login
	 * pages shows that login page again, creating a status -1 session if the ID is unknown.
	 * Otherwise each login page maps to its job list and the session status becomes 0. Any other
	 * action, including an empty one, gets a fresh session and the MFP login page.
	 */
	@Override
	public int run() {
		Session session = SessionManager.getInstance().getSession(sessionID);

		if (session == null) {
			Logger.log(Level.FINER, "session is null for ID: " + sessionID);
		}

		// myAction stays equal to action only in the redo branch, so a redo shows the login page
		// itself rather than a job list.
		String failureAction = "", myAction = action;

		if (redo && (((action.equalsIgnoreCase("publicLogin.xsl")) || (action.equalsIgnoreCase("memberLogin.xsl"))
				|| (action.equalsIgnoreCase("operatorLogin.xsl")) || (action.equalsIgnoreCase("adminLogin.xsl"))
				|| (action.equalsIgnoreCase("mfpLogin.xsl"))))) {
			Logger.log(Level.FINER, "about to show a redo page: " + action);

			// Only reached when the session ID no longer resolves, so the page still has a live
			// session to attach its status message and queue monitor to.
			if (session == null) {
				// create a new session

				session = new Session();
				sessionID = session.getSessionId();
				session.setStatus(-1);
				session.setAttribute("sessionType", "MFP");
				session.setAttribute("pageType", "mfpLogin.xsl");

				session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());

				SessionManager.getInstance().addSession(session);

				Logger.log(Level.FINER, "Created a new session, with ID: " + sessionID);
			}

		} else if (action.equalsIgnoreCase("memberLogin.xsl") || action.equalsIgnoreCase("publicLogin.xsl")) {
			// Both member and public logins land on the same user job list page.
			Logger.log(Level.FINER, "about to show USER_JOB_LIST page");
			session.setStatus(0);
			session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());
			SessionManager.getInstance().touchSession(session);
			failureAction = "userJobList.xsl";
			myAction = failureAction;
		} else if (action.equalsIgnoreCase("operatorLogin.xsl")) {
			Logger.log(Level.FINER, "about to show OPERATOR_JOB_LIST page");
			session.setStatus(0);
			session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());
			SessionManager.getInstance().touchSession(session);
			failureAction = "operatorJobList.xsl";
			myAction = failureAction;
		} else if (action.equalsIgnoreCase("adminLogin.xsl")) {
			Logger.log(Level.FINER, "about to show ADMIN_PAGE page");
			session.setStatus(0);
			session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());
			SessionManager.getInstance().touchSession(session);
			failureAction = "adminPage.xsl";
			myAction = failureAction;
		} else if (action.equalsIgnoreCase("mfpLogin.xsl")) {
			Logger.log(Level.FINER, "about to show MFP_JOB_LIST page");
			session.setStatus(0);
			session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());
			SessionManager.getInstance().touchSession(session);
			failureAction = "mfpJobList.xsl";
			myAction = failureAction;
		} else {
			// nothing matched; show the login screen.
			Logger.log(Level.FINER, "unexpected action requested: " + action);
			// The new session starts in status -1, which is the only status the CGI entry method
			// accepts for a login attempt.
			Logger.log(Level.FINER, "about to show MFP_LOGIN page");

			// create a new session

			session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1);
			session.setAttribute("sessionType", "MFP");
			session.setAttribute("pageType", "mfpLogin.xsl");

			session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());

			SessionManager.getInstance().addSession(session);

			Logger.log(Level.FINER, "Created a new session, with ID: " + sessionID);

			failureAction = "mfpLogin.xsl";
			myAction = failureAction;
		}

		// Starts a queue monitor for the current session ID, which may be the one just created
		// above.
		new QueueMonitor().start(sessionID, "all printers", "ptid");

		showHTMLPage(myAction, false);

		return 0;
	}

	/**
	 * CGI entry point; it always returns 1, also after an exception. A missing, unknown or no
	 * longer fresh session is turned into a redo of the login page before any credentials are
	 * checked.
	 */
	@Override
	public int run(InputStream ins, OutputStream outs, OutputStream errs, String[] args,
			Map<String, String> environment) {
		// this method runs the cgi

		redo = false;

		try {
			setup(ins, outs, errs, args, environment);

			// Created before readQuery so every later branch, including the early redo paths, can
			// read maxJobsPerPage.
			mfpHelper = new MfpHelper(environment);

			readQuery();
			action = query.getParameter("action");
			// The default applies before trimming, so an action of only spaces ends up as "" and
			// reaches the fallback branch in run(), which also shows mfpLogin.xsl.
			if (action == null || action.equals("")) {
				action = "mfpLogin.xsl";
			}
			action = action.trim();

			String username = query.getParameter("username");
			String password = query.getParameter("password");
			String ptid = query.getParameter("ptid");
			String releaseCode = query.getParameter("releaseCode");
			sessionID = query.getParameter("sessionid");
			String lang = query.getParameter("lang");

			if (releaseCode == null) {
				releaseCode = ptid;
			}

			Logger.log(Level.FINER, "MfpLogin.run(,,,,) sessionID is: " + sessionID);

			Session session = null;

			if (sessionID == null) {
				Logger.log(Level.FINER, "sessionID is null?!");

				// create a new session

				session = new Session();
				sessionID = session.getSessionId();
				session.setStatus(-1);
				session.setAttribute("sessionType", "Session Empty");
				session.setAttribute("pageType", "mfpLogin.xsl");

				session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());

				SessionManager.getInstance().addSession(session);

				redo = true;
				run();

				return 1;
			}

			session = SessionManager.getInstance().getSession(sessionID);

			if (session == null) {

				// create a new session

				session = new Session();
				sessionID = session.getSessionId();
				session.setStatus(-1);
				session.setAttribute("sessionType", "Session Empty");
				session.setAttribute("pageType", "mfpLogin.xsl");

				SessionManager.getInstance().addSession(session);

				redo = true;
				run();

				return 1;
			}

			// A session that is not in status -1, for example one left in status 0 by an earlier
			// page, cannot log in again directly. It is sent back to the login page, where
			// showHTMLPage shows a TimeOut message for status 1 or 4 and a LogOut message for
			// status 3.
			if (session.getStatus() != -1) {
				session.setAttribute("sessionType", "Session Empty");
				session.setAttribute("pageType", "mfpLogin.xsl");

				SessionManager.getInstance().touchSession(session);
				redo = true;
				run();

				return 1;
			}

			Logger.log(Level.FINER, "working through login logic for sessionID: " + sessionID);

			Logger.log(Level.FINER, "action is: " + action);

			/*
			 * Do the collector rescan if the action was operatorLogin or memberLogin
			 */

			if (action.equals("operatorLogin.xsl")) {
				// The boolean passed differs between operator and member logins; the print release
				// path below passes the PTID instead.
				triggerCollectorRescan(getWaitInterval(), true);
			} else if (action.equals("memberLogin.xsl")) {
				triggerCollectorRescan(getWaitInterval(), false);
			} else {

				// The rescan and any sleep together take at least this long. For example, a rescan
				// that took 20 ms is followed by a 30 ms sleep, and a request without a PTID
				// sleeps about 50 ms. An interrupt cuts the sleep short and is ignored.
				long MINIMUM_RESCAN_DELAY_MILLIS = 50;

				// conduct rescans no more frequently than MINIMUM_RESCAN_DELAY_MILLIS

				long now = System.currentTimeMillis();

				if (ptid != null && ptid.length() > 0) {
					triggerCollectorRescan(getWaitInterval(), ptid);
				}

				long elapsed = System.currentTimeMillis() - now;

				if (elapsed < MINIMUM_RESCAN_DELAY_MILLIS) {
					try {
						Thread.sleep(MINIMUM_RESCAN_DELAY_MILLIS - elapsed);
					} catch (InterruptedException e) {
					}
				}

			}

			if (password == null) {
				password = "";
			}
			if (username == null) {
				username = "";
			}

			boolean validated = false;

			// Not a login; the flag makes the redisplayed login page carry an empty status
			// message.
			if (action.equals("clearstatus")) {
				// set a flag to clear sessionStatusMessage on next HTML output
				clearStatus = true;
				validated = false;

			} else if (action.equals("adminLogin.xsl")) {

				// create a user list and check against the supplied password

				UserList ul = new UserList();

				// Administrator access needs both a matching password and the exact role
				// "Administrator"; a correct password with another role fails silently.
				if (ul.checkPassword(username, password) == true) {

					if (ul.getUser(username).role.equals("Administrator")) {
						Logger.log(Level.FINER, "User is authenticated as Administrator!");
						validated = true;

						session.setSessionId(sessionID);
						session.setAttribute("username", username);
						session.setAttribute("sessionType", "Admin");
						session.setAttribute("pageType", "mfpJobList.xsl");

						session.setAttribute("ascending", true);

						SessionManager.getInstance().touchSession(session);
					} else {
						validated = false;
					}
				} else {
					Logger.log(Level.FINER, "User is not authenticated as Administrator.");
				}

			} else if (action.equals("operatorLogin.xsl")) {

				// create a user list and check against the supplied password

				UserList ul = new UserList();

				if (ul.checkPassword(username, password) == true) {

					// Any role other than "API Integration" is accepted as an operator.
					if (ul.getUser(username).role.equals("API Integration")) {
						validated = false; // operators cannot be from API Integration accounts
					} else {
						Logger.log(Level.FINER, "User is authenticated as Operator!");
						validated = true;

						session.setSessionId(sessionID);
						session.setAttribute("username", username);
						session.setAttribute("sessionType", "Operator");
						session.setAttribute("pageType", "mfpJobList.xsl");

						session.setAttribute("ascending", true);

						SessionManager.getInstance().touchSession(session);
					}
				} else {
					Logger.log(Level.FINER, "User is not authenticated as Operator.");
				}

			} else if (action.equals("memberLogin.xsl")) {
				// Members are validated by fetching their PTID with the given credentials, which
				// requires a non-blank username and a non-empty password. A PTSException from the
				// fetch means the login failed.
				if (username.trim().length() > 0 && password.length() > 0) {
					Credentials c = new Credentials(username, password);
					PtidFetcher ptidFetcher = null;
					int jobNumber = 0;

					ptidFetcher = new PtidFetcher(c);

					try {
						ptidFetcher.fetch();
						validated = true;

					} catch (PTSException e) {
						validated = false;

					}

				}

				if (validated) {
					session.setSessionId(sessionID);
					session.setAttribute("username", username);
					session.setAttribute("sessionType", "Members");
					session.setAttribute("pageType", "mfpJobList.xsl");

					session.setAttribute("ascending", true);

					SessionManager.getInstance().touchSession(session);
				}

			} else {
				// process the print release user whose username and/or ptNumber and/or
				// releaseCode has been supplied

				if (lang != null && LocaleUtils.isLocaleName(lang)) {
					// A valid lang parameter only switches the session locale and redisplays the
					// same page; no login is attempted in that request.
					session.setLocaleName(lang);
					SessionManager.getInstance().touchSession(session);
					redo = true;
					run();

					return 1;
				}

				// the single ptid field may hold a PTID, a release code or a username
				String originalusername = ptid, originalReleaseCode = ptid;

				try {
					// A null or non-numeric ptid becomes "", which makes getLoginClass skip the
					// PTID lookup. For example, "abc" becomes "" here and is tried only as a
					// release code and then as a username, while "12345" stays and is tried as a
					// PTID first. A number beyond the int range, such as 3000000000, also fails
					// the parse.
					Integer.parseInt(ptid);
				} catch (java.lang.NumberFormatException e) {
					ptid = "";
				}

				if (originalusername != null) {
					originalusername = originalusername.trim();
				}
				if (ptid != null) {
					ptid = ptid.trim();
				}
				if (originalReleaseCode != null) {
					originalReleaseCode = originalReleaseCode.trim();
				}

				Logger.log(Level.FINER, "username is: " + originalusername);
				Logger.log(Level.FINER, "releaseCode is: " + originalReleaseCode);
				Logger.log(Level.FINER, "ptid is: " + ptid);

				// The same typed value is offered as PTID, release code and username, and the
				// first kind that matches jobs wins.
				String loginClass = getLoginClass(originalusername, ptid, originalReleaseCode);

				if (loginClass == null) {
					validated = false;
				} else {
					validated = true;

					session.setSessionId(sessionID);
					session.setAttribute("sessionType", loginClass);

					// Each branch keeps only the identifier that matched and blanks the others.
					// The "person" attribute below therefore holds the username only for an email
					// match and is "" otherwise.
					if (loginClass.equals("General Delivery PTID")) {
						session.setAttribute("username", "<anonymous>");
						session.setAttribute("PTID", ptid);
						originalusername = "";
						originalReleaseCode = "";

					} else if (loginClass.equals("General Delivery Release Code")) {
						session.setAttribute("username", "<anonymous>");
						session.setAttribute("releaseCode", originalReleaseCode);
						ptid = "";
						originalusername = "";
					} else if (loginClass.equals("General Delivery EMail")) {
						session.setAttribute("username", originalusername);
						originalReleaseCode = "";
						ptid = "";

					} else if (loginClass.equals("MFP PTID")) {
						session.setAttribute("username", "<anonymous>");
						session.setAttribute("PTID", ptid);
						originalusername = "";
						originalReleaseCode = "";

					} else if (loginClass.equals("MFP Release Code")) {
						session.setAttribute("username", "<anonymous>");
						session.setAttribute("releaseCode", originalReleaseCode);
						ptid = "";
						originalusername = "";
					} else if (loginClass.equals("MFP EMail")) {
						session.setAttribute("username", originalusername);
						originalReleaseCode = "";
						ptid = "";
					} else {
						Logger.log(Level.FINER, "Unknown loginClass detected: " + loginClass);
					}

					Logger.log(Level.FINER, "MFP session type is: " + (String) session.getAttribute("sessionType"));

					session.setAttribute("person", originalusername);

					session.setAttribute("ascending", true);

					SessionManager.getInstance().touchSession(session);
				}
			}

			if (validated) {
				// The login moves the session to a new ID; the old ID is left with an empty session.
				sessionID = SessionManager.getInstance().moveToNewId(session);
				// sessionID now holds the moved ID, and redo is still false, so run() routes to
				// the job-list page for that session.
				Logger.log(Level.FINER, "User is validated... calling run()");
				run();

			} else {
				// Any login that was not validated, including clearstatus and failed admin,
				// operator or member checks, ends here.
				loginAgain(action);
			}

		} catch (Throwable exception) {
			Logger.log(Level.FINER, "CgiExec.run caught: " + exception.getMessage());
			Logger.log(Level.FINER, "CgiExec.rum caught: " + exception.toString());
			// Errors from any step above, including those raised inside run() or showHTMLPage, are
			// handled here, and the method still returns 1.
			catchException(exception);
		}

		return 1;
	}

	// ****************************************************************************************

	private void showHTMLPage(String action, boolean loginAgain) {
		// get the current messages

		Logger.log(Level.FINER, "MfpLogin.showHTMLPage for type: " + action);

		// The session may be missing here, in which case the default locale is used.
		Session session = SessionManager.getInstance().getSession(sessionID);

		String localeName = null;

		if (session != null) {
			localeName = session.getLocaleName();
		}

		if (localeName == null || localeName.length() == 0) {
			localeName = LocaleUtils.getDefaultLocaleName();
		}

		// Priority order: a repeated login always shows "NoJobs"; otherwise status 1 or 4 shows
		// "TimeOut", status 3 shows "LogOut", and any other status shows no message.
		String message = "";
		if (loginAgain) {
			message = MessageBundle.getInstance().getMessage(localeName, "NoJobs");
		} else if (session.getStatus() == 1
				|| session.getStatus() == 4) {
			message = MessageBundle.getInstance().getMessage(localeName, "TimeOut");
		} else if (session.getStatus() == 3) {
			message = MessageBundle.getInstance().getMessage(localeName, "LogOut");
		}

		if (session != null) {

			// The flag is reset below even when there is no session, so it never carries over to a
			// later page.
			if (clearStatus) {
				session.setAttribute("sessionStatusMessage", "");
			} else {
				session.setAttribute("sessionStatusMessage", message);
			}
			session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());
			SessionManager.getInstance().touchSession(session);

			new QueueMonitor().start(sessionID, "all printers", "ptid");
		}

		clearStatus = false;

		// The HTML is generated for the current sessionID, so the session attributes set above
		// must be stored before this call.
		String output = HTMLDynamicGenerate.getInstance().getHTMLStream(action);

		// When no HTML comes back, a new status -1 session is registered and generation is retried
		// once for the same action. If it is still null, nothing is written to the response.
		if (output == null) {

			Logger.log(Level.FINER, "output is null; creating new session");

			session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1);
			session.setAttribute("sessionType", Integer.valueOf(-1));
			session.setAttribute("pageType", action);
			session.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());

			SessionManager.getInstance().addSession(session);

			Logger.log(Level.FINER, "new sessionID: " + sessionID);

			new QueueMonitor().start(sessionID, "all printers", "ptid");

			output = HTMLDynamicGenerate.getInstance().getHTMLStream(action);

			if (output == null) {
				return;
			}
		}

		try {

			// The page is written with status 200 as UTF-8 text/html using the connection settings
			// taken over from the CGI setup.
			HttpUtil.writeResponse(true, httpVersion, "200", false, useKeepAlive, output.getBytes("UTF-8"), outs,
					contentCoding, "text/html");

		} catch (Exception e) {
			Logger.log(Level.FINER, "In loginAgain Exception e is: " + e);
		}

	}

	/**
	 * Classifies the typed identifier by checking in a fixed order which kind has jobs waiting:
	 * PTID with job type "MFP PTID", then release code, then username with job type "MFP EMail" on
	 * all printers. It returns the class of the first match, or null if none matches or all inputs
	 * are blank.
	 */
	private String getLoginClass(String username, String PTID, String releaseCode) {

		if (PTID != null && PTID.length() > 0) {
			List pjt = null;
			JobFilter ptidFilter = new PtidFilter(PTID);

			JobFilter jobTypeFilter = new JobTypeFilter("MFP PTID");

			// Both filters are passed together, so a match needs a job with this PTID whose type
			// is "MFP PTID".
			pjt = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobFilter[] { ptidFilter, jobTypeFilter }, true);

			if (pjt != null && pjt.size() > 0) {
				Logger.log(Level.FINER, "PTID is a winner!");
				return "MFP PTID";
			} else {
				Logger.log(Level.FINER, "PTID does not match any jobs.");
			}
		} else {
			Logger.log(Level.FINER, "PTID is blank.");
		}

		if (releaseCode != null && (!releaseCode.equals(""))) {

			List pjt = null;

			JobFilter jobCodeFilter = new JobCodeQuery(releaseCode);

			// The release code lookup uses a single code query and no job type filter.
			pjt = PJAFileWriterLocator.getPJAFileWriter().getJobs(jobCodeFilter, true);

			if (pjt != null && pjt.size() > 0) {
				Logger.log(Level.FINER, "releaseCode is a winner!");
				return "MFP Release Code";
			} else {
				Logger.log(Level.FINER, "releaseCode does not match any jobs.");
			}
		} else {
			Logger.log(Level.FINER, "releaseCode is blank.");
		}

		if (username != null && (!username.equals(""))) {

			List pjt = null;

			JobFilter usernameFilter = new UsernameFilter(username);

			JobFilter jobTypeFilter = new JobTypeFilter("MFP EMail");

			// The username must match a job of type "MFP EMail" on all printers.
			pjt = PJAFileWriterLocator.getPJAFileWriter().getJobs(
					new JobFilter[] { usernameFilter, new PrinterFilter("all printers"), jobTypeFilter }, true);

			if (pjt != null && pjt.size() > 0) {
				Logger.log(Level.FINER, "username is a winner!");
				return "MFP EMail";
			} else {
				Logger.log(Level.FINER, "username does not match any jobs.");
			}
		} else {
			Logger.log(Level.FINER, "username is blank.");
		}

		// Null makes the caller treat the login as failed and show the login page again.
		return null;
	}

}
