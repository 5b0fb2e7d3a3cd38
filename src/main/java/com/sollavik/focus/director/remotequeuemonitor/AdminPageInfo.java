package com.sollavik.focus.director.remotequeuemonitor;

/**
 * Admin page data as AdminLogin and the queue monitor build it, for the admin session that has
 * just logged in.
 */
public class AdminPageInfo extends AdminPageData
{
	public void setSessionID(String sessionID) { setSessionId(sessionID); }
}
