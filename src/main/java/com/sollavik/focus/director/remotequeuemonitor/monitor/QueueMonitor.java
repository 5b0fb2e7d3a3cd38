package com.sollavik.focus.director.remotequeuemonitor.monitor;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.jobs.JobCodeQuery;
import com.sollavik.focus.common.jobs.JobFilter;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.jobs.JobTypeFilter;
import com.sollavik.focus.common.jobs.PrinterFilter;
import com.sollavik.focus.common.jobs.PtidFilter;
import com.sollavik.focus.common.jobs.UsernameFilter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.webserver.session.Session;
import com.sollavik.focus.common.webserver.session.SessionManager;
import com.sollavik.focus.common.webserver.webroot.HTMLDynamicGenerate;
import com.sollavik.focus.director.document.c;
import com.sollavik.focus.director.remotequeuemonitor.AdminPageInfo;
import com.sollavik.focus.director.remotequeuemonitor.QueuePageInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The Remote Queue Monitor's access to the job store for a web session. It lists the jobs of a
 * printer scope that the session's login lets it see, prints, deletes or pauses one of them,
 * and renders the session's pages for HTMLDynamicGenerate.
 */
public class QueueMonitor
{
	/**
	 * Pages rendered for a session that is not logged in, so whichever of them it asks for next is
	 * ready.
	 */
	private static final String[] LOGIN_PAGES = { HTMLDynamicGenerate.PUBLIC_LOGIN_PAGE, HTMLDynamicGenerate.MEMBER_LOGIN_PAGE,
			HTMLDynamicGenerate.OPERATOR_LOGIN_PAGE, HTMLDynamicGenerate.ADMIN_LOGIN_PAGE, HTMLDynamicGenerate.HOME_PAGE,
			HTMLDynamicGenerate.MFP_LOGIN_PAGE };

	/**
	 * Pages rendered for a logged-in session.
	 */
	private static final String[] JOB_LIST_PAGES = { HTMLDynamicGenerate.OPERATOR_JOB_LIST_PAGE, HTMLDynamicGenerate.USER_JOB_LIST_PAGE,
			HTMLDynamicGenerate.MFP_JOB_LIST_PAGE };

	/**
	 * Returns the session's jobs in the printer scope by job ID, or null for an unknown session.
	 * The table has no order, so the sort key and direction do not apply to it.
	 */
	public Hashtable<Integer, DocumentInfo> getJobList(String sessionID, String printer, String sortname, boolean ascending)
	{
		Session session = SessionManager.getInstance().getSession(sessionID);
		if (session == null)
			return null;

		Hashtable<Integer, DocumentInfo> list = new Hashtable<Integer, DocumentInfo>();
		// A null printer here means every printer, unlike findJob, where it means the session's
		// scope.
		for (DocumentInfo job : findJobs(session, printer, null))
			list.put(Integer.valueOf(job.jobId), job);
		return list;
	}

	public Hashtable<Integer, DocumentInfo> listJobs(String sessionID, String printer, String sortname, boolean ascending) { return getJobList(sessionID, printer, sortname, ascending); }

	/** Releases one of the session's jobs for printing, from the states ReleaseJobCommand accepts. */
	public boolean printJob(String jobID, String sessionID, String printer, String sortname)
	{
		DocumentInfo job = findJob(jobID, sessionID, printer);
		// Only queued, held and pending jobs are released; any other state, or a job outside the
		// session's view, gives false.
		if (job == null || !(job.isQueued() || job.isHeld() || job.status == DocumentInfo.STATUS_PENDING.shortValue()))
			return false;

		Logger.log(Level.FINER, "Queue monitor releasing job " + job.jobId + " for printing.");
		c.getInstance().submit(job.jobId); // the dispatcher, as ReleaseJobCommand releases a job
		return true;
	}

	/** Deletes one of the session's jobs: its data file, then the job (as DeleteJobCommand does). */
	public boolean deleteJob(String jobID, String sessionID, String printer, String sortname)
	{
		DocumentInfo job = findJob(jobID, sessionID, printer);
		if (job == null)
			return false;

		Logger.log(Level.FINER, "Queue monitor deleting job " + job.jobId);
		JobManager store = JobManager.getInstance();
		// The data file goes first; if removing it fails, the job is left in the store and false
		// is returned.
		return store.removeJobDataFile(job) && store.removeJob(job.jobId, true, true);
	}

	/** Holds one of the session's jobs, from the states HoldJobCommand accepts. */
	public boolean pauseJob(String jobID, String sessionID, String printer, String sortname)
	{
		DocumentInfo job = findJob(jobID, sessionID, printer);
		// A job not in the state isStatusC checks for gives false and is left unchanged.
		if (job == null || !job.isStatusC())
			return false;

		Logger.log(Level.FINER, "Queue monitor holding job " + job.jobId);
		return JobManager.getInstance().changeStatus(job.jobId, DocumentInfo.STATUS_HELD);
	}

	/**
	 * Renders the session's page (its pageType attribute) and the pages the callers show next for
	 * it: the job lists, with its jobs, once it is logged in, else the login pages. A printer scope
	 * or sort key given is kept in the session first.
	 */
	public void refresh(String sessionID, String printer, String sortname)
	{
		Session session = SessionManager.getInstance().getSession(sessionID);
		if (session == null)
			return;

		// Null leaves the session's stored scope and sort key as they are.
		if (printer != null)
			session.setPrinterScope(printer);
		if (sortname != null)
			session.setAttribute("sortname", sortname);

		String pageType = (String) session.getAttribute("pageType");
		// Admin pages get only the session ID and are rendered only for a logged-in session; no
		// queue data is built for them.
		if (isAdminPage(pageType))
		{
			if (session.getStatus() == 0)
			{
				AdminPageInfo adminInfo = new AdminPageInfo();
				adminInfo.setSessionID(sessionID);
				HTMLDynamicGenerate.getInstance().setXHTML4PDSAdmin(pageType, adminInfo);
			}
			return;
		}

		List<DocumentInfo> jobs = findJobs(session, session.getPrinterScope(), null);
		Boolean ascending = (Boolean) session.getAttribute("ascending");
		// An unset ascending attribute sorts ascending.
		if (jobs.size() > 1)
			DocumentInfo.sortRange(jobs, 0, jobs.size() - 1, (String) session.getAttribute("sortname"), ascending == null || ascending.booleanValue());

		QueuePageInfo info = new QueuePageInfo();
		info.setSessionID(sessionID);
		info.setLanguage(session.getLocaleName());
		info.setUsername((String) session.getAttribute("username"));
		info.setStatusMessage((String) session.getAttribute("sessionStatusMessage"));
		// The page number comes from the session name and the page size from maxJobsPerPage; a
		// missing or non-numeric value gives 0, which shows page 1 or all jobs on one page.
		info.setJobs(jobs, toInt(session.getSessionName()), toInt((String) session.getAttribute("maxJobsPerPage")));

		// The requested page is rendered first; the loop skips it so it is not rendered twice.
		if (pageType != null)
			HTMLDynamicGenerate.getInstance().setXHTML(pageType, info);
		for (String page : (session.getStatus() == 0) ? JOB_LIST_PAGES : LOGIN_PAGES)
		{
			if (!page.equals(pageType))
				HTMLDynamicGenerate.getInstance().setXHTML(page, info);
		}
	}

	public void refreshJobList(String sessionID, String printer, String sortname) { refresh(sessionID, printer, sortname); }

	public void refreshQueue(String sessionID, String printer, String sortname) { refresh(sessionID, printer, sortname); }

	public void start(String sessionID, String printer, String sortname) { refresh(sessionID, printer, sortname); }

	public void loadPrinterList(String sessionID, String printer, String sortname) { refresh(sessionID, printer, sortname); }

	/** Returns the session's job with the given ID in the printer scope (the session's if null). */
	private DocumentInfo findJob(String jobID, String sessionID, String printer)
	{
		Session session = SessionManager.getInstance().getSession(sessionID);
		if (session == null || jobID == null)
			return null;

		int id;
		try
		{
			// Surrounding spaces are allowed; any other non-number gives null.
			id = Integer.parseInt(jobID.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		List<DocumentInfo> jobs = findJobs(session, printer == null ? session.getPrinterScope() : printer, new JobIdQuery(id));
		// Only the first match is used.
		return jobs.isEmpty() ? null : jobs.get(0);
	}

	/**
	 * Returns the jobs of the printer scope that the session's login lets it see (none unless it
	 * is logged in), matching the extra filter if one is given.
	 */
	private List<DocumentInfo> findJobs(Session session, String printer, JobFilter extra)
	{
		// Status 0 is the logged-in state; any other status sees no jobs.
		if (session.getStatus() != 0)
			return new ArrayList<DocumentInfo>();

		List<JobFilter> filters = new ArrayList<JobFilter>();
		// The printer filter always comes first; a null printer means all printers.
		filters.add(new PrinterFilter(printer == null ? PrinterFilter.ALL_PRINTERS : printer));
		// String.valueOf turns a missing type into "null", which matches no case and yields no
		// jobs.
		String sessionType = String.valueOf(session.getAttribute("sessionType"));
		if (sessionType.equals("Operator") || sessionType.equals("Admin"))
		{
			// every job of the scope
		}
		else if (sessionType.equals("Members"))
		{
			filters.add(new UsernameFilter((String) session.getAttribute("username")));
		}
		else if (sessionType.endsWith(" PTID"))
		{
			// PTID and e-mail logins see only jobs of the job type named by their session type.
			filters.add(new PtidFilter((String) session.getAttribute("PTID")));
			filters.add(new JobTypeFilter(sessionType));
		}
		else if (sessionType.endsWith(" Release Code"))
		{
			// Release-code logins see the jobs with their code, with no user filter.
			filters.add(new JobCodeQuery((String) session.getAttribute("releaseCode")));
		}
		else if (sessionType.endsWith(" EMail"))
		{
			filters.add(new UsernameFilter((String) session.getAttribute("username")));
			filters.add(new JobTypeFilter(sessionType));
		}
		else
		{
			return new ArrayList<DocumentInfo>();
		}
		if (extra != null)
			filters.add(extra);

		return JobManager.getInstance().getJobs(filters.toArray(new JobFilter[filters.size()]), true);
	}

	private static boolean isAdminPage(String pageType)
	{
		return "adminPage.xsl".equals(pageType) || "proxyConfig.xsl".equals(pageType) || "basicNetworking.xsl".equals(pageType)
				|| "userListEditor.xsl".equals(pageType) || "log.xsl".equals(pageType) || "upgrade.xsl".equals(pageType)
				|| "rebootwaiting.xsl".equals(pageType);
	}

	private static int toInt(String value)
	{
		try
		{
			// Catching RuntimeException also covers a null value, which likewise gives 0.
			return Integer.parseInt(value.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}
}
