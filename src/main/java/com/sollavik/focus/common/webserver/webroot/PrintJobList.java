/*
 * Handles a job-list page request by resolving the caller's session and locale, choosing a page
 * from the session status, and, for an active session, running the requested action through a
 * QueueMonitor before rendering. Action names are compared with localized button labels from
 * MessageBundle, so the submitted action text must equal the label in the session's locale,
 * ignoring case. Job IDs come from repeated jobID query parameters. For general delivery and
 * member sessions without them, the ID comes from the session's job list when it holds exactly one
 * job. showHTMLPage reads the sessionID field, which run may replace on logout, so the page is
 * built for whichever session run leaves in place.
 */
package com.sollavik.focus.common.webserver.webroot;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.remotequeuemonitor.monitor.QueueMonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class PrintJobList extends CgiScript
{
	/**
	 * Entry point for a request. setup and readQuery must run first so that query is filled before
	 * run() reads parameters. Any Throwable is logged and handed to catchException, and 0 is
	 * returned either way.
	 */
	@Override
	public int run(InputStream in, OutputStream out, OutputStream err, String[] env, Map<String, String> params)
	{
		try
		{
			this.setup(in, out, err, env, params);
			this.readQuery();

			this.run();
		}
		catch (Throwable e)
		{
			Logger.log(Level.FINER, "CgiExec.run caught: " + e.getMessage());

			this.catchException(e);
		}

		return 0;
	}

	@Override
	public int run()
	{
		Logger.log(Level.FINER, "In PrintJobList run() is called");
		// sortname, sortprinter and sessionID are fields, so showHTMLPage and the QueueMonitor
		// calls below see the values read here.
		sortname = query.getParameter("sortname");
		sortprinter = query.getParameter("sortprinter");
		sessionID = query.getParameter("sessionid");

		// Get action from query
		action = query.getParameter("action");
		String type = query.getParameter("type");
		String pageName = query.getParameter("sortpage");
		String nextPageType = null;
		// Starts at 2 so that a request without a known session, where getSession returns null,
		// takes the public login branch below.
		int statusCode = 2;

		Logger.log(Level.FINER, "action is: " + action);

		Session session = SessionManager.getInstance().getSession(sessionID);
		if (session != null)
		{
			// Only a found session has its status checked. The returned value alone decides the
			// page branch below.
			statusCode = SessionManager.getInstance().checkSessionStatus(sessionID, true);
		}

		String locale = null;
		if (session != null)
		{
			locale = session.getLocaleName();
		}
		// With no session, or no stored locale name, the labels are looked up in the default
		// locale.
		if (locale == null || locale.length() == 0)
		{
			locale = LocaleUtils.getDefaultLocaleName();
		}
		// Each action is a localized label. For example, an action parameter equal to the session
		// locale's Print label matches PRINT_JOB_ACTION in any letter case.
		String PRINT_JOB_ACTION = MessageBundle.getInstance().getString(locale, "QueueMonitorPagePrint");
		String DELETE_JOB_ACTION = MessageBundle.getInstance().getString(locale, "QueueMonitorPageDelete");
		String DELETE_ALL_JOB_ACTION = MessageBundle.getInstance().getString(locale, "QueueMonitorPageDeleteAll");
		String REFRESH_JOB_LIST_ACTION = MessageBundle.getInstance().getString(locale, "QueueMonitorPageRefresh");
		String LOGOUT_ACTION = MessageBundle.getInstance().getString(locale, "QueueMonitorPageLogout");
		String PAUSE_JOB_ACTION = MessageBundle.getInstance().getString(locale, "QueueMonitorPagePause");
		String NEXT_PAGE_ACTION = MessageBundle.getInstance().getString(locale, "QueueMonitorPageNext");
		String PREVIOUS_PAGE_ACTION = MessageBundle.getInstance().getString(locale, "QueueMonitorPagePrevious");

		nextPageType = "publicLogin.xsl";
		Logger.log(Level.FINER, "session status is: " + statusCode);
		// Statuses -1, 1, 2 and 3 lead to the public login page. Status 4 does too, unless action
		// is null or equals logout ignoring case. Any other status falls through to processing.
		// Reaching that else branch needs a non-null session, since statusCode stays 2 when none
		// was found.
		if (statusCode == -1)
		{
			// return the public page
			nextPageType = "publicLogin.xsl";
		}
		else if (statusCode == 2)
		{
			// return the public page
			nextPageType = "publicLogin.xsl";
		}
		else if (statusCode == 3)
		{
			// return the public page
			nextPageType = "publicLogin.xsl";
		}
		else if (statusCode == 1)
		{
			// return the public page
			nextPageType = "publicLogin.xsl";
		}
		else if (statusCode == 4 && action != null && !action.equalsIgnoreCase("logout"))
		{
			// return the public page
			nextPageType = "publicLogin.xsl";
		}
		else
		{
			Logger.log(Level.FINER, "processing...");
			// Stores the sortpage parameter as the session name and touches the session before any
			// action runs.
			session.setSessionName(pageName);
			SessionManager.getInstance().touchSession(session);

			// Any type other than operatorJobList.xsl, ignoring case, renders the user job list.
			if (type.equalsIgnoreCase("operatorJobList.xsl"))
			{
				nextPageType = "operatorJobList.xsl";
			}
			else
			{
				nextPageType = "userJobList.xsl";
			}

			// If action is null, means: just showing page, no action.
			QueueMonitor queueMonitor = new QueueMonitor();
			int len = 0;

			// Explicit jobID parameters take precedence. len counts how many entries of jobID the
			// print, delete and pause loop below will use.
			if (query.containsKey("jobID"))
			{
				len = query.get("jobID").size();
				jobID = new String[len];

				// get the job id array directly from the query
				for (int i = 0; i < len; i++)
				{
					jobID[i] = query.getParameterAt("jobID", i);
				}
			}
			else
			{
				// obtain the job id array from the queue monitor. it is only
				// filled for general delivery and member sessions, and only
				// when the session has exactly one job.
				String sessionType = (String) session.getAttribute("sessionType");
				// A missing sessionType is treated as Session Empty, which matches none of the
				// types below, so len stays 0.
				if (sessionType == null)
				{
					sessionType = "Session Empty";
				}

				if (action != null && !action.equalsIgnoreCase(LOGOUT_ACTION) && (sessionType.equals("General Delivery")
						|| sessionType.equals("General Delivery EMail") || sessionType.equals("General Delivery PTID")
						|| sessionType.equals("General Delivery Release Code") || sessionType.equals("Members")))
				{
					Hashtable list = null;
					String printer = session.getPrinterScope();
					String jobsortname = (String) session.getAttribute("sortname");

					Boolean ascendingb = (Boolean) session.getAttribute("ascending");
					list = queueMonitor.getJobList(sessionID, printer, jobsortname, ascendingb.booleanValue());
					// Any list size other than exactly 1 leaves len at 0, so print, delete and
					// pause then act on nothing.
					if ((list == null) || (list.size() != 1))
					{
						len = 0;
					}
					else
					{
						jobID = new String[list.size()];
						int i = 0;
						// i < 1 stops after the first element. Its ID is taken only when the
						// document is ready, held, or pending with policy disabled, so len ends as
						// 0 or 1.
						for (Enumeration e = list.elements(); e.hasMoreElements() && i < 1;)
						{
							DocumentInfo document = (DocumentInfo) e.nextElement();

							if (document.isReady() || document.isHeld()
									|| (!AppEnvironment.getInstance().isPolicyEnabled()
											&& document.status == DocumentInfo.PENDING_STATUS.shortValue()))
							{
								jobID[i++] = Integer.toString(document.jobId);
							}
						}
						len = i;
					}
				}
			}
			try
			{
				if (action != null)
				{
					action = action.trim();
					// Delete All ignores jobID and len and fetches the session's list again. Each
					// deletable document is deleted with a 250 ms pause after each request, and
					// the list is refreshed after a final 2 s wait.
					if (action.equalsIgnoreCase(DELETE_ALL_JOB_ACTION))
					{

						Hashtable list = null;
						String printer = session.getPrinterScope();

						String jobsortname = (String) session.getAttribute("sortname");
						Boolean ascendingb = (Boolean) session.getAttribute("ascending");
						list = queueMonitor.getJobList(sessionID, printer, jobsortname, ascendingb.booleanValue());
						if (list != null)
						{
							for (Enumeration e = list.elements(); e.hasMoreElements();)
							{
								DocumentInfo document = (DocumentInfo) e.nextElement();
								if (document.isDeletable())
								{
									// The delete passes the query's sortprinter and sortname,
									// while the fetch above used the session's printer scope and
									// stored sort name.
									queueMonitor.deleteJob(Integer.toString(document.jobId), sessionID, sortprinter, sortname);

									try
									{
										Thread.sleep(250);
									}
									catch (InterruptedException ex)
									{
									}
								}
							}
							try
							{
								Thread.sleep(2000);
							}
							catch (InterruptedException ex)
							{
							}
							queueMonitor.refreshJobList(sessionID, sortprinter, sortname);
						}
					}
					else if (action.equalsIgnoreCase(PRINT_JOB_ACTION) || action.equalsIgnoreCase(DELETE_JOB_ACTION)
							|| action.equalsIgnoreCase(PAUSE_JOB_ACTION))
					{
						// With len 0 the loop and the 2 s wait are skipped, but the list is still
						// refreshed. Example: two jobID parameters with Delete give two deleteJob
						// calls, each followed by 250 ms, then a 2 s wait and one refresh.
						if (len > 0)
						{
							for (int i = 0; i < len; i++)
							{
								if (action.equalsIgnoreCase(PRINT_JOB_ACTION))
								{
									queueMonitor.printJob(jobID[i], sessionID, sortprinter, sortname);
								}
								else if (action.equalsIgnoreCase(DELETE_JOB_ACTION))
								{
									queueMonitor.deleteJob(jobID[i], sessionID, sortprinter, sortname);
								}
								else if (action.equalsIgnoreCase(PAUSE_JOB_ACTION))
								{
									queueMonitor.pauseJob(jobID[i], sessionID, sortprinter, sortname);
								}
								try
								{
									Thread.sleep(250);
								}
								catch (InterruptedException ex)
								{
								}
							}
							try
							{
								Thread.sleep(2000);
							}
							catch (InterruptedException ex)
							{
							}
						}
						queueMonitor.refreshJobList(sessionID, sortprinter, sortname);
					}
					else if (action.equalsIgnoreCase(REFRESH_JOB_LIST_ACTION) || action.equalsIgnoreCase(NEXT_PAGE_ACTION)
							|| action.equalsIgnoreCase(PREVIOUS_PAGE_ACTION))
					{
						// A release code is passed to the rescan only when the session has a type
						// other than Session Empty. Otherwise null is passed.
						String releaseCode = null;
						String sessionType = (String) session.getAttribute("sessionType");
						if (sessionType != null && !sessionType.equals("Session Empty"))
						{
							releaseCode = (String) session.getAttribute("releaseCode");
						}

						triggerCollectorRescan(getWaitInterval(), releaseCode);

						queueMonitor.refreshJobList(sessionID, sortprinter, sortname);
					}
					else if (action.equalsIgnoreCase(LOGOUT_ACTION))
					{
						// Logout gives the old session status 3 and registers a fresh session with
						// status -1. sessionID and statusCode switch to it, so showHTMLPage
						// renders the login page with the LogOut message for the new session.
						SessionManager.getInstance().checkSessionStatus(session.getSessionId(), true);
						session.setStatus(3);
						SessionManager.getInstance().touchSession(session);
						nextPageType = "publicLogin.xsl";

						Logger.log(Level.FINER, "Logged out session: " + session.getSessionId());

						Session newSession = new Session();
						sessionID = newSession.getSessionId();
						newSession.setStatus(-1);
						newSession.setAttribute("sessionType", "Session Empty");
						newSession.setAttribute("pageType", nextPageType);
						SessionManager.getInstance().addSession(newSession);
						statusCode = -1;

						Logger.log(Level.FINER, "Created new session, with ID: " + sessionID);

						queueMonitor.refreshJobList(sessionID, sortprinter, sortname);
						triggerCollectorRescan(0);
					}
				}
				else
				{
					// With no action, the list is refreshed only if a sort or page parameter was
					// sent. A bare request just renders the page.
					if (sortname != null || pageName != null || sortprinter != null)
					{
						queueMonitor.refreshJobList(sessionID, sortprinter, sortname);
					}
				}
			}
			catch (Exception Ex)
			{
				// Action failures are only logged, so the page below is still rendered.
				Logger.log(Level.FINER, Ex.getMessage(), Ex);
			}
		}
		showHTMLPage(nextPageType, statusCode);

		return 0;
	}

	/**
	 * Renders pageName for the session in sessionID and appends a centered status message on pages
	 * other than the job lists.
	 */
	private void showHTMLPage(String pageName, int statusCode)
	{
		Logger.log(Level.FINER, "PrintJobList.showHTMLPage for pageType: " + pageName);

		Session session = SessionManager.getInstance().getSession(sessionID);

		String output = HTMLDynamicGenerate.getInstance().getHTMLStream(pageName);
		// When generation fails, or the status is 1, 2 or 4, a new empty session replaces
		// sessionID and its job list is refreshed before generating again. If that still yields
		// null, nothing is written.
		if (output == null || statusCode == 1 || statusCode == 4 || statusCode == 2)
		{
			session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1);
			session.setAttribute("sessionType", "Session Empty");
			session.setAttribute("pageType", pageName);
			SessionManager.getInstance().addSession(session);

			QueueMonitor queueMonitor = new QueueMonitor();
			queueMonitor.refreshJobList(sessionID, "all printers", "ptid");
			output = HTMLDynamicGenerate.getInstance().getHTMLStream(pageName);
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

		String js = null;
		try
		{
			// Job-list pages get no message. Other pages get TimeOut for status 1, 2 or 4, and
			// LogOut for every other status, such as -1 after logout.
			if (pageName.equals("operatorJobList.xsl") || pageName.equals("userJobList.xsl"))
			{
				js = "";
			}
			else
			{
				String TIMED_OUT_MESSAGE = MessageBundle.getInstance().getString(locale, "TimeOut");
				String LOG_OUT_MESSAGE = MessageBundle.getInstance().getString(locale, "LogOut");

				if (statusCode == 1 || statusCode == 4)
				{
					js = "<center>" + "<b>" + TIMED_OUT_MESSAGE + "</b>" + "</center>";
				}
				else if (statusCode == 2)
				{
					js = "<center>" + "<b>" + TIMED_OUT_MESSAGE + "</b>" + "</center>";
				}
				else
				{
					js = "<center>" + "<b>" + LOG_OUT_MESSAGE + "</b>" + "</center>";
				}
			}
			output += js;
			// The page is sent as UTF-8 with status 200. Encoding or write failures are only
			// logged.
			HttpUtil.writeResponse(true, httpVersion, "200", false, useKeepAlive, output.getBytes("UTF-8"), outs, contentCoding, "text/html");
		}
		catch (Exception Ex)
		{
			Logger.log(Level.FINER, Ex.getMessage(), Ex);
		}
	}
}
