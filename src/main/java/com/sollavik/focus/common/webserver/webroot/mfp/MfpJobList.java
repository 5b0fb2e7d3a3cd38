/*
 * Renders the MFP job list page as a CGI script: it reads the query, checks the session named by
 * the sessionid parameter, picks an XSL page, carries out the requested queue action through
 * QueueMonitor, and writes the generated HTML. The stream-taking run sets up the script, reads the
 * query and builds an MfpHelper from the CGI environment before calling run(), which finishes by
 * calling showHTMLPage. The inherited fields sortname, sortprinter, sessionID, action and jobID
 * carry request state between these methods. showHTMLPage replaces the session with a fresh
 * release-code session whenever the status is 1 to 4 or no HTML could be generated.
 */
package com.sollavik.focus.common.webserver.webroot.mfp;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.common.webserver.webroot.HTMLDynamicGenerate;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.remotequeuemonitor.monitor.QueueMonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class MfpJobList extends CgiScript {

	/**
	 * Built per request in the stream-taking run; run() and showHTMLPage both read maxJobsPerPage
	 * from it, so it must be set before either runs.
	 */
	private MfpHelper mfpHelper = null;

	@Override
	public int run(InputStream ins, OutputStream outs, OutputStream errs, String[] args, Map<String, String> cgiEnvironment) {
		try {
			// setup must come before readQuery, which fills the query object that run() reads its
			// parameters from.
			this.setup(ins, outs, errs, args, cgiEnvironment);
			readQuery();

			mfpHelper = new MfpHelper(cgiEnvironment);
			run();
		}
		catch (Throwable e) {
			// Any Throwable from setup, query reading or the page run is logged and passed to
			// catchException, so the caller still gets 0.
			Logger.log(Level.FINER, "CgiExec.run caught: " + e.getMessage());
			catchException(e);
		}

		return 0;
	}

	@Override
	public int run() {
		Logger.log(Level.FINER, "In MfpJobList run() is called");
		sortname = query.getParameter("sortname");
		sortprinter = query.getParameter("sortprinter");
		sessionID = query.getParameter("sessionid");
		action = query.getParameter("action");
		String pageType = query.getParameter("type");
		String sortpage = query.getParameter("sortpage");

		Logger.log(Level.FINER, "action is: " + action);

		Session sess = SessionManager.getInstance().getSession(sessionID);
		// A missing session is treated as status 2; the real status is fetched only when the
		// session exists.
		int sessionStatus = 2;
		if (sess != null) {
			sessionStatus = SessionManager.getInstance().checkSessionStatus(sessionID, true);
		}

		String localeName = null;
		if (sess != null) {
			localeName = sess.getLocaleName();
		}

		if (localeName == null || localeName.length() == 0) {
			localeName = LocaleUtils.getDefaultLocaleName();
		}

		// These localized labels are what the action parameter is compared against further down.
		String Print = MessageBundle.getInstance().getMessage(localeName, "QueueMonitorPagePrint");
		String Delete = MessageBundle.getInstance().getMessage(localeName, "QueueMonitorPageDelete");
		String DeleteAll = MessageBundle.getInstance().getMessage(localeName, "QueueMonitorPageDeleteAll");
		String Refresh = MessageBundle.getInstance().getMessage(localeName, "QueueMonitorPageRefresh");
		String LogOut = MessageBundle.getInstance().getMessage(localeName, "QueueMonitorPageLogout");
		String PauseLabel = MessageBundle.getInstance().getMessage(localeName, "QueueMonitorPagePause");
		String NextLabel = MessageBundle.getInstance().getMessage(localeName, "QueueMonitorPageNext");
		String PreviousLabel = MessageBundle.getInstance().getMessage(localeName, "QueueMonitorPagePrevious");

		String sPageType = "publicLogin.xsl";

		Logger.log(Level.FINER, "session status is: " + sessionStatus);

		// Now determine what the session status was and figure out where we should go next.
		if (sessionStatus == -1) {
			sPageType = "mfpLogin.xsl";
		}
		else if (sessionStatus == 2) {
			sPageType = "mfpLogin.xsl";
		}
		else if (sessionStatus == 3) {
			sPageType = "mfpLogin.xsl";
		}
		else if (sessionStatus == 1) {
			sPageType = "mfpLogin.xsl";
		}
		else if (sessionStatus == 4 && (action != null) && !action.equalsIgnoreCase("log out")) {
			sPageType = "mfpLogin.xsl";
		}
		else {
			Logger.log(Level.FINER, "processing...");
			// sess is non-null here, because a missing session leaves the status at 2 and is
			// routed to login above.
			sess.setSessionName(sortpage);
			sess.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());
			SessionManager.getInstance().touchSession(sess);

			// The type parameter chooses the page case-insensitively; any other value falls back
			// to mfpJobList.xsl.
			if (pageType.equalsIgnoreCase("operatorJobList.xsl")) {
				sPageType = "operatorJobList.xsl";
			}
			else if (pageType.equalsIgnoreCase("userJobList.xsl")) {
				sPageType = "userJobList.xsl";
			}
			else {
				sPageType = "mfpJobList.xsl";
			}

			QueueMonitor qm = new QueueMonitor();
			int count = 0;

			// Explicit jobID parameters take priority, and count becomes the number of values
			// supplied.
			if (query.containsKey("jobID")) {
				count = query.get("jobID").size();
				jobID = new String[count];
				for (int i = 0; i < count; i++) {
					jobID[i] = query.getParameter("jobID", i);
				}
			}
			else {
				// Without jobID, an action on an MFP-type or Members session selects a job only
				// when the queue lists exactly one. That job is used if it passes isStatusA,
				// isStatusD, or has the default status while policy is disabled; otherwise count
				// stays 0.
				String sessionType = (String) sess.getAttribute("sessionType");
				if (sessionType == null) {
					sessionType = "Session Empty";
				}
				if (action != null &&
					(sessionType.equals("MFP") ||
					 sessionType.equals("MFP EMail") ||
					 sessionType.equals("MFP PTID") ||
					 sessionType.equals("MFP Release Code") ||
					 sessionType.equals("Members") )) {
					String sessionPrinterScope = sess.getPrinterScope();
					// get the current sortname setting
					String currentSortname = (String) sess.getAttribute("sortname");
					Boolean currentAscending = (Boolean) sess.getAttribute("ascending");
					Hashtable result = qm.listJobs(sessionID, sessionPrinterScope, currentSortname, currentAscending.booleanValue());
					if (result != null && result.size() == 1) {
						jobID = new String[result.size()];
						int index = 0;
						Enumeration e = result.elements();
						// index < 1 stops after one selected job, matching the one-slot array.
						while (e.hasMoreElements() && index < 1) {
							DocumentInfo doc1 = (DocumentInfo) e.nextElement();
							if (doc1.isStatusA() || doc1.isStatusD() ||
								(!AppEnvironment.getInstance().isPolicyEnabled() && doc1.status == DocumentInfo.DEFAULT_STATUS_CODE.shortValue())) {
								jobID[index] = Integer.toString(doc1.jobId);
								index++;
							}
						}
						count = index;
					}
					else {
						count = 0;
					}
				}

			}

			// Actions are matched against localized labels, so they must use the same localeName
			// as the page that rendered the buttons.
			try {
				if (action != null) {
					action = action.trim();
					// The action is trimmed and matched case-insensitively; Delete All lists the
					// queue again and deletes only the jobs for which isStatusB holds.
					if (action.equalsIgnoreCase(DeleteAll)) {
						String sessionPrinterScope = sess.getPrinterScope();
						// get the current sortname setting
						String currentSortname = (String) sess.getAttribute("sortname");
						Boolean currentAscending = (Boolean) sess.getAttribute("ascending");
						Hashtable result = qm.listJobs(sessionID, sessionPrinterScope, currentSortname, currentAscending.booleanValue());
						if (result != null) {
							Enumeration e = result.elements();
							while (e.hasMoreElements()) {
								DocumentInfo doc1 = (DocumentInfo) e.nextElement();
								if (doc1.isStatusB()) {
									qm.deleteJob(Integer.toString(doc1.jobId), sessionID, sortprinter, sortname);
									try {
										// A 250 ms pause follows each delete, and an interruption
										// is ignored so the loop carries on.
										Thread.sleep(250);
									}
									catch (InterruptedException ie) {
										; // do nothing
									}
								}
							}

							try {
								// One 2 s pause after all the deletes, before the queue is
								// refreshed.
								Thread.sleep(2000);
							}
							catch (InterruptedException ie) {
								; // do nothing
							}
						}
						qm.refreshQueue(sessionID, sortprinter, sortname);
					}
					else if (action.equalsIgnoreCase(Print) || action.equalsIgnoreCase(Delete) || action.equalsIgnoreCase(PauseLabel)) {
						// Print, Delete and Pause each apply to the first count entries of jobID;
						// with count 0 only the refresh happens.
						if (count > 0) {
							for (int i = 0; i < count; i++) {
								if (action.equalsIgnoreCase(Print)) {
									qm.printJob(jobID[i], sessionID, sortprinter, sortname);
								}
								else if (action.equalsIgnoreCase(Delete)) {
									qm.deleteJob(jobID[i], sessionID, sortprinter, sortname);
								}
								else if (action.equalsIgnoreCase(PauseLabel)) {
									qm.pauseJob(jobID[i], sessionID, sortprinter, sortname);
								}

								try {
									Thread.sleep(250);
								}
								catch (InterruptedException ie) {
									// do nothing
								}
							}
							try {
								Thread.sleep(2000);
							}
							catch (InterruptedException ie) {
								// do nothing
							}
						}
						qm.refreshQueue(sessionID, sortprinter, sortname);

					}
					else if (action.equalsIgnoreCase(Refresh) || action.equalsIgnoreCase(NextLabel) || action.equalsIgnoreCase(PreviousLabel)) {
						// The release code is read only when a sessionType attribute is present;
						// otherwise null is passed to the rescan together with 5000.
						String sendingIJ = (String) sess.getAttribute("sessionType");
						String releaseCode = null;
						if (sendingIJ != null) {
							releaseCode = (String) sess.getAttribute("releaseCode");
						}
						triggerCollectorRescan(5000, releaseCode);
						qm.refreshQueue(sessionID, sortprinter, sortname);
					}
					else if (action.equalsIgnoreCase("timeout")) {
						sess.setStatus(1);
						sess.setAttribute("sessionStatusMessage", MessageBundle.getInstance().getMessage(localeName, "TimeOut"));

						SessionManager.getInstance().touchSession(sess);

						sPageType = "mfpLogin.xsl";
						Logger.log(Level.FINER, "Timed out session: " + sess.getSessionId());
						// Setting status 1 makes showHTMLPage start a fresh session and show the
						// TimeOut message.
						sessionStatus = 1;

						qm.refreshQueue(sessionID, sortprinter, sortname);
						triggerCollectorRescan(0);
					}
					else if (action.equalsIgnoreCase(LogOut)) {
						SessionManager.getInstance().checkSessionStatus(sess.getSessionId(), true);

						sess.setStatus(3);
						sess.setAttribute("sessionStatusMessage", MessageBundle.getInstance().getMessage(localeName, "LogOut"));

						SessionManager.getInstance().touchSession(sess);
						sPageType = "mfpLogin.xsl";
						Logger.log(Level.FINER, "Logged out session: " + sess.getSessionId());
						// Status 3 makes showHTMLPage start a fresh session and show the LogOut
						// message.
						sessionStatus = 3;
						qm.refreshQueue(sessionID, sortprinter, sortname);
						triggerCollectorRescan(0);
					}
				}
				else if ((sortname != null) || (sortpage != null) || (sortprinter != null)) {
					qm.refreshQueue(sessionID, sortprinter, sortname);
				}

			}
			catch (Exception e) {
				// A failure during an action is only logged; the page below is still rendered.
				Logger.log(Level.FINER, e.getMessage(), e);
			}
		}

		// Reached on every path, including the login redirects.
		showHTMLPage(sPageType, sessionStatus);

		return 0;
	}

	private void showHTMLPage(String sPageType, int sessionStatus) {
		Logger.log(Level.FINER, "MfpJobList.showHTMLPage for pageType: " + sPageType);
		// The session is looked up again by sessionID because run() may have changed its status.
		Session sess = SessionManager.getInstance().getSession(sessionID);
		byte[] bytes;
		String localeName = null;
		if (sess != null) {
			localeName = sess.getLocaleName();
		}

		if (localeName == null || localeName.equals("")) {
			localeName = LocaleUtils.getDefaultLocaleName();
		}

		String html = HTMLDynamicGenerate.getInstance().getHTMLStream(sPageType);
		// Status 1, 2, 3 or 4, or a page that produced no HTML, replaces the session instead of
		// reusing it.
		if (html == null || sessionStatus == 1
						|| sessionStatus == 4
						|| sessionStatus == 2
						|| sessionStatus == 3) {

			// start a fresh unauthenticated release-code session for the next request
			Session newSession = new Session();
			// sessionID now names the new session, so the refresh below works on it rather than on
			// the old one.
			sessionID = newSession.getSessionId();
			newSession.setStatus(-1);
			newSession.setAttribute("sessionType", "MFP Release Code");
			newSession.setAttribute("pageType", "mfpJobList.xsl");
			String message = "";
			if (newSession != null) {
				// use the locale set for the session object or the default if it's not set
				String serverLocale = newSession.getLocaleName();
				if (serverLocale == null || serverLocale.equals("")) {
					serverLocale = LocaleUtils.getDefaultLocaleName();
				}

				// Statuses 1, 2 and 4 show TimeOut and 3 shows LogOut; any other status reaches
				// here only when HTML was null and gets an empty message.
				switch (sessionStatus) {
					case 1:
					case 4:
					case 2:
						message = MessageBundle.getInstance().getMessage(serverLocale, "TimeOut");
						break;
					case 3:
						message = MessageBundle.getInstance().getMessage(serverLocale, "LogOut");
						break;
				    default:
						message = "";
				}
			}
			newSession.setAttribute("sessionStatusMessage", message);

			newSession.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());
			SessionManager.getInstance().addSession(newSession);

			QueueMonitor qm = new QueueMonitor();

			// The new session's queue is refreshed for all printers sorted by ptid before the page
			// is generated again; if it is still null, nothing is written.
			qm.refreshQueue(sessionID, "all printers", "ptid");
			html = HTMLDynamicGenerate.getInstance().getHTMLStream(sPageType);
			if (html == null) {
				return;
			}
		}
		else {
			String message = "";
			String serverLocale = null;
			if (sess != null) {
				serverLocale = sess.getLocaleName();
			}
			if (serverLocale == null || serverLocale.length() == 0) {
				serverLocale = LocaleUtils.getDefaultLocaleName();
			}
			// Job list pages keep the HTML from above with no message; other pages, in practice
			// the login page with a status outside 1 to 4, get a message chosen by status.
			if (sPageType.equals("operatorJobList.xsl") || sPageType.equals("userJobList.xsl") || sPageType.equals("mfpJobList.xsl")) {
				message = "";
			}
			else {
				// For the statuses that reach this branch none of these match, so the message
				// usually stays empty.
				if (sessionStatus == 1 || sessionStatus == 4) {
					message = MessageBundle.getInstance().getMessage(serverLocale, "TimeOut");
				}
				else if (sessionStatus == 2) {
					message = MessageBundle.getInstance().getMessage(serverLocale, "TimeOut");
				}
				else if (sessionStatus == 3) {
					message = MessageBundle.getInstance().getMessage(serverLocale, "LogOut");
				}
				if (sess != null) {
					sess.setAttribute("sessionStatusMessage", message);
					sess.setAttribute("maxJobsPerPage", mfpHelper.getMaxJobsPerPage());
					SessionManager.getInstance().touchSession(sess);
					QueueMonitor qm = new QueueMonitor();
					// The queue is refreshed and the page regenerated, so the session attributes
					// just set are reflected in the HTML.
					qm.refreshQueue(sessionID, "all printers", "ptid");

					html = HTMLDynamicGenerate.getInstance().getHTMLStream(sPageType);
				}
			}
		}

		try {
			// The HTML is sent as UTF-8 with a 200 status and text/html; an encoding or write
			// failure is only logged.
			bytes = html.getBytes("UTF-8");
			HttpUtil.writeResponse(true, httpVersion, "200", false, useKeepAlive, bytes, outs, contentCoding, "text/html");
		}
		catch (Exception e) {
			Logger.log(Level.FINER, e.getMessage(), e);
		}
	}

}
