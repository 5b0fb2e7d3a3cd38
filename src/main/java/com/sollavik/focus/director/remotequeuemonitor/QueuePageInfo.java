/*
 * Builds the XML of a queue page by adding the session's user, status message, paging numbers and
 * one page of print jobs after the elements PublicPageData writes. A caller sets the fields, calls
 * setJobs with the full job list, then calls getXml, which runs appendXml inside the page element.
 */
package com.sollavik.focus.director.remotequeuemonitor;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.webserver.LpdServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data of the queue pages: the public page data plus the session's user, its status message and
 * one page of its print jobs.
 */
public class QueuePageInfo extends PublicPageData
{
	private String username = null;
	private String statusMessage = null;
	private List<DocumentInfo> jobs = new ArrayList<DocumentInfo>();
	/**
	 * Size of the whole list given to setJobs, not of the page shown.
	 */
	private int jobCount = 0;
	private int pageNumber = 1;
	private int pageCount = 1;

	public void setSessionID(String sessionID) { setSessionId(sessionID); }

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setStatusMessage(String statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	/**
	 * Sets the jobs, of which the page with the given number (from 1) is shown; jobsPerPage 0
	 * shows them all on one page.
	 */
	public void setJobs(List<DocumentInfo> allJobs, int page, int jobsPerPage)
	{
		jobCount = allJobs.size();
		// With no page size, pageNumber and pageCount keep the values they already had, which is 1
		// unless an earlier call set them.
		if (jobsPerPage <= 0)
		{
			jobs = allJobs;
			return;
		}
		// Ceiling division: 23 jobs at 10 per page give (23 + 9) / 10 = 3 pages, and an empty list
		// still counts as 1 page. A request for page 5 is clamped to 3, so from is 20 and the page
		// holds jobs 20 to 22; a page of 0 or below becomes 1.
		pageCount = Math.max(1, (jobCount + jobsPerPage - 1) / jobsPerPage);
		pageNumber = Math.min(Math.max(page, 1), pageCount);
		int from = (pageNumber - 1) * jobsPerPage;
		// subList is a view backed by allJobs, so that list must not change structurally before
		// getXml runs.
		jobs = allJobs.subList(from, Math.min(from + jobsPerPage, jobCount));
	}

	@Override
	protected void appendXml(StringBuilder xml)
	{
		super.appendXml(xml);
		xml.append(TextUtil.toXmlElement("user", username));
		xml.append(TextUtil.toXmlElement("statusmessage", statusMessage));
		xml.append(TextUtil.toXmlElement("jobcount", Integer.toString(jobCount)));
		xml.append(TextUtil.toXmlElement("pagenumber", Integer.toString(pageNumber)));
		xml.append(TextUtil.toXmlElement("pagecount", Integer.toString(pageCount)));
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		xml.append("<jobs>\r\n");
		for (DocumentInfo job : jobs)
		{
			xml.append("<job>\r\n");
			xml.append(TextUtil.toXmlElement("id", Integer.toString(job.jobId)));
			xml.append(TextUtil.toXmlElement("ptid", job.PTID));
			xml.append(TextUtil.toXmlElement("name", job.documentName));
			xml.append(TextUtil.toXmlElement("owner", job.userEmail));
			xml.append(TextUtil.toXmlElement("printer", job.sollavikID));
			xml.append(TextUtil.toXmlElement("pages", Integer.toString(job.pages)));
			xml.append(TextUtil.toXmlElement("size", Long.toString(job.getFileSizeBytes())));
			// timeReceived is in seconds; multiplying by 1000 gives the milliseconds Date takes,
			// and the result is formatted in the JVM's default time zone.
			xml.append(TextUtil.toXmlElement("time", timeFormat.format(new Date(job.timeReceived * 1000L))));
			// The job's status must be a valid index into statusNames.
			xml.append(TextUtil.toXmlElement("status", LpdServer.statusNames[job.status]));
			xml.append("</job>\r\n");
		}
		xml.append("</jobs>\r\n");
	}
}
