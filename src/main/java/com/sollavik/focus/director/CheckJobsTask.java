package com.sollavik.focus.director;

import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.commands.CheckJobsCommand;
import com.sollavik.focus.common.commands.CommandResponse;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.util.Map;

/**
 * Sends one checkJobs request to the Check Jobs service of a remote listener and records whether a
 * valid answer ("return_code=0?num_jobs=N") came back. The settings dialog uses it to test the
 * Check Jobs port of a remote listener.
 */
public class CheckJobsTask extends AsynchronousTask {

    private RemoteListenerSettings remoteListener;

    private HttpClient httpClient = null;

    /**
     * 1 once the service has answered with return code 0, otherwise 0.
     */
    private int resultCode = 0;

    /**
     * Creates an instance of this task.
     * 
     * @param listener the listener that is notified when the task completes
     * @param remoteListener the remote listener whose Check Jobs service is asked
     */
    public CheckJobsTask(TaskListener listener, RemoteListenerSettings remoteListener) {
        super(listener);

        taskID = 1;
        poolName = "CheckJobsTask"; //$NON-NLS-1$
        maxActiveCount = 1;
        timeout = 60000;
        retryNumber = 0;
        maxRetries = 0;
        status = 0;
        statusMessage = ""; //$NON-NLS-1$
        setName(poolName);

        this.remoteListener = remoteListener;
    }

    /**
     * Sends the checkJobs request to the Check Jobs URL and reads the plain reply.
     */
    @Override
    public void run() {
        initBeforeRun();

        Logger.log(Level.FINER, "Starting check jobs task."); //$NON-NLS-1$

        try {
            CheckJobsCommand command = new CheckJobsCommand();
            command.setPrinterName("*"); //$NON-NLS-1$
            String request = command.getRequestString();
            Logger.log(Level.FINER, "CheckJobs URL is: " + remoteListener.getCheckJobsUrl()); //$NON-NLS-1$

            httpClient = new HttpClient(remoteListener.getCheckJobsUrl(), request);
            httpClient.setTrustAllCerts(remoteListener.trustAllCerts);
            if (remoteListener.networkGatewayEnabled) {
                httpClient.setUsername(remoteListener.networkGatewayUsername);
                httpClient.setPassword(remoteListener.networkGatewayPassword);
            }
            httpClient.connect2();
            String responseText = httpClient.readReplyString();
            Logger.log(Level.FINEST, "CheckJobs response is: " + responseText); //$NON-NLS-1$

            Map<String, String> pairs = CommandResponse.parseResponse(responseText.trim(), "?"); //$NON-NLS-1$
            if (pairs != null && "0".equals(pairs.get("return_code")) && pairs.containsKey("num_jobs")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                resultCode = 1;
            }

            // A cancel during the request leaves the aborted status in place.
            if (status == STATUS_IN_PROGRESS) {
                status = STATUS_DONE;
            }
        } catch (Exception e) {
            Logger.log(Level.FINE, "CheckJobsTask has FAILED: " + e.getClass().getName() + " - " + e.getMessage()); //$NON-NLS-1$
            if (status == STATUS_IN_PROGRESS) {
                status = STATUS_FAILED;
            }
        } finally {
            HttpUtil.cleanupHandler(httpClient);
        }

        if (taskListener != null) {
            taskListener.taskComplete(this);
        }
    }

    /**
     * Returns 1 if the Check Jobs service answered with return code 0, otherwise 0.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * Marks the task aborted and drops its connection to the Check Jobs service.
     */
    public void cancel() {
        setStatus(STATUS_ABORTED);
        HttpUtil.cleanupHandler(httpClient);
    }
}
