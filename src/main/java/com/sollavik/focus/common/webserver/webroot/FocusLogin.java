/*
 * Maps a login request to a login template, prepares a session of the matching type and locale,
 * and writes the cached page for that template. The five-argument run only sets up the request and
 * calls the no-argument run, which does all the work. Refreshing the queue monitor and reading the
 * page happen under one lock shared by all instances. HTMLDynamicGenerate keeps a single generated
 * page per template name, shared across every session.
 */
package com.sollavik.focus.common.webserver.webroot;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.common.webserver.cgi.CgiScript;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.common.webserver.HttpUtil;
import com.sollavik.focus.director.remotequeuemonitor.monitor.QueueMonitor;
import com.sollavik.focus.director.settings.PortalCustomizationImporter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Provides a session for the given login action and shows the matching page.
 */
public class FocusLogin extends CgiScript
{
	/** Guards the shared generated page from the refresh until the page is written. */
	private static final Object LOGIN_PAGE_LOCK = new Object();

	/**
	 * Returns 0 whether or not the request failed; any Throwable is handed to catchException.
	 */
	@Override
	public int run(InputStream ins, OutputStream outs, OutputStream errs, String args[], Map<String, String> environment)
	{
		try
		{
			setup(ins, outs, errs, args, environment);
			readQuery();
			run();
		}
		catch (Throwable throwable)
		{
			catchException(throwable);
		}
		return 0;
	}

	@Override
	public int run()
	{
		Logger.log(Level.FINER, "In FocusLogin run()");
		action = query.getParameter("action");
		// A blank action is only caught before trimming. Whitespace-only input trims to an empty
		// string, matches nothing below and also ends on publicLogin.xsl.
		if (action == null || action.equals(""))
			action = "publicLogin.xsl";
		action = action.trim();
		Logger.log(Level.FINER, "In FocusLogin run() the action is " + action);

		String actionPage = null;
		// Short role names match case-insensitively, while full template names match only exactly
		// through isLoginPage. For example, Admin and ADMIN both give adminLogin.xsl, but
		// AdminLogin.xsl falls through to publicLogin.xsl.
		if (action.equalsIgnoreCase("Admin"))
			actionPage = "adminLogin.xsl";
		else if (action.equalsIgnoreCase("Operator"))
			actionPage = "operatorLogin.xsl";
		else if (action.equalsIgnoreCase("Public"))
			actionPage = "publicLogin.xsl";
		else if (action.equalsIgnoreCase("Members"))
			actionPage = "memberLogin.xsl";
		else if (isLoginPage(action))
			actionPage = action;
		else
			actionPage = "publicLogin.xsl";

		Logger.log(Level.FINER, "In FocusLogin.run() the actionPage is: " + actionPage);
		String sessionType = null;
		// focusHomepage.xsl and mfpLogin.xsl, which isLoginPage lets through, get the General
		// Delivery type like the public page.
		if (actionPage.equalsIgnoreCase("adminLogin.xsl"))
			sessionType = "Admin";
		else if (actionPage.equalsIgnoreCase("operatorLogin.xsl"))
			sessionType = "Operator";
		else if (actionPage.equalsIgnoreCase("memberLogin.xsl"))
			sessionType = "Members";
		else if (actionPage.equalsIgnoreCase("publicLogin.xsl"))
			sessionType = "General Delivery";
		else
			sessionType = "General Delivery";

		// This local shadows the inherited sessionID field that FocusHome writes, so that field is
		// not changed here.
		String sessionID = query.getParameter("sessionid");
		if (sessionID == null)
			sessionID = query.getParameter("sessionID");
		Logger.log(Level.FINER, "In FocusLogin.run(), sessionID is: " + (sessionID == null ? "NULL" : sessionID));
		// Get the locale / language associated with the given session.
		String currentLocale = query.getParameter("lang");
		if (currentLocale == null)
		{
			Session session = SessionManager.getInstance().getSession(sessionID);
			if (session != null)
				currentLocale = session.getLocaleName();
		}
		
		// Because && binds tighter than ||, the default applies when the locale is empty or the
		// portal feature is off. It also applies when the feature is on, LocaleUtils does not know
		// the locale and the page is not the admin login. With the feature off, even a valid lang
		// parameter is replaced by the default.
		if ((currentLocale == null || currentLocale.length() == 0 || !PortalCustomizationImporter.isPortalPrintValetEnabled() || 
				(PortalCustomizationImporter.isPortalPrintValetEnabled() && !LocaleUtils.containsLocale(currentLocale)) && !actionPage.equals(HTMLDynamicGenerate.ADMIN_LOGIN_PAGE)))
		{
			currentLocale = LocaleUtils.getDefaultLocaleName();
		}

		// With no id, a new session is created and given all attributes and the locale at once.
		if (sessionID == null)
		{
			Session session = new Session();
			sessionID = session.getSessionId();
			session.setStatus(-1);
			session.setAttribute("sessionType", sessionType);
			session.setAttribute("pageType", actionPage);
			session.setLocaleName(currentLocale);
			SessionManager.getInstance().addSession(session);
			Logger.log(Level.FINER, "FocusLogin.run() created session with ID: " + sessionID);
		}
		else
		{
			Session session = SessionManager.getInstance().getSession(sessionID);
			// An unknown id or a session not in status -1 is replaced by a new session under a new
			// id. The type, page and locale below are then written on whichever session results.
			if (session == null)
			{
				session = new Session();
				sessionID = session.getSessionId();
				session.setStatus(-1);
				SessionManager.getInstance().addSession(session);
			}
			else if (session.getStatus() != -1)
			{
				session = new Session();
				sessionID = session.getSessionId();
				session.setStatus(-1);
				SessionManager.getInstance().addSession(session);
			}
			session.setAttribute("sessionType", sessionType);
			session.setAttribute("pageType", actionPage);
			session.setLocaleName(currentLocale);
			SessionManager.getInstance().touchSession(session);
			Logger.log(Level.FINER, "FocusLogin.run() updated sessionType to: " + sessionType);
		}
		
		Logger.log(Level.FINER, "About to call SCCR.refresh()... ");
		QueueMonitor FMon = new QueueMonitor();
		// The lock is static, so the refresh and response write of concurrent logins run one at a
		// time across all instances.
		synchronized (LOGIN_PAGE_LOCK)
		{
			FMon.refresh(sessionID, "all printers", "ptid");

			try
			{
				Logger.log(Level.FINER, "FocusLogin.run() about to get an html stream for action: " + actionPage);
				String htmlPage = HTMLDynamicGenerate.getInstance().getHTMLStream(actionPage);
				HttpUtil.writeResponse(true, httpVersion, "200", false, useKeepAlive, htmlPage.getBytes("UTF-8"), outs, contentCoding, "text/html");
			}
			catch (Exception exception)
			{
				// Errors while fetching or writing the page are logged with their stack trace, and
				// the method still returns 1.
				Logger.log(Level.FINER, exception.getMessage(), exception);
			}
		}

		return 1;
	}

	/** Returns true if the passed page is one of the pages this script shows. */
	private static boolean isLoginPage(String page)
	{
		// Accepts the same six names as FocusHome.isRedoPage, compared exactly, so
		// focusHomepage.xsl is accepted as an action page too.
		return page.equals(HTMLDynamicGenerate.REDO_HOME_PAGE) || page.equals(HTMLDynamicGenerate.REDO_PUBLIC_LOGIN_PAGE)
				|| page.equals(HTMLDynamicGenerate.REDO_MEMBER_LOGIN_PAGE) || page.equals(HTMLDynamicGenerate.REDO_OPERATOR_LOGIN_PAGE)
				|| page.equals(HTMLDynamicGenerate.REDO_ADMIN_LOGIN_PAGE) || page.equals(HTMLDynamicGenerate.REDO_MFP_LOGIN_PAGE);
	}
}
