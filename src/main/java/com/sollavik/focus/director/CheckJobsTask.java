package com.sollavik.focus.director;

import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.commands.CheckJobsCommand;
import com.sollavik.focus.common.commands.CommandResponse;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.TaskListener;

import java.util.Map;

/**
 * Sends one checkJobs request to the Check Jobs service of a remote listener and records whether a
 * valid answer ("return_code=0?num_jobs=N") came back. The settings dialog uses it to test the
 * Check Jobs port of a remote listener.
 */
public class CheckJobsTask extends RemoteListenerRequestTask {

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
        super(listener, remoteListener, "CheckJobsTask"); //$NON-NLS-1$
    }

    /**
     * Sends the checkJobs request to the Check Jobs URL and reads the plain reply.
     */
    @Override
    protected void askListener() throws Exception {
        Logger.log(Level.FINER, "Starting check jobs task."); //$NON-NLS-1$

        CheckJobsCommand command = new CheckJobsCommand();
        command.setPrinterName("*"); //$NON-NLS-1$
        String request = command.getRequestString();
        Logger.log(Level.FINER, "CheckJobs URL is: " + remoteListener.getCheckJobsUrl()); //$NON-NLS-1$

        String responseText = sendRequest(remoteListener.getCheckJobsUrl(), request, remoteListener.trustAllCerts);
        Logger.log(Level.FINEST, "CheckJobs response is: " + responseText); //$NON-NLS-1$

        Map<String, String> pairs = CommandResponse.parseResponse(responseText, "?"); //$NON-NLS-1$
        // Both return code 0 and a num_jobs field are required; a reply that cannot be parsed, a
        // non-zero code or a missing count leaves the result unchanged.
        if (pairs != null && "0".equals(pairs.get("return_code")) && pairs.containsKey("num_jobs")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            resultCode = 1;
        }
    }

    /**
     * Returns 1 if the Check Jobs service answered with return code 0, otherwise 0.
     */
    public int getResultCode() {
        return resultCode;
    }
}
