package com.sollavik.focus.director;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobInfoXmlHandler;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.commands.CommandResponse;
import com.sollavik.focus.common.commands.GetJobsCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.util.TextUtil;

import java.util.Map;

/**
 * Sends one getJobs request to a remote listener with the director's serial number and the
 * listener password, and keeps the return code and error text of the reply (XML or plain form) as
 * a {@link GetJobsResult}. The settings dialog uses it to test a remote listener's settings.
 */
public class GetJobsTask extends RemoteListenerRequestTask {

    private boolean trustAllSSLCerts;

    private String password;

    private int limit;

    private String serialNumber;

    private GetJobsResult result = null;

    /**
     * Creates an instance of this task.
     * 
     * @param listener the listener that is notified when the task completes
     * @param remoteListener the remote listener that is asked for jobs
     * @param trustAllSSLCerts whether all SSL certificates are trusted
     * @param password the password sent with the request
     * @param limit the most jobs the listener is asked to list
     * @param serialNumber the serial number sent as the user name of the request
     */
    public GetJobsTask(TaskListener listener, RemoteListenerSettings remoteListener, boolean trustAllSSLCerts, String password, int limit,
            String serialNumber) {
        super(listener, remoteListener, "GetJobsTask"); //$NON-NLS-1$

        this.trustAllSSLCerts = trustAllSSLCerts;
        this.password = password;
        this.limit = limit;
        this.serialNumber = serialNumber;
    }

    /**
     * Sends the getJobs request and reads the return code and error text from the reply.
     */
    @Override
    protected void askListener() throws Exception {
        Logger.log(Level.FINER, "Starting get jobs task."); //$NON-NLS-1$

        GetJobsCommand command = new GetJobsCommand();
        // The director's serial number is the user name of the request, and the password is sent
        // as given.
        command.setCredentials(new Credentials(serialNumber, password));
        // This is the same printer name the director's notification connections use.
        command.setPrinterName("*"); //$NON-NLS-1$
        // The limit is sent as decimal text with no range check, so zero or a negative value is
        // passed on unchanged.
        command.setLimit(Integer.toString(limit));
        String request = command.getRequestString();
        Logger.log(Level.FINER, "ListenerURL is: " + remoteListener.getBaseUrl()); //$NON-NLS-1$

        // sendRequest trims the reply, so leading whitespace cannot defeat the "<" test below.
        String responseText = sendRequest(remoteListener.getBaseUrl(), request, trustAllSSLCerts);
        Logger.log(Level.FINEST, "GetJobs response is: " + responseText); //$NON-NLS-1$

        // The reply is either an XML envelope whose root carries returnCode and errorText, or
        // the plain form "return_code=..?error_text=.." (followed by the job fields).
        if (responseText.startsWith("<")) { //$NON-NLS-1$
            // A throwaway DocumentInfo receives the parsed job fields. Only the return code and
            // the error text are kept.
            JobInfoXmlHandler xmlHandler = new JobInfoXmlHandler(new DocumentInfo());
            TextUtil.parseXml(responseText, xmlHandler);
            result = new GetJobsResult(xmlHandler.getReturnCode(), xmlHandler.getErrorText());
        } else {
            // Both ? and & are passed as separators, since the plain form puts ? after the return
            // code.
            Map<String, String> pairs = CommandResponse.parseResponse(responseText, "?&"); //$NON-NLS-1$
            // An unparsable reply leaves result null. The task still ends done, because no
            // exception is thrown.
            if (pairs != null) {
                String returnCode = pairs.get("return_code"); //$NON-NLS-1$
                String errorText = pairs.get("error_text"); //$NON-NLS-1$
                result = new GetJobsResult(returnCode == null ? "" : returnCode, errorText == null ? "" : errorText); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Returns the answer of the remote listener, or null if none was read.
     */
    public GetJobsResult getResult() {
        return result;
    }
}
