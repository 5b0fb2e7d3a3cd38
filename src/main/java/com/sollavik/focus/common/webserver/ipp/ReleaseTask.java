package com.sollavik.focus.common.webserver.ipp;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.jobs.JobCodeQuery;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.List;

/**
 * Finds every job carrying one release code and waits for each to leave a transient status before
 * judging whether it can print.
 */
class ReleaseTask implements Runnable {
	private String releaseCode;
	final PrintJobOperation owner;

	public ReleaseTask(PrintJobOperation o, String sRCspec) {
		owner = o;
		releaseCode = null;
		releaseCode = sRCspec;
	}

	@Override
	public void run() {
		Logger.log(Level.FINE, "Processing 'Release' Command; " + "searching for jobs with Release Code: "
				+ releaseCode);

		// Jobs are examined one at a time, in the order this query returns them.
		List<DocumentInfo> jobsToRelease = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobCodeQuery(releaseCode), true);
		Logger.log(Level.FINE,
				"Processing 'Release' Command; found jobs matching specified Release Code, count: " + jobsToRelease.size());

		// If there are no jobs that match, simply return; there is
		// nothing for us to do.
		if (jobsToRelease.size() == 0) {
			Logger.log(Level.FINE, "'Release' Command found no jobs to process.");
			return;
		}

		// For each job, wait up to 15 seconds after receiving the
		// release command for it to leave a transient status.
		for (DocumentInfo origJob : jobsToRelease) {

			Logger.log(Level.FINE, "Processing 'Release' Command; examining job with ID: " + origJob.jobId);

			DocumentInfo jobToRelease = origJob;
			short jobStatus = jobToRelease.status;

			// go as far as 15 seconds into the future, after receiving
			// the 'release' command...
			long releaseTime = System.currentTimeMillis() + 15000;

			// spin and re-try when the following conditions are true:
			while ((JobAttributeCodes.isInCodeSet7(jobStatus) || DocumentInfo.isRetryableStatus(jobStatus))
					&& System.currentTimeMillis() < releaseTime) {

				// yield cpu for 250 msec before retrying...
				try {
					// An interrupt is ignored, and polling continues until the status settles or
					// the deadline passes.
					Thread.sleep(250);
				} catch (InterruptedException ie) {
				}

				// get a fresh view of the DocumentInfo object...
				jobToRelease = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(origJob.jobId));
				if (jobToRelease == null) {
					break;
				}

				jobStatus = jobToRelease.status;
			}

			// A job that disappears ends the whole run; later jobs in the list are not examined.
			if (jobToRelease == null) {
				Logger.log(Level.FINE, "Unable to process job - it seems to have vanished even as we were handling it!");
				return;
			}

			Logger.log(Level.FINE,
					"job with matching 'Release' Code found, job ID: " + jobToRelease.jobId + "; status is: " + jobToRelease.status);

			// At this point, a job in status A or D is printable;
			// any other job is skipped.
			if (jobToRelease.isStatusA() || jobToRelease.isStatusD()) {
				Logger.log(Level.FINE, "Processing 'Release' Command; found printable job with ID: " + jobToRelease.jobId);
				try {
					Logger.log(Level.FINE, "Processing 'Release' Command; issued release job request for job with ID: "
							+ jobToRelease.jobId);

				} catch (Throwable e) {
					Logger.log(Level.FINE,
							"While attempting to processReleaseCommand for job with ID: " + jobToRelease.jobId + ", caught Throwable: "
									+ e.getClass().getName() + ": " + e.getMessage());
				}
			} else {
				Logger.log(Level.FINE, "Processing 'Release' Command; found non-printable job with ID: " + jobToRelease.jobId
						+ " (status: " + jobToRelease.status + ") - skipping.");
			}
		}
	}
}
