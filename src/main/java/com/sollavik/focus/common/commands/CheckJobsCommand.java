/*
 * Counts pending print jobs and reports the number as a plain or XML response, and builds the
 * outgoing request string for the same query. Both processPlain and processXML follow the same
 * path. On a director core they first schedule a collector rescan when jobScanWait is zero or
 * more. They then count over the printerURI array if it has entries, or else over the single
 * printerName. The request builder adds only non-empty fields, URL-encoding each through
 * safeURLEncoder, and sends limit only when it parses to a positive integer.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.jobs.JobFilter;
import com.sollavik.focus.common.jobs.JobQuery;
import com.sollavik.focus.common.jobs.JobStatusFilter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.List;

public class CheckJobsCommand extends JobsCommand {

	private String jobOwner = null;
	private String jobRecipient = null;
	private String whichJobs = null;
	private String myJobs = null;
	private String limit = null;

	public CheckJobsCommand() {
	}

	public void setJobOwner(String jobOwnerIn) {
		jobOwner = jobOwnerIn;
	}

	public String getJobOwner() {
		return jobOwner;
	}

	public void setJobRecipient(String jobRecipientIn) {
		jobRecipient = jobRecipientIn;
	}

	public String getJobRecipient() {
		return jobRecipient;
	}

	public void setWhichJobs(String whichJobsIn) {
		whichJobs = whichJobsIn;
	}

	public String getWhichJobs() {
		return whichJobs;
	}

	public void setMyJobs(String myJobsIn) {
		myJobs = myJobsIn;
	}

	public String getMyJobs() {
		return myJobs;
	}

	public void setLimit(String limitIn) {
		limit = limitIn;
	}

	public String getLimit() {
		return limit;
	}

	/**
	 * Returns 0 when no printerURI array is set, without querying; otherwise it sums the pending
	 * jobs over every entry of the array.
	 */
	private int getDocumentCount() {
		if (printerURI == null) {
			return 0;
		}
		return getDocumentCount(printerURI);
	}

	/**
	 * Runs one name query per URI and counts only documents whose status equals the pending
	 * status; a null result adds nothing. Counts are summed per URI, so a URI listed twice is
	 * counted twice.
	 */
	private int getDocumentCount(String[] printerURIs) {
		int nRetVal = 0;

		for (String name : printerURIs) {
			List<DocumentInfo> files = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobQuery(name), false);

			if (files != null) {
				for (DocumentInfo thisDocument : files) {
					if (thisDocument.status == DocumentInfo.STATUS_PENDING.shortValue())
						++nRetVal;
				}
			}
		}

		return nRetVal;
	}

	/**
	 * Fetches the pending jobs once, then counts each job that matches at least one URI; the break
	 * keeps a job that matches several URIs from being counted more than once.
	 */
	private int getDocumentCountOld(String[] printerURIs) {
		int nRetVal = 0;

		List<DocumentInfo> jobsWithStatusB = PJAFileWriterLocator.getPJAFileWriter()
				.getJobs(new JobStatusFilter(DocumentInfo.STATUS_PENDING.shortValue()), false);
		if (jobsWithStatusB != null) {
			for (DocumentInfo thisDocument : jobsWithStatusB) {
				for (int i = 0; i < printerURIs.length; ++i) {
					if (thisDocument.getDestination().matchesPrinterURI(printerURIs[i])) {
						++nRetVal;
						break;
					}
				}
			}
		}

		return nRetVal;
	}

	/**
	 * "*" stands for all printers: a listener core counts pending jobs through a status filter,
	 * and any other role uses getJobCount. For a named printer, the name query and the
	 * pending-status filter are passed together, and any exception gives a count of 0.
	 */
	private int getDocumentCount(String PRN) {

		if (PRN.equals("*")) {
			if (AppEnvironment.isListenerCore()) {
				return PJAFileWriterLocator.getPJAFileWriter()
						.getJobs(new JobStatusFilter(DocumentInfo.STATUS_PENDING.shortValue()), false).size();
			} else {
				return PJAFileWriterLocator.getPJAFileWriter().getJobCount();
			}
		} else {
			try {
				return PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobFilter[] { new JobQuery(PRN),
						new JobStatusFilter(DocumentInfo.STATUS_PENDING.shortValue()) }, false).size();
			} catch (Exception e) {
				return 0;
			}
		}
	}

	@Override
	public void process() {
		processPlain();
	}

	protected void processPlain() {
		int nJobCount = 0;

		if (AppEnvironment.isDirectorCore()) // Directors may also trigger Collectors.
		{
			// Kick off a Collector rescan after the job scan wait time specified:
			if (jobScanWait > -1) {
				triggerCollectorRescan(jobScanWait);
			}
		}

		// An empty array is treated like a null one and falls back to printerName.
		if ((printerURI != null) && (printerURI.length > 0)) {
			nJobCount = getDocumentCount();
		} else {
			nJobCount = getDocumentCount(printerName);
		}
		// Fields are separated by '?'; for example, three pending jobs give
		// "return_code=0?num_jobs=3".
		responseString = "return_code=0?" + "num_jobs=" + nJobCount;
	}

	/**
	 * On an exception this only logs, so responseString keeps whatever value it held before the
	 * call.
	 */
	protected void processXML() {
		try {
			StringBuilder sb = new StringBuilder(128);

			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

			int nJobCount = 0;
			if (AppEnvironment.isDirectorCore()) // Directors may also trigger Collectors.
			{
				// Kick off a Collector rescan after the job scan wait time specified:
				if (jobScanWait > -1) {
					triggerCollectorRescan(jobScanWait);
				}
			}

			if ((printerURI != null) && (printerURI.length > 0)) {
				nJobCount = getDocumentCount();
			} else {
				nJobCount = getDocumentCount(printerName);
			}

			sb.append("<");
			sb.append(commandName);
			sb.append(" ");
			sb.append(getServerVersionAttribute());
			sb.append(" returnCode=\"0\" >");
			sb.append("\r\n");
			sb.append("  <numJobs>");
			// For a count of 3, the body is <numJobs>3</numJobs> inside a root element named after
			// commandName that carries returnCode="0".
			sb.append(nJobCount);
			sb.append("</numJobs>");
			sb.append("\r\n");
			sb.append("</");
			sb.append(commandName);
			sb.append(">");
			sb.append("\r\n");
			responseString = sb.toString();
		} catch (java.lang.Exception e) {
			Logger.log(Level.FINER, "Caught exception: " + e.toString());
			Logger.log(Level.FINER, "Caught exception: " + e.getMessage());
		}
	}

	/**
	 * Returns a built request string.
	 *
	 * @return a built request string.
	 */
	public String getRequestString() {
		setCommandID();
		StringBuilder sb = new StringBuilder(1024);
		sb.append("fcsAPIfunc=" + commandName);
		sb.append(appendParameter("clientSWVer", serverVersion));
		sb.append(appendParameter("commandID", getCommandID().toString()));
		String sTmp = getPrinterName();
		if ((sTmp != null) && (sTmp.length() > 0)) {
			// The printer name goes out under the printerURI key.
			sb.append(appendParameter("printerURI", safeURLEncoder(sTmp)));
		}
		sTmp = getJobOwner();
		if ((sTmp != null) && (sTmp.length() > 0)) {
			sb.append(appendParameter("jobOwner", safeURLEncoder(sTmp)));
		}
		sTmp = getJobRecipient();
		if ((sTmp != null) && (sTmp.length() > 0)) {
			sb.append(appendParameter("jobRecipient", safeURLEncoder(sTmp)));
		}
		sTmp = getMyJobs();
		if ((sTmp != null) && (sTmp.length() > 0)) {
			sb.append(appendParameter("myJobs", safeURLEncoder(sTmp)));
		}
		sTmp = getWhichJobs();
		if ((sTmp != null) && (sTmp.length() > 0)) {
			sb.append(appendParameter("whichJobs", safeURLEncoder(sTmp)));
		}
		// Username and password are each sent only when they are non-empty.
		if (getCredentials() != null) {
			sTmp = getCredentials().username;
			if ((sTmp != null) && (sTmp.length() > 0)) {
				sb.append(appendParameter("userName", safeURLEncoder(sTmp)));
			}
			sTmp = getCredentials().password;
			if ((sTmp != null) && (sTmp.length() > 0)) {
				sb.append(appendParameter("password", safeURLEncoder(sTmp)));
			}
		}

		// limit, if present, should be a number, and we'll only
		// send the limit if it's greater than zero:
		int nLimit = 0;
		// Integer.parseInt also throws NumberFormatException for null, so an unset or non-numeric
		// limit becomes 0 and is left out. "25" sends &limit=25; "-5", "abc" or " 25" send
		// nothing. The original string is appended, not nLimit.
		try {
			nLimit = Integer.parseInt(limit);
		} catch (java.lang.NumberFormatException e) {
			nLimit = 0;
		}
		if (nLimit > 0) {
			sb.append("&limit=");
			sb.append(limit);
		}
		// timeout is appended without encoding, and only when it is positive.
		if (timeout > 0) {
			sb.append("&timeout=");
			sb.append(timeout);
		}
		// ippCommand is always sent, as the literal "true" or "false".
		sb.append(appendParameter("ippCommand", (getIsIPPCommand() ? "true" : "false")));
		return sb.toString();
	}
}
