/*
 * Serves the home page and the login pages reachable from it, making sure the request ends up with
 * a usable session before a page is written. The five-argument run reads the query, limits the
 * action to a known page name, finds or creates the session, and normalizes its locale and status.
 * It then hands off to the no-argument run. That overload uses the redo flag to decide whether to
 * replace the session, refreshes a QueueMonitor for the session id, and writes the cached page
 * through showHTMLPage. The inherited action and sessionID fields carry state between these steps,
 * and redo is cleared at the start of each request.
 */
package com.sollavik.focus.common.webserver.webroot;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.director.remotequeuemonitor.MessageBundle;
import com.sollavik.focus.director.remotequeuemonitor.monitor.QueueMonitor;
import com.sollavik.focus.director.settings.PortalCustomizationImporter;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * When an HTML page is read from disk or a jar file, it's associated with a session ID.  All dynamic content is inserted
 * based on this.
 */
public class FocusHome extends CgiScript
{
	/**
	 * Set true by the five-argument run after it has replaced, reset or relocalized the session.
	 * For the home page, the no-argument run then keeps an existing session instead of resetting
	 * it again.
	 */
	private boolean redo = false;

	/**
	 * Writes the given page with the localized NoJobs notice appended and reports 1. It skips the
	 * session preparation and the queue refresh that run performs first.
	 */
	public int loginAgain(String page)
	{
		Logger.log(Level.FINER, "In FocusHome loginAgain(), pageType is: " + page);
		showHTMLPage(page, true);
		return 1;
	}

	/**
	 * Decides whether the session found for sessionID can be kept, replacing it with a fresh
	 * status -1 session when needed, then refreshes the queue monitor and writes the page named by
	 * action. Example: with redo false and action focusHomepage.xsl, an existing session is reset
	 * in place; with action adminLogin.xsl, a new session is created whatever redo says. Returns
	 * 0, which the five-argument run does not pass on.
	 */
	@Override
	public int run()
	{
		SessionManager sessionManager = SessionManager.getInstance();
		Session session = sessionManager.getSession(sessionID);
		if (session == null)
		{
			Logger.log(Level.FINER, "session is null for ID: " + sessionID);
		}
		// Keeps the requested page name; the branches below may replace sessionID but never change
		// action.
		String s1 = action;
		// Every request enters here except a redo request for the home page, which goes to the
		// else branch and only replaces a missing session.
		if (!redo || !action.equalsIgnoreCase("focusHomepage.xsl"))
		{
			if (action.equalsIgnoreCase("focusHomepage.xsl"))
			{
				if (session == null)
				{
					Session session1 = new Session();
					sessionID = session1.getSessionId();
					session1.setStatus(-1);
					session1.setAttribute("sessionType", "Session Empty");
					session1.setAttribute("pageType", "focusHomepage.xsl");
					SessionManager.getInstance().addSession(session1);
					Logger.log(Level.FINER, "Created a new session, with ID: " + sessionID);
				}
				else
				{
					// An existing session is reused, but its status and attributes are
					// overwritten, so any earlier page type is dropped.
					session.setStatus(-1);
					session.setAttribute("sessionType", "Session Empty");
					session.setAttribute("pageType", "focusHomepage.xsl");
					SessionManager.getInstance().addSession(session);
				}
			}
			else
			{
				// When called from the five-argument run, action here is one of the five login
				// page names that isRedoPage accepts, and such a request always gets a brand-new
				// session id.
				Logger.log(Level.FINER, "unexpected action requested: " + action);
				Logger.log(Level.FINER, "about to show HOME_PAGE page");
				Session session1 = new Session();
				sessionID = session1.getSessionId();
				session1.setStatus(-1);
				session1.setAttribute("sessionType", "Session Empty");
				session1.setAttribute("pageType", "focusHomepage.xsl");
				SessionManager.getInstance().addSession(session1);
				Logger.log(Level.FINER, "Created a new session, with ID: " + sessionID);
			}
		}
		else
		{
			Logger.log(Level.FINER, "about to show a redo page: " + action);
			if (session == null)
			{
				Session session1 = new Session();
				sessionID = session1.getSessionId();
				session1.setStatus(-1);
				session1.setAttribute("sessionType", "Session Empty");
				session1.setAttribute("pageType", "focusHomepage.xsl");
				SessionManager.getInstance().addSession(session1);
				Logger.log(Level.FINER, "Created a new session, with ID: " + sessionID);
			}
		}

		// Refresh the queue monitor.
		QueueMonitor FMon = new QueueMonitor();
		// Uses sessionID as it stands after the branches above, so a replaced session is the one
		// refreshed.
		FMon.refresh(sessionID, "all printers", "ptid");
		// s1 still holds the requested page, so a login request shows that login page even though
		// its new session is tagged focusHomepage.xsl.
		showHTMLPage(s1, false);
		return 0;
	}

	/**
	 * Entry point for a request: it prepares the session and defers rendering to the no-argument
	 * run. Replacing an unknown session, resetting a session's status or applying a lang parameter
	 * sets redo before run() is called. Otherwise run() is reached with redo false, including when
	 * a new session was made because no id was sent. Returns 1 on every path, including after a
	 * caught failure.
	 */
	@Override
	public int run(InputStream ins, OutputStream outs, OutputStream errs, String args[], Map<String, String> environment)
	{
		// Cleared first so a value left by an earlier call on this object cannot carry over.
		redo = false;
		try
		{
			setup(ins, outs, errs, args, environment);
			readQuery();
			// If no action specified, go to the FOCUS Home page.
			action = query.getParameter("action");
			if (action != null)
				action = action.trim();
			// A missing action, or anything other than the six names isRedoPage accepts, becomes
			// the home page. The match is exact and case-sensitive, so AdminLogin.xsl falls back
			// to focusHomepage.xsl.
			if (action == null || !isRedoPage(action))
				action = "focusHomepage.xsl";

			// Both spellings of the parameter are accepted, with the lower-case one checked first.
			sessionID = query.getParameter("sessionid");
			if (sessionID == null)
				sessionID = query.getParameter("sessionID");
			String lang = query.getParameter("lang");

			Logger.log(Level.FINER, "FocusHome.run(,,,,) sessionID is: " + sessionID);
			Session session = null;
			if (sessionID == null)
			{
				Logger.log(Level.FINER, "sessionID is null?!");
				session = new Session();
				sessionID = session.getSessionId();
				session.setStatus(-1);
				session.setAttribute("sessionType", "Session Empty");
				session.setAttribute("pageType", "focusHomepage.xsl");
				SessionManager.getInstance().addSession(session);
			}
			else
			{
				session = SessionManager.getInstance().getSession(sessionID);
				if (session == null)
				{
					Session session1 = new Session();
					sessionID = session1.getSessionId();
					session1.setStatus(-1);
					session1.setAttribute("sessionType", "Session Empty");
					session1.setAttribute("pageType", "focusHomepage.xsl");
					SessionManager.getInstance().addSession(session1);
					redo = true;

					// Recursive call:
					run();
					return 1;
				}
				else
				{
					String currentLanugage = session.getLocaleName();

					// The session's locale is replaced with the default when it is empty or when
					// the portal feature is off. It is also replaced when the feature is on, the
					// language is not in the configured list and the page is not the admin login.
					// Example: with the feature on, an unlisted locale survives only for
					// adminLogin.xsl.
					if ((currentLanugage == null || currentLanugage.length() == 0 || !PortalCustomizationImporter.isPortalPrintValetEnabled() ||
							(PortalCustomizationImporter.isPortalPrintValetEnabled() && (!languageEnabled(currentLanugage) && !action.equals(HTMLDynamicGenerate.ADMIN_LOGIN_PAGE)))))
					{
						session.setLocaleName(LocaleUtils.getDefaultLocaleName());
						SessionManager.getInstance().touchSession(session);
					}
				}
				// A session not in status -1 is reset and tagged with the requested page. redo
				// then stops run() from resetting it again for the home page, though a login page
				// still gets a new session there.
				if (session.getStatus() != -1)
				{
					session.setStatus(-1);
					session.setAttribute("sessionType", "Session Empty");
					session.setAttribute("pageType", action);
					SessionManager.getInstance().touchSession(session);
					redo = true;

					// Recursive call:
					run();
					return 1;
				}
			}

			// Only reached when the session was created for a missing id or was already in status
			// -1, because the other branches return earlier. The lang value is checked with
			// isLocaleName, not against the enabled-language list.
			if (lang != null && LocaleUtils.isLocaleName(lang))
			{
				session.setLocaleName(lang);
				SessionManager.getInstance().touchSession(session);
				redo = true;
				// Recursive call:
				run();
				return 1;
			}

			Logger.log(Level.FINER, "User is validated... calling run()");
			run();
		}
		catch (Throwable throwable)
		{
			// Any Throwable from setup, query parsing, session handling or rendering ends here,
			// and the method still returns 1.
			Logger.log(Level.FINER, "CgiExec.run caught: " + throwable.getMessage());
			Logger.log(Level.FINER, "CgiExec.rum caught: " + throwable.toString());
			catchException(throwable);
		}
		return 1;
	}

	/**
	 * Looks up the generated page by name in the HTMLDynamicGenerate cache and writes it as a 200
	 * text/html response encoded as UTF-8. A session in status 1, 3 or 4 is swapped for a new
	 * status -1 session and the queue is refreshed. If the page is missing, the session is
	 * replaced once and the lookup retried; a second miss writes nothing.
	 */
	private void showHTMLPage(String page, boolean showNoJobsMessage)
	{
		Logger.log(Level.FINER, "FocusHome.showHTMLPage for type: " + page);
		SessionManager sessionManager = SessionManager.getInstance();
		Session session = sessionManager.getSession(sessionID);
		if ((session.getStatus() == 4) || (session.getStatus() == 3)
				|| (session.getStatus() == 1))
		{
			Logger.log(Level.FINER, "creating new session (old one can't be reused).");
			session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1);
			session.setAttribute("sessionType", "Session Empty");
			session.setAttribute("pageType", "focusHomepage.xsl");
			SessionManager.getInstance().addSession(session);
			Logger.log(Level.FINER, "new sessionID: " + sessionID);

			QueueMonitor FMon = new QueueMonitor();
			FMon.refresh(sessionID, "all printers", "ptid");
		}

		String s = HTMLDynamicGenerate.getInstance().getHTMLStream(page);
		if (s == null)
		{
			Logger.log(Level.FINER, "output is null; creating new session");
			session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1);
			session.setAttribute("sessionType", "Session Empty");
			session.setAttribute("pageType", "focusHomepage.xsl");
			SessionManager.getInstance().addSession(session);
			Logger.log(Level.FINER, "new sessionID: " + sessionID);

			QueueMonitor FMon = new QueueMonitor();
			FMon.refresh(sessionID, "all printers", "ptid");

			s = HTMLDynamicGenerate.getInstance().getHTMLStream(page);
			if (s == null)
				return;
		}

		// Falls back to the default locale when the session has none; the locale only selects the
		// NoJobs text, not the cached page.
		String currentLocale = null;
		if (session != null)
			currentLocale = session.getLocaleName();
		if (currentLocale == null || currentLocale.length() == 0)
			currentLocale = LocaleUtils.getDefaultLocaleName();

		String noJobsString = "";
		try
		{
			if (showNoJobsMessage)
			{
				noJobsString = MessageBundle.getInstance().getMessage(currentLocale, "NoJobs");
				noJobsString = "<center><b>" + noJobsString + "</b></center>";
			}
			// Failures while building or writing the response are caught below and only logged, so
			// the caller gets no sign that nothing was sent.
			HttpUtil.writeResponse(true, httpVersion, "200", false, useKeepAlive, (s + noJobsString).getBytes("UTF-8"), outs, contentCoding, "text/html");
		}
		catch (Exception exception)
		{
			Logger.log(Level.FINER, "In loginAgain Exception e is: " + exception);
		}
	}

	/** Returns true if the passed page is one of the pages this script shows. */
	private static boolean isRedoPage(String page)
	{
		return page.equals(HTMLDynamicGenerate.REDO_HOME_PAGE) || page.equals(HTMLDynamicGenerate.REDO_PUBLIC_LOGIN_PAGE)
				|| page.equals(HTMLDynamicGenerate.REDO_MEMBER_LOGIN_PAGE) || page.equals(HTMLDynamicGenerate.REDO_OPERATOR_LOGIN_PAGE)
				|| page.equals(HTMLDynamicGenerate.REDO_ADMIN_LOGIN_PAGE) || page.equals(HTMLDynamicGenerate.REDO_MFP_LOGIN_PAGE);
	}

	/** Returns true if the passed language is enabled. */
	private boolean languageEnabled(String language)
	{
		// A plain substring test against the configured string, so a language counts as enabled
		// when it appears anywhere inside it; for example, en matches within en_US.
		return getEnabledLanguages().indexOf(language) > -1;
	}

	/** Gets a string of the enabled languages. */
	private String getEnabledLanguages()
	{
		try
		{
			// Any Throwable from the configuration store falls back to the setting's default
			// value.
			return ConfigManager.getStore().getString(ConfigSettings.rqmDisplayableLanguages);
		}
		catch (Throwable t)
		{
			// ignore - just use the default.
		}

		return (String) ConfigSettings.rqmDisplayableLanguages.defaultValue;
	}
}
