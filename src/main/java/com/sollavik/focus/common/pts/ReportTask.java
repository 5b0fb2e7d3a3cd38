/*
 * run loads fresh settings through SettingsFactory and builds the status report from them. It
 * sends the report as the server_report parameter after the client info, then records DONE or
 * FAILED and calls the listener if one is set.
 */
package com.sollavik.focus.common.pts;

import com.sollavik.focus.common.SettingsFactory;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.exceptions.PTSException;

/**
 * Sends this server's full status report to the PTS (ServerReportURL), on a task thread.
 */
public class ReportTask extends AsynchronousTask {

	public ReportTask(TaskListener listener) {
		super(listener);
		// The ID is fixed, unlike the print log's job-based ID, so every report task has task ID 1
		// and the thread name Report.
		taskID = 1;
		poolName = "Report";
		maxActiveCount = 1;
		timeout = 60000;
		retryNumber = 0;
		maxRetries = 0;
		status = STATUS_PENDING;
		statusMessage = "";
		setName(poolName);
	}

	@Override
	public void run() {
		initBeforeRun();
		try {
			ServerSettings settings = SettingsFactory.createSettings();
			settings.load();
			new ReportTransaction(settings.getServerStatusReport(true)).doTransaction();
			status = STATUS_DONE;
		} catch (Exception e) {
			Logger.log(Level.FINE, "Server report failed: " + e.getMessage());
			statusMessage = e.getMessage();
			status = STATUS_FAILED;
		}
		if (taskListener != null) {
			taskListener.taskComplete(this);
		}
	}

	/**
	 * The report transaction.
	 */
	private static class ReportTransaction extends PtsTransaction {
		private final String report;

		ReportTransaction(String report) {
			this.report = report;
		}

		@Override
		protected String buildBody() {
			return buildClientInfo() + buildParam("server_report=", report);
		}

		@Override
		public String getUrl() throws PTSException {
			return getConfiguredUrl(ConfigSettings.serverReportURL);
		}
	}
}
