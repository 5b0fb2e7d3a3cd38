/*
 * The constructor sets the task's pool, limits and name from the job. run checks the
 * SuppressPTSPrintLogs setting, sends a nested PrintLogTransaction built from the job, records
 * DONE or FAILED with the error text, and then calls the listener. The transaction appends the
 * job's PTID, printer alias, job ID, status, page and copy counts and time received to the client
 * info.
 */
package com.sollavik.focus.common.pts;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.exceptions.PTSException;

/**
 * Reports a job's outcome to the PTS print log, on a task thread. The task ID is the job ID, so
 * one job is logged by one task at a time. Nothing is sent while SuppressPTSPrintLogs is set.
 */
public class PrintLogTask extends AsynchronousTask {
	private final DocumentInfo documentInfo;

	public PrintLogTask(DocumentInfo documentInfo, TaskListener listener) {
		super(listener);
		this.documentInfo = documentInfo;
		taskID = documentInfo.jobId;
		poolName = "PrintLog";
		maxActiveCount = 1;
		timeout = 60000;
		retryNumber = 0;
		maxRetries = 3;
		status = STATUS_PENDING;
		statusMessage = "";
		// The thread is named after the pool and the job; for example, job 42 gives "PrintLog42".
		setName(poolName + taskID);
	}

	@Override
	public void run() {
		initBeforeRun();
		try {
			if (!ConfigManager.getStore().getBoolean(ConfigSettings.suppressPTSPrintLogs)) {
				new PrintLogTransaction(documentInfo).doTransaction();
			}
			// A suppressed log still ends as DONE, so the listener cannot tell it apart from a log
			// that was sent.
			status = STATUS_DONE;
		} catch (PTSException e) {
			Logger.log(Level.FINE, "PrintLog for job: " + documentInfo.jobId + " failed: " + e.getMessage());
			statusMessage = e.getMessage();
			status = STATUS_FAILED;
		}
		// The listener is optional. It is called after status is set, so it reads the final
		// outcome.
		if (taskListener != null) {
			taskListener.taskComplete(this);
		}
	}

	/**
	 * The print-log transaction for one job.
	 */
	private static class PrintLogTransaction extends PtsTransaction {
		private final DocumentInfo job;

		PrintLogTransaction(DocumentInfo job) {
			this.job = job;
		}

		@Override
		protected String buildBody() {
			StringBuilder body = new StringBuilder(buildClientInfo());
			body.append(buildParam("PTID=", job.PTID));
			body.append(buildParam("print_alias=", job.sollavikID));
			body.append(buildParam("job_id=", Integer.toString(job.jobId)));
			body.append(buildParam("job_status=", Short.toString(job.status)));
			body.append(buildParam("pages=", Short.toString(job.pages)));
			body.append(buildParam("copies=", Short.toString(job.copiesCompleted)));
			body.append(buildParam("time_received=", Long.toString(job.timeReceived)));
			return body.toString();
		}

		@Override
		public String getUrl() throws PTSException {
			return getConfiguredUrl(ConfigSettings.printLogURL);
		}
	}
}
