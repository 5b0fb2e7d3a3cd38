package com.sollavik.focus.director;

import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.IOException;

/**
 * Base of the settings dialog's tasks that send one request to a remote listener and read its
 * reply ({@link CheckJobsTask}, {@link GetJobsTask}): the request goes through the listener's
 * network gateway login when that is enabled, the task ends done or failed, and a cancel drops the
 * connection.
 */
public abstract class RemoteListenerRequestTask extends AsynchronousTask {

    protected RemoteListenerSettings remoteListener;

    private HttpClient httpClient = null;

    /**
     * Creates an instance of this task.
     * 
     * @param listener the listener that is notified when the task completes
     * @param remoteListener the remote listener that is asked
     * @param poolName the pool and thread name of the task
     */
    protected RemoteListenerRequestTask(TaskListener listener, RemoteListenerSettings remoteListener, String poolName) {
        super(listener);

        // Every task of this kind has task ID 1, and its thread is named after the pool.
        taskID = 1;
        this.poolName = poolName;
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
     * Sends the request and reads the reply (see {@link #askListener()}). Any failure to reach the
     * listener or read its reply leaves the task failed.
     */
    @Override
    public void run() {
        initBeforeRun();

        try {
            askListener();

            // A cancel during the request leaves the aborted status in place.
            if (status == STATUS_IN_PROGRESS) {
                status = STATUS_DONE;
            }
        } catch (Exception e) {
            Logger.log(Level.FINE, poolName + " has FAILED: " + e.getClass().getName() + " - " + e.getMessage()); //$NON-NLS-1$
            // A cancel drops the connection, which usually makes the request throw. The status
            // then stays aborted rather than failed.
            if (status == STATUS_IN_PROGRESS) {
                status = STATUS_FAILED;
            }
        } finally {
            // This runs on every exit, so the connection is released after success, failure or
            // cancel.
            HttpUtil.cleanupHandler(httpClient);
        }

        // The listener is told after the cleanup, whatever the outcome.
        if (taskListener != null) {
            taskListener.taskComplete(this);
        }
    }

    /**
     * Builds the request, sends it with {@link #sendRequest} and keeps what the reply says.
     */
    protected abstract void askListener() throws Exception;

    /**
     * Sends the request to the URL, with the listener's network gateway login when that is
     * enabled, and returns the trimmed reply.
     */
    protected String sendRequest(String url, String request, boolean trustAllCerts) throws IOException {
        // Each call replaces httpClient, so cancel reaches only the connection of the latest
        // request.
        httpClient = new HttpClient(url, request);
        httpClient.setTrustAllCerts(trustAllCerts);
        // Without the gateway, no user name or password is set on the client.
        if (remoteListener.networkGatewayEnabled) {
            httpClient.setUsername(remoteListener.networkGatewayUsername);
            httpClient.setPassword(remoteListener.networkGatewayPassword);
        }
        httpClient.connect();
        // Trimmed, so subclasses can test the first character of the reply.
        return httpClient.readReplyString().trim();
    }

    /**
     * Marks the task aborted and drops its connection to the remote listener.
     */
    public void cancel() {
        // The status is set before the connection is dropped. When the request then fails, run
        // finds a status other than in-progress and leaves it aborted.
        setStatus(STATUS_ABORTED);
        HttpUtil.cleanupHandler(httpClient);
    }
}
