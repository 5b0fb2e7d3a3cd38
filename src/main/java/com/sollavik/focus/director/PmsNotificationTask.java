/*
 * Posts a job's PMS details as a form-encoded body to the URL in pmsNotificationURL, but only
 * while enablePMSNotification is true, and records the outcome in the task's status. run builds
 * the body with buildRequest, which joins name=value pairs through append, sends it with
 * HttpClient and keeps the reply text for getResponseString. A 200 reply that is read without
 * error ends as STATUS_DONE, any other code or an Exception as STATUS_FAILED, and a disabled
 * setting as STATUS_ABORTED with no request sent. The listener is told once run has settled the
 * status.
 */
package com.sollavik.focus.director;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Tells the property management system (PMS) that a job carrying PMS data has been processed: a
 * form post of the job's PMS fields to PMSNotificationURL, while EnablePMSNotification is set.
 */
public class PmsNotificationTask extends AsynchronousTask
{
	private final DocumentInfo documentInfo;
	private String responseString = null;

	/**
	 * The job ID serves both as taskID and as the thread name suffix, so job 42 runs as
	 * "PmsNotification42".
	 */
	public PmsNotificationTask(TaskListener listener, DocumentInfo documentInfo)
	{
		super(listener);
		this.documentInfo = documentInfo;
		taskID = documentInfo.jobId;
		poolName = "PmsNotification";
		maxActiveCount = 1;
		timeout = 60000;
		retryNumber = 0;
		maxRetries = 0;
		status = STATUS_PENDING;
		statusMessage = "";
		setName(poolName + taskID);
	}

	/**
	 * The receiver's reply, or null if none was had.
	 */
	public String getResponseString()
	{
		// Stays null when the setting is off, or when an exception comes before the reply is read,
		// so callers must allow for null.
		return responseString;
	}

	@Override
	public void run()
	{
		initBeforeRun();
		HttpClient http = null;
		try
		{
			ConfigSettings settings = ConfigManager.getStore();
			if (!settings.getBoolean(ConfigSettings.enablePMSNotification))
			{
				statusMessage = "PMS notification is not enabled.";
				status = STATUS_ABORTED;
			}
			else
			{
				http = new HttpClient(settings.getString(ConfigSettings.pmsNotificationURL), buildRequest());
				http.setContentType("application/x-www-form-urlencoded");
				http.connect();
				int code = http.getResponseCode();
				responseString = http.readReplyString();
				// The reply is read before the status is set, so a body that fails to read sends
				// the task to the catch block as STATUS_FAILED even after a 200.
				status = (code == 200) ? STATUS_DONE : STATUS_FAILED;
				Logger.log(Level.FINE, "PMS notification for job " + documentInfo.jobId + " answered " + code + ": " + responseString);
			}
		}
		catch (Exception e)
		{
			Logger.log(Level.FINE, "PMS notification for job " + documentInfo.jobId + " failed: " + e.getClass().getName() + " - "
				+ e.getMessage());
			statusMessage = e.getMessage();
			status = STATUS_FAILED;
		}
		finally
		{
			// Runs on success, failure and abort alike; http is still null when the setting was
			// off.
			HttpUtil.cleanupResource(http);
		}
		// Placed after the finally block so the listener sees the final status, with the
		// connection already cleaned up.
		if (taskListener != null)
		{
			taskListener.taskComplete(this);
		}
	}

	/**
	 * All twelve fields go in a fixed order with every key present, so a null userEmail still
	 * gives "userEmail=" in the body.
	 */
	private String buildRequest() throws UnsupportedEncodingException
	{
		StringBuilder body = new StringBuilder();
		append(body, "clientUID", documentInfo.pmsClientUID);
		append(body, "sessionMetaData", documentInfo.pmsData);
		append(body, "pmsStatus", Short.toString(documentInfo.pmsStatus));
		append(body, "jobID", Integer.toString(documentInfo.jobId));
		append(body, "PTID", documentInfo.PTID);
		append(body, "jobName", documentInfo.documentName);
		append(body, "userEmail", documentInfo.userEmail);
		append(body, "userURL", documentInfo.userUrl);
		append(body, "printerID", documentInfo.sollavikID);
		append(body, "pages", Short.toString(documentInfo.pages));
		append(body, "jobStatus", documentInfo.getStatusName());
		append(body, "timeProcessed", Long.toString(documentInfo.timeProcessed));
		return body.toString();
	}

	private static void append(StringBuilder body, String name, String value) throws UnsupportedEncodingException
	{
		if (body.length() > 0)
		{
			body.append('&');
		}
		// Only the value is form-encoded as UTF-8, so a documentName of "Q1 report" gives
		// "jobName=Q1+report"; the fixed names need no encoding.
		body.append(name).append('=').append(URLEncoder.encode((value == null) ? "" : value, "UTF-8"));
	}
}
