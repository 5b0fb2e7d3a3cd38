package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobInfoXmlHandler;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

/**
 * <b>SUMMARY</b><br>
 * Handles a getJob packet for a remote listener, parses the XML body of the response and places the attribute data in
 * the current Document Info instance for the job.
 * 
 * <p>
 * <b>DETAILS</b><br>
 * Opens a connection to a remote listener, sends a getJob packet requesting information about the job with the given
 * ID, and parses the XML body of the response for attributes of that job.
 * This class is similar to {@link GetJobCommand}, to which it is related, except this class is a {@link AsynchronousTask
 * AsynchronousTask}.
 */
public class GetJobTask extends AsynchronousTask {

    private String listenerURL;

    private boolean trustAllSSLCerts;

    private String username;

    private String password;

    private int jobId;

    private HttpClient httpClient = null;

    private JobInfoXmlHandler xmlHandler;

    private DocumentInfo documentInfo = null;

    /**
     * This counter is shared by every instance and incremented without synchronization, so tasks
     * created at the same time on different threads can receive the same ID.
     */
    private static int taskCounter = 1;

    /**
     * Creates an instance of this task.
     * 
     * @param listener the listener that should be notified of important task events
     * @param listenerURL the URL of the listener that should be queried for information about the specified job
     * @param trustAllSSLCerts whether all SSL certificates are trusted
     * @param password the password sent with the request
     * @param username the user name sent with the request
     * @param jobID the ID of the job on the remote listener for which information will be retrieved
     */
    public GetJobTask(TaskListener listener, String listenerURL, boolean trustAllSSLCerts, String password, String username, int jobID) {
        super(listener);

        // The ID comes from the counter, unlike GetJobDataTask, which reuses the job ID.
        taskID = taskCounter++;
        poolName = "GetJobTask"; //$NON-NLS-1$
        maxActiveCount = 10;
        timeout = 60000;
        retryNumber = 0;
        maxRetries = 0;
        status = 0;
        statusMessage = ""; //$NON-NLS-1$
        setName(poolName + taskID);

        this.listenerURL = listenerURL;
        this.trustAllSSLCerts = trustAllSSLCerts;
        this.password = password;
        this.username = username;
        this.jobId = jobID;

    }

    /**
     * Sends a getJob request to the remote listener and processes the response by extracting the provided information
     * on the job from the XML body. The information is available from {@link #getDocumentInfo()}.
     */
    @Override
    public void run() {
        initBeforeRun();

        Logger.log(Level.FINER, "Starting get job task."); // $NON-NLS-1$

        // Send the http GetJob request to listener
        try {

            Logger.log(Level.FINER, "ListenerURL is: " + listenerURL); //$NON-NLS-1$
            String jobRequest = getJobRequest();
            Logger.log(Level.FINER, "GetJob Request string is: " + jobRequest); //$NON-NLS-1$

            httpClient = new HttpClient(listenerURL, jobRequest);

            httpClient.setTrustAllCerts(trustAllSSLCerts);
            httpClient.connect();
            // Read the reply (typically an xml structure)
            String responseText = httpClient.readReplyString();

            // Discard any data that precedes an embedded xml response envelope, so that only the envelope is parsed
            while (responseText.indexOf("\r\n\r\n<?xml version=\"1.0\" encoding=") > -1) { //$NON-NLS-1$
                Logger.log(Level.FINE, "GetJobTask detected questionable response data: " + responseText); //$NON-NLS-1$
                Logger.log(Level.FINER, "Trimming response data... "); //$NON-NLS-1$
                responseText = responseText.substring((responseText.indexOf("\r\n\r\n")) + 4).trim(); //$NON-NLS-1$
                Logger.log(Level.FINE, "... response data trimmed to: " + responseText); //$NON-NLS-1$
            }
            // An existing DocumentInfo is reused and filled in place.
            if (documentInfo == null) {
                documentInfo = new DocumentInfo();
            }
            xmlHandler = new JobInfoXmlHandler(documentInfo);
            TextUtil.parseXml(responseText, xmlHandler);

            if (status == 2) {
                status = 3;
            }
        } catch (Exception e) {
            Logger.log(Level.FINE, "GetJobTask has FAILED: " + e.getMessage()); //$NON-NLS-1$
            Logger.log(Level.FINER, "Exception class is: " + e.getClass().getName()); //$NON-NLS-1$
            Logger.log(Level.FINER, "Exception: " + e.toString()); //$NON-NLS-1$
            status = 4;

        } catch (Throwable t) {
            AppEnvironment.shutdown(false);

        } finally {
            HttpUtil.cleanupHandler(httpClient);
            System.gc();
        }

        if (taskListener != null && (retryNumber >= maxRetries || isFinalStatus())) {
            taskListener.taskComplete(this);
        }

    }

    /**
     * Returns the {@link DocumentInfo Document Info} that was filled from the getJob response received from the remote
     * listener. Returns null prior to the execution of this task.
     * 
     * @return the Document Info that was filled from the getJob response received from the remote listener
     */
    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    /**
     * Throws NullPointerException if the task has not run or failed before the handler was
     * created.
     */
    public String getReturnCode() {
        return xmlHandler.getReturnCode();
    }

    /**
     * Returns the error message provided in the GetJob response.
     * 
     * @return the error message provided in the GetJob response
     */
    public String getErrorText() {
        return xmlHandler.getErrorText();
    }

    /**
     * Builds the getJob request for the current job and listener.
     * 
     * @return the getJob request string
     */
    private String getJobRequest() {
        GetJobCommand job = new GetJobCommand();
        job.setCredentials(new Credentials(username, password));
        job.jobID = jobId;
        String jobRequest = job.getRequestString();
        Logger.log(Level.FINER, "Constructed GetJob request string: " + jobRequest); //$NON-NLS-1$
        return jobRequest;
    }

    /**
     * Attempts to close the connection with the remote listener, discarding current transmission.
     */
    @Override
    public void stopNicely() {
        closeConnection();
    }

    /**
     * Forces the release of network resources (the designated httpc connection) currently held by this task. This
     * should occur automatically when a task completes, but in case of failure, or the need to re-task or terminate a
     * connection prematurely, this method will ensure release.
     */
    public void closeConnection() {
        HttpUtil.cleanupHandler(httpClient);
    }

}
