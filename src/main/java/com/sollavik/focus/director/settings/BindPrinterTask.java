package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.pts.BindPrinterTransaction;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.exceptions.PTSException;

/**
 * Implement a task that runs a bind printer transaction.
 * 
 *
 */
public class BindPrinterTask extends AsynchronousTask {

	private BindPrinterTransaction transaction = null;
	/**
	 * This counter is shared by all instances and is not synchronized. The first task gets ID 1.
	 */
	private static int nextTaskId = 0;
	
	/**
	 * Constructor
	 * 
	 * @param taskListener the listener that is told of the task's status
	 * @param transaction the transaction to be added as a task
	 */
	public BindPrinterTask(TaskListener taskListener, BindPrinterTransaction transaction) {
		super(taskListener);
		this.transaction = transaction;
		taskID = ++nextTaskId;
		poolName = "BindPrinterTask";
        maxActiveCount = 1;
        // 120000 ms, which is also passed to the transaction as its timeout.
        timeout = 2 * 60000;
        retryNumber = 0;
        maxRetries = 5;
        status = 0;
        statusMessage = "";
		
        setName(poolName + taskID);
	}
	
	/**
	 * The thread's run method provided by the <code>AsynchronousTask</code>.
	 */
    public void run () {
		// Must run before the transaction starts.
		initBeforeRun();
		
		Logger.log(Level.FINER, "Starting bind printer transaction, ID: " + taskID);
		
        try {
		    transaction.setTimeout(timeout);
		    transaction.execute();
		    
		    // this is a success
		    status = 3;
        }
        catch (PTSException pe) {
            Logger.log(Level.FINE, "BindPrinterTask has FAILED: " + pe.getMessage());
            // create a status message for this task
            status = 4;
            // A message with the "PTS ERROR: " prefix is shown without the prefix. A null message
            // gets the generic communication error text.
            if (pe.getMessage() != null && pe.getMessage().startsWith("PTS ERROR: ")) {
                statusMessage = pe.getMessage().substring("PTS ERROR: ".length());
            }
            else {
                StringBuilder message = new StringBuilder();
                message.append(AppEnvironment.getErrorMessage("PTSCommunicationErr"));
            
                if (pe.getMessage() != null && pe.getMessage().length() > 0) {
                    Logger.log(Level.FINER, pe.getMessage());
                    // The raw exception text is added to the user's message only when logging is
                    // at FINER or finer.
                    if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
                        message.append("\n\n").append(pe.getMessage());
                }
                statusMessage = message.toString();
            }
            // Setting the retry count to the maximum turns off retries, so any failure ends the
            // task.
            this.retryNumber = this.maxRetries;
        }
		catch (Throwable e) {
			Logger.log(Level.FINE, "Caught exception: " + e.getClass().getName() + ": " + e.getMessage());
            // An unexpected error leaves the status unchanged but still completes the task.
            this.retryNumber = this.maxRetries;
		}
		
		if (this.retryNumber >= this.maxRetries  || this.status == 3)
		    taskListener.taskComplete(this);
	}
}
