/*
 * Handles login form posts. run(in, out, ...) reads the credentials and the requested login page,
 * makes sure a session exists, checks the credentials for that page, and then calls run() to
 * choose and render the next page. Admin and operator logins check a UserList password and role.
 * Member logins go through CredentialValidationCache. Any other action is tried as a general
 * delivery login, where the single ptid field is looked up as PTID, release code and user name in
 * turn. The redo field tells run() to show the login page again instead of moving on; it is reset
 * at the start of each request.
 */
package com.sollavik.focus.common.webserver.webroot;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.CredentialValidationCache;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.jobs.JobCodeQuery;
import com.sollavik.focus.common.jobs.JobFilter;
import com.sollavik.focus.common.jobs.JobTypeFilter;
import com.sollavik.focus.common.jobs.PtidFilter;
import com.sollavik.focus.common.jobs.UsernameFilter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.remotequeuemonitor.monitor.QueueMonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class UserLogin extends CgiScript
{
	/**
	 * Set before run() when the session was missing, reset or given a new language, so run() shows
	 * the requested login page again.
	 */
	private boolean redo;

	public UserLogin()
	{
		redo = false;
	}

	/**
	 * Shows pageName again with the NoJobs message appended and returns 1.
	 */
	public int loginAgain(String pageName)
	{
		Logger.log(Level.FINER, "In UserLogin loginAgain(), action is: " + pageName);

		showHTMLPage(pageName, true);

		return 1;
	}

	/**
	 * Chooses the next page from action and redo as set by the entry point, then refreshes the job
	 * list for the current session and renders it without a message.
	 */
	@Override
	public int run()
	{
		String newPageType = null;

		Session s = SessionManager.getInstance().getSession(sessionID);
		if (s == null)
		{
			Logger.log(Level.FINER, "session is null for ID: " + sessionID);
		}

		newPageType = action;

		// With redo set and one of the four login pages, that same page is shown again. A session
		// is created only if none exists for sessionID.
		if (redo
				&& (action.equalsIgnoreCase("publicLogin.xsl") || action.equalsIgnoreCase("memberLogin.xsl")
						|| action.equalsIgnoreCase("operatorLogin.xsl") || action.equalsIgnoreCase("adminLogin.xsl")))
		{
			Logger.log(Level.FINER, "about to show a redo page: " + action);
			if (s == null)
			{
				// no session: create a new one so that valid credentials
				// can be entered.
				Session session = new Session();
				sessionID = session.getSessionId();
				session.setStatus(-1);
				session.setAttribute("sessionType", "Session Empty");
				session.setAttribute("pageType", newPageType);
				SessionManager.getInstance().addSession(session);

				Logger.log(Level.FINER, "Created a new session, with ID: " + sessionID);
			}
		}
		else if (action.equalsIgnoreCase("memberLogin.xsl") || action.equalsIgnoreCase("publicLogin.xsl"))
		{
			Logger.log(Level.FINER, "about to show USER_JOB_LIST page");
			s.setAttribute("pageType", "userJobList.xsl");
			s.setStatus(0);
			SessionManager.getInstance().touchSession(s);
			newPageType = "userJobList.xsl";
		}
		else if (action.equalsIgnoreCase("operatorLogin.xsl"))
		{
			Logger.log(Level.FINER, "about to show OPERATOR_JOB_LIST page");
			s.setAttribute("pageType", "operatorJobList.xsl");
			s.setStatus(0);
			SessionManager.getInstance().touchSession(s);
			newPageType = "operatorJobList.xsl";
		}
		else if (action.equalsIgnoreCase("adminLogin.xsl"))
		{
			Logger.log(Level.FINER, "about to show ADMIN_PAGE page");
			s.setAttribute("pageType", "adminPage.xsl");
			s.setStatus(0);
			SessionManager.getInstance().touchSession(s);
			newPageType = "adminPage.xsl";
		}
		else
		{
			Logger.log(Level.FINER, "unexpected action requested: " + action);
			Logger.log(Level.FINER, "about to show PUBLIC_LOGIN page");

			// Any other action gets a fresh empty session registered under a new sessionID, and
			// the public login page.
			Session session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1);
			session.setAttribute("sessionType", "Session Empty");
			session.setAttribute("pageType", "publicLogin.xsl");
			SessionManager.getInstance().addSession(session);
			Logger.log(Level.FINER, "Created a new session, with ID: " + sessionID);
			newPageType = "publicLogin.xsl";
		}

		QueueMonitor qm = new QueueMonitor();
		// The refresh uses all printers sorted by ptid for whichever session was chosen above,
		// before rendering.
		qm.refreshJobList(sessionID, "all printers", "ptid");

		showHTMLPage(newPageType, false);

		return 0;
	}

	/**
	 * Request entry point. It parses the query and defaults action to publicLogin.xsl. It resolves
	 * or creates the session, handles a language switch, triggers a collector rescan and validates
	 * credentials for the requested page. It then calls run() on success or loginAgain on failure.
	 * Every path, including the early ones that call run() with redo set, returns 1.
	 */
	@Override
	public int run(InputStream in, OutputStream out, OutputStream err, String[] env, Map<String, String> params)
	{
		redo = false;
		try
		{
			this.setup(in, out, err, env, params);
			this.readQuery();

			action = query.getParameter("action");
			if (action != null)
			{
				action = action.trim();
			}
			else
			{
				action = "publicLogin.xsl";
			}
			String username = query.getParameter("username");
			String password = query.getParameter("password");
			String ptid = query.getParameter("ptid");
			String releaseCode = query.getParameter("releaseCode");

			sessionID = query.getParameter("sessionid");
			String newLanguageName = query.getParameter("lang");
			if (releaseCode == null)
			{
				String fallbackCode = ptid;
			}

			Logger.log(Level.FINER, "UserLogin.run(,,,,) sessionID is: " + sessionID);

			Session s = null;

			// With no sessionid parameter, a new General Delivery session is created and the login
			// continues with it, without redo.
			if (sessionID == null)
			{
				Logger.log(Level.FINER, "sessionID is null?!");
				s = new Session();
				sessionID = s.getSessionId();
				s.setStatus(-1);
				s.setAttribute("sessionType", "General Delivery");
				s.setAttribute("pageType", "publicLogin.xsl");
				SessionManager.getInstance().addSession(s);
			}
			else
			{
				s = SessionManager.getInstance().getSession(sessionID);

				// An unknown ID gets a new General Delivery session, and the login page is shown
				// again through run() with redo set, so no credentials are checked.
				if (s == null)
				{
					Session session = new Session();
					sessionID = session.getSessionId();
					session.setStatus(-1);
					session.setAttribute("sessionType", "General Delivery");
					session.setAttribute("pageType", "publicLogin.xsl");
					SessionManager.getInstance().addSession(session);
					redo = true;
					run();

					return 1;
				}
				else if (s.getStatus() != -1)
				{
					s.setStatus(-1);
					s.setAttribute("sessionType", "General Delivery");
					s.setAttribute("pageType", "publicLogin.xsl");
					SessionManager.getInstance().touchSession(s);
					redo = true;
					run();

					return 1;
				}
			}
			// Continue processing the old request.

			// Look for a new language to switch to...
			if (newLanguageName != null && LocaleUtils.isLocaleName(newLanguageName))
			{
				// A valid lang parameter switches the session locale and shows the page again
				// instead of logging in, so credentials sent with it are ignored.
				s.setLocaleName(newLanguageName);
				SessionManager.getInstance().touchSession(s);
				redo = true;
				run();

				return 1;
			}

			Logger.log(Level.FINER, "working through login logic for sessionID: " + sessionID);
			Logger.log(Level.FINER, "action is: " + action);
			// See if we can trigger a collector rescan.
			if (action.equals("operatorLogin.xsl"))
			{
				// Operator and member pages pass a flag to the rescan. Other pages rescan by ptid
				// only when a non-empty ptid was sent.
				triggerCollectorRescan(getWaitInterval(), true);
			}
			else if (action.equals("memberLogin.xsl"))
			{
				triggerCollectorRescan(getWaitInterval(), false);
			}
			else if (ptid != null && ptid.length() > 0)
			{
				triggerCollectorRescan(getWaitInterval(), ptid);
			}

			boolean validSession = false;

			// Null username and password become empty strings, so the checks below never see null.
			if (password == null)
			{
				password = "";
			}
			if (username == null)
			{
				username = "";
			}
			// Admin login needs a matching password and the Administrator role. Any other role
			// leaves validSession false.
			if (action.equals("adminLogin.xsl"))
			{
				UserList userList = new UserList();
				boolean pass = userList.checkPassword(username, password);
				if (pass)
				{
					String status = userList.getUser(username).role;
					if (status.equals("Administrator"))
					{
						Logger.log(Level.FINER, "User is authenticated as Administrator!");
						validSession = true;
						s.setSessionId(sessionID);
						s.setAttribute("username", username);
						s.setAttribute("sessionType", "Admin");
						s.setAttribute("pageType", "adminPage.xsl");
						s.setAttribute("ascending", Boolean.valueOf(true));
						SessionManager.getInstance().touchSession(s);
					}
					else
					{
						validSession = false;
					}
				}
				else
				{
					Logger.log(Level.FINER, "User is not authenticated as Administrator.");
				}
			}
			else if (action.equals("operatorLogin.xsl"))
			{
				UserList userList = new UserList();
				boolean pass = userList.checkPassword(username, password);
				if (pass)
				{
					String status = userList.getUser(username).role;
					// Any role except API Integration is accepted as an operator.
					if (status.equals("API Integration"))
					{
						validSession = false;
					}
					else
					{
						Logger.log(Level.FINER, "User is authenticated as Operator!");
						validSession = true;
						s.setSessionId(sessionID);
						s.setAttribute("username", username);
						s.setAttribute("sessionType", "Operator");
						s.setAttribute("pageType", "operatorJobList.xsl");
						s.setAttribute("ascending", Boolean.valueOf(true));
						SessionManager.getInstance().touchSession(s);
					}
				}
				else
				{
					Logger.log(Level.FINER, "User is not authenticated as Operator.");
				}
			}

			else if (action.equals("memberLogin.xsl"))
			{
				// A blank user name or an empty password skips validation and leaves validSession
				// false.
				if (username.trim().length() > 0 && password.length() > 0)
				{
					Credentials crd = new Credentials(username, password);
					validSession = CredentialValidationCache.getInstance().validate(crd);
				}
				if (validSession)
				{
					s.setSessionId(sessionID);
					s.setAttribute("username", username);
					s.setAttribute("sessionType", "Members");
					s.setAttribute("pageType", "userJobList.xsl");
					s.setAttribute("ascending", Boolean.valueOf(true));
					SessionManager.getInstance().touchSession(s);
				}
			}
			else
			{
				// general delivery page
				String loginClass = null;

				// The one ptid field serves as user name, release code and PTID. The PTID copy is
				// kept only if it parses as an int. Example: "1234" keeps all three. "abc", or a
				// null ptid, which also throws NumberFormatException, empties the PTID, so the
				// lookup starts with the release code.
				String GD_username = ptid;

				String GD_releaseCode = ptid;

				String GD_PTID = ptid;
				try
				{
					Integer.parseInt(ptid);
				}
				catch (NumberFormatException nfe)
				{
					GD_PTID = "";
				}
				Logger.log(Level.FINER, "username is: " + GD_username);
				Logger.log(Level.FINER, "releaseCode is: " + GD_releaseCode);
				Logger.log(Level.FINER, "ptid is: " + GD_PTID);

				// general delivery
				loginClass = loginGeneralDelivery(GD_username == null ? "" : GD_username.trim(), GD_PTID.trim(), GD_releaseCode == null ? "" : GD_releaseCode.trim());

				if (loginClass == null)
				{
					validSession = false;
				}
				else
				{
					validSession = true;
					s.setSessionId(sessionID);

					// Only the matched credential is kept and the others are cleared. The person
					// attribute set below is therefore empty for PTID and release code logins, and
					// holds the user name for an EMail login.
					if (loginClass.equals("General Delivery PTID"))
					{
						s.setAttribute("sessionType", "General Delivery PTID");
						s.setAttribute("pageType", "userJobList.xsl");
						s.setAttribute("username", "<anonymous>");
						s.setAttribute("PTID", GD_PTID);
						GD_username = "";
						GD_releaseCode = "";
					}
					else if (loginClass.equals("General Delivery Release Code"))
					{
						s.setAttribute("sessionType", "General Delivery Release Code");
						s.setAttribute("pageType", "userJobList.xsl");
						s.setAttribute("username", "<anonymous>");
						s.setAttribute("releaseCode", GD_releaseCode);
						GD_username = "";
						GD_PTID = "";
					}
					else if (loginClass.equals("General Delivery EMail"))
					{
						s.setAttribute("sessionType", "General Delivery EMail");
						s.setAttribute("pageType", "userJobList.xsl");
						s.setAttribute("username", GD_username);
						GD_releaseCode = "";
						GD_PTID = "";
					}
					else
					{
						Logger.log(Level.FINER, "Unknown loginClass detected: " + loginClass);
					}

					Logger.log(Level.FINER, "General Delivery session type is: " + (String) s.getAttribute("sessionType"));
					s.setAttribute("person", GD_username);
					s.setAttribute("ascending", Boolean.valueOf(true));
					SessionManager.getInstance().touchSession(s);
				}
			}
			// On success the session takes the ID returned by moveToNewId before run() renders the
			// next page. On failure loginAgain shows the same login page again with the NoJobs
			// message.
			if (validSession)
			{
				// The login moves the session to a new ID; the old ID is left with an empty session.
				sessionID = SessionManager.getInstance().moveToNewId(s);
				Logger.log(Level.FINER, "User is validated... calling run()");
				run();
			}
			else
			{
				loginAgain(action);
			}
		}
		catch (Throwable e)
		{
			Logger.log(Level.FINER, "CgiExec.run caught: " + e.getMessage());
			Logger.log(Level.FINER, "CgiExec.run caught: " + e.toString());

			this.catchException(e);
		}

		return 1;
	}

	/**
	 * Renders pageType for the session in sessionID, adding the NoJobs message when invalid is
	 * true.
	 */
	private void showHTMLPage(String pageType, boolean invalid)
	{
		Logger.log(Level.FINER, "UserLogin.showHTMLPage for pageType: " + pageType);
		Session session = SessionManager.getInstance().getSession(sessionID);
		// For status 4, 3 or 1 the session is set aside, so the message is looked up in the
		// default locale.
		if (session.getStatus() == 4 || session.getStatus() == 3 || session.getStatus() == 1)
		{
			session = null;
		}

		String output = HTMLDynamicGenerate.getInstance().getHTMLStream(pageType);
		// something terribly wrong, try once more
		if (output == null)
		{
			// If the page cannot be generated, a new empty session with a refreshed job list is
			// registered and generation is tried once more. A second null writes no response.
			Logger.log(Level.FINER, "output is null; creating new session");
			session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1);
			session.setAttribute("sessionType", "Session Empty");
			session.setAttribute("pageType", pageType);
			SessionManager.getInstance().addSession(session);
			Logger.log(Level.FINER, "new sessionID: " + sessionID);

			QueueMonitor qm = new QueueMonitor();
			qm.refreshJobList(sessionID, "all printers", "ptid");

			output = HTMLDynamicGenerate.getInstance().getHTMLStream(pageType);
			if (output == null)
			{
				return;
			}
		}

		String locale = null;
		if (session != null)
		{
			locale = session.getLocaleName();
		}
		if (locale == null || locale.length() == 0)
		{
			locale = LocaleUtils.getDefaultLocaleName();
		}

		String js = "";
		try
		{
			if (invalid)
			{
				String NO_JOBS_FOUND = MessageBundle.getInstance().getString(locale, "NoJobs");
				js = "<center>" + "<b>" + NO_JOBS_FOUND + "</b>" + "</center>";
			}
			// The page and message are sent together as UTF-8 with status 200. Failures are only
			// logged.
			HttpUtil.writeResponse(true, httpVersion, "200", false, useKeepAlive, (output + js).getBytes("UTF-8"), outs, contentCoding, "text/html");
		}
		catch (Exception e)
		{
			Logger.log(Level.FINER, "In loginAgain Exception e is: " + e);
		}
	}

	/**
	 * Looks for pending jobs matching the PTID, then the release code, then
	 * the user name, and returns the matching general delivery login type.
	 */
	private String loginGeneralDelivery(String username, String ptid, String releaseCode)
	{
		if (ptid != null && ptid.length() > 0)
		{
			// A PTID match needs a job that passes both the PTID filter and the General Delivery
			// PTID type filter.
			List jobs = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobFilter[] { new PtidFilter(ptid), new JobTypeFilter("General Delivery PTID") }, true);
			if (jobs != null && jobs.size() > 0)
			{
				Logger.log(Level.FINER, "PTID is a winner!");
				return "General Delivery PTID";
			}
			else
			{
				Logger.log(Level.FINER, "PTID does not match any jobs.");
			}
		}
		else
		{
			Logger.log(Level.FINER, "PTID is blank.");
		}

		if (releaseCode != null && !releaseCode.equals(""))
		{
			// Example: with an empty PTID and release code R, any job found by JobCodeQuery for R
			// returns General Delivery Release Code, and the user name is never checked.
			List jobs = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobCodeQuery(releaseCode), true);
			if (jobs != null && jobs.size() > 0)
			{
				Logger.log(Level.FINER, "releaseCode is a winner!");
				return "General Delivery Release Code";
			}
			else
			{
				Logger.log(Level.FINER, "releaseCode does not match any jobs.");
			}
		}
		else
		{
			Logger.log(Level.FINER, "releaseCode is blank.");
		}

		if (username != null && !username.equals(""))
		{
			// A user name match needs a job of type General Delivery EMail owned by that name.
			List jobs = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobFilter[] { new UsernameFilter(username), new JobTypeFilter("General Delivery EMail") },
					true);
			if (jobs != null && jobs.size() > 0)
			{
				Logger.log(Level.FINER, "username is a winner!");
				return "General Delivery EMail";
			}
			else
			{
				Logger.log(Level.FINER, "username does not match any jobs.");
			}
		}
		else
		{
			Logger.log(Level.FINER, "username is blank.");
		}

		// null means nothing matched, which the caller treats as a failed login.
		return null;
	}
}
