/*
 * Runs a one-shot background check of certificate settings. The constructor fixes the task's pool
 * name, concurrency, timeout and retry fields and keeps the settings. run() checks them through a
 * new SslContextHolder, then records status 3 on success or 4 on failure before notifying the
 * listener.
 */
package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.util.SslContextHolder;
import com.sollavik.focus.common.util.CertificateSettings;

public class CheckSslSettingsTask extends AsynchronousTask {

	private CertificateSettings settings;

	public CheckSslSettingsTask(TaskListener aTaskListener, CertificateSettings settings) {

		super(aTaskListener);

		taskID = 1;
		poolName = "CheckSSLSettingsTask";
		maxActiveCount = 1;
		timeout = 60000;
		retryNumber = 0;
		maxRetries = 0;
		status = 0;
		statusMessage = "";

		this.setName(poolName);

		this.settings = settings;
	}

	@Override
	public void run() {

		initBeforeRun();

		Logger.log(Level.FINER, "Starting CheckSSLSettings Task.");

		SslContextHolder holder = new SslContextHolder();
		boolean valid = holder.check(settings);
		if (valid) {

			status = 3;

		} else {
			status = 4;

		}

		// The holder's message is copied in both outcomes and before taskComplete, so the listener
		// can read it from this task.
		statusMessage = holder.getMessage();

		// done, now notify the listener
		taskListener.taskComplete(this);
	}

}
