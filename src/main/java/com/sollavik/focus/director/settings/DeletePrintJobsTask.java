/*
 * Runs as an asynchronous task that deletes queued print jobs by ID through the Director and
 * reports percent complete to the listener after each ID. IDs missing from the Director's job map,
 * or whose jobs are not deletable, are skipped without changing the result. The final status is 3
 * when every attempted delete succeeded and 4 when any failed or an Exception was thrown. An
 * InProgressDialog listener that reports an interrupt sets status 6 and returns at once without
 * calling taskComplete.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.director.rmi.Director;

import java.util.Map;

/**
 * Implement a task to delete queued print jobs.
 * 
 */
public class DeletePrintJobsTask extends AsynchronousTask {

    private String [] jobIds;
    
    /**
     * Constructor.
     * 
     * @param taskListener the listener that is told of the task's progress
     * @param jobIds the IDs of the jobs to delete
     */
    public DeletePrintJobsTask(TaskListener taskListener, String [] jobIds) {
        super(taskListener);
        this.jobIds = jobIds;
        taskID = 1;
        poolName = "DeletePrintJobsTask";
        maxActiveCount = 1;
        timeout = 0;
        retryNumber = 0;
        maxRetries = 1;
        status = 0;
        statusMessage = "";
        setName(poolName);
    }
    
    /* 
     * Deletes the queued print jobs whose IDs were given, reporting progress to the task listener.
     * 
     * @see com.sollavik.focus.common.task.AsynchronousTask#run()
     */
    public void run() {
        initBeforeRun();
        
        Logger.log(Level.FINER, "Starting delete print job task.");
        try {
            boolean success = true;
            Map<Integer, DocumentInfo> jobs = Director.getInstance().getJobs();
            for (int i = 0; i < jobIds.length; i++) {
                // Integer.parseInt throws NumberFormatException on a non-numeric ID, which ends
                // the loop and sets status 4 in the Exception handler.
                DocumentInfo d = jobs.get(Integer.parseInt(jobIds[i]));
                if (d != null  &&  d.isDeletable()) {
                	Logger.log(Level.FINER, "RemovePrintJobTask will delete jobID: " + d.jobId);
                    // The &= keeps success false once any delete returns false, while the
                    // remaining jobs are still attempted.
                    success &= Director.getInstance().deleteJob(d.jobId);
                }
                double temp = (double)i;
                // Percent is computed from the index before this item is counted, so with 4 IDs it
                // reports 0, 25, 50 and 75, and 100 is only set after the loop.
                percentComplete = temp / jobIds.length * 100;
                
                if (taskListener != null) {
                    taskListener.taskUpdate(this);
                    // stop when the user cancelled the progress dialog
                    if (taskListener instanceof InProgressDialog  &&  ((InProgressDialog)taskListener).isWasInterrupted()) {
                        status = 6;
                        return;
                    }
                }
            }
            
            percentComplete = 100;
            if (taskListener != null)
                taskListener.taskUpdate(this);
            status = success ? 3 : 4;
            
        }
        catch (Exception ex) {
            Logger.log(Level.FINER, "Caught exception: " + ex.getMessage(), ex);
            status = 4;
        }
        catch (Throwable t) {
        	// A Throwable that is not an Exception shuts the application down instead of setting a
        	// status.
        	AppEnvironment.shutdown(false);
        }
       
        if (retryNumber >= maxRetries  ||  isFinalStatus(status)) {
            taskListener.taskComplete(this);
        }
    }
}
