package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.director.rmi.Director;

import java.util.Map;

/**
 * Task that removes one or more print jobs from the system. Jobs that cannot be removed yet
 * are rechecked periodically until every job of the set is gone.
 */
public class RemovePrintJobTask extends AsynchronousTask {

    /**
     * IDs stay strings and are parsed with Integer.parseInt for each map lookup; a non-numeric ID
     * throws NumberFormatException, which the Exception catch in run turns into status 4.
     */
    private String[] jobIds;
    private boolean checkBeforeRemove = false;

    /**
     * Instantiates RemovePrintJobTask for a single job.
     */
    public RemovePrintJobTask( TaskListener listener, String jobId, boolean checkBeforeRemove) {
        super(listener);
        this.jobIds = new String[1];
        this.jobIds[0] = jobId;
        this.checkBeforeRemove = checkBeforeRemove;
        this.taskID = 1;
        // The single-job pool and thread name includes the job ID, so tasks for different jobs get
        // distinct names, while the set constructor uses one fixed name.
        this.poolName = "RemovePrintJobTask" + jobId;
        this.maxActiveCount = 1;
        this.timeout = 0;
        this.retryNumber = 0;
        this.maxRetries = 1;
        this.status = 0;
        this.statusMessage = "";
        setName(poolName);
    }


    /**
     * Instantiates RemovePrintJobTask for a set of jobs.
     */
    public RemovePrintJobTask( TaskListener listener, String[] jobIds, boolean checkBeforeRemove ) {
        super( listener );
        // The array is stored as passed; an empty array skips every lookup and the loop ends after
        // one pass.
        this.jobIds = jobIds;
        this.checkBeforeRemove = checkBeforeRemove;
        this.taskID = 1;
        this.poolName = "RemovePrintJobsTask";
        this.maxActiveCount = 1;
        this.timeout = 0;
        this.retryNumber = 0;
        this.maxRetries = 1;
        this.status = 0;
        this.statusMessage = "";
        setName(poolName);
    }


    @Override
    public void run() {
        this.initBeforeRun();
        boolean allJobsRemoved = true;
        Logger.log( Level.FINER, "Starting remove print job task." );
        try {
            boolean checkedBeforeRemoval = false;
            if ( checkBeforeRemove ) {
                Map jobList = Director.getInstance().getPrintJobs();
                for ( int j = 0; j < jobIds.length; j++ ) {
                    DocumentInfo info = (DocumentInfo) jobList.get( Integer.parseInt( jobIds[j] ) );
                    if ( info != null && info.isMarkedForRemoval() ) {
                        //the job has been flagged for removal, so it is deleted now
                        Logger.log( Level.FINER, "RemovePrintJobTask will delete jobID: " + info.jobId ); 
                        Director.getInstance().deleteJob(info.jobId);
                    }
                    // Progress is set before the current job counts, so with 3 jobs it reads 0,
                    // 11.11 and 22.22 before being raised to 33.33 after the loop.
                    this.percentComplete = (((double) j)/jobIds.length)*33.33; 
                    if ( this.taskListener != null ) {
                        this.taskListener.taskUpdate( this );
                        
                        // Cancelling returns from run at once, so the taskComplete call at the end
                        // is skipped.
                        if (this.taskListener instanceof InProgressDialog) {
	                    	if ( ((InProgressDialog)this.taskListener).isCancelled() ) {
	                        	//this means the user cancelled the job removal dialog
	                            this.status = 6;
	                            return;
	                    	}
                        }
                    }
                }//end for loop
            }
            this.percentComplete = 33.33;
            if ( this.taskListener != null ) {
                this.taskListener.taskUpdate( this );
            }
            //delay before rechecking the status of every job
            if ( checkedBeforeRemoval == true ) {
                long delay = computeDelay( jobIds.length );
                try {
                    Thread.sleep( delay );
                } catch ( InterruptedException e ) {
                }
            }
            boolean allJobsDone = false;

            while ( allJobsDone == false ) {
                allJobsDone = true;
                // Both flags are reset each pass, so the final status reflects only the last pass.
                allJobsRemoved = true;
                Map jobList = Director.getInstance().getPrintJobs();
                int j = 0;
                int jobsRemovedCount = 0;
                for ( j = 0; j < jobIds.length; j++ ) {
                    DocumentInfo info = (DocumentInfo) jobList.get( Integer.parseInt( jobIds[j] ) );
                    if ( info == null ) {
                        //this job must have been removed at some point, so it doesn't show up on our list
                        jobsRemovedCount++;
                        continue;
                    } else if ( info.isStatusE() ) {
                        // A status E job counts as settled even when removeJob fails; it is tried
                        // again only if some other job keeps the loop running.
                        if ( !Director.getInstance().removeJob(info.jobId) ) {
                            allJobsRemoved = false;
                            Logger.log( Level.FINER, "Could not remove print job with ID: " + info.jobId + 
                                    "; current status is: " + info.status );
                        }
                        jobsRemovedCount++;
                    } else if ( info.isStatusI() ) {
                        allJobsRemoved = false;
                        Logger.log( Level.FINER, "Print job with ID: " + info.jobId + 
                                " is in a Resetable state (value: " + info.status + 
                                ") and cannot be removed from the system at this time." );
                        jobsRemovedCount++;
                    }
                }
                // Settled jobs map onto the range 33.33 to 100: with 4 jobs and 2 settled,
                // 2/4*66.67 + 33.33 = 66.665.
                this.percentComplete = (((double) jobsRemovedCount)/jobIds.length)*66.67;
                this.percentComplete += 33.33;
                if ( this.taskListener != null ) {
                    this.taskListener.taskUpdate( this );
                    
                    if (this.taskListener instanceof InProgressDialog) {
                    	if ( ((InProgressDialog)this.taskListener).isCancelled() ) {
                        	//this means the user cancelled the job removal dialog
                        	this.status = 6;
                            return;
                    	}
                    }
                }
                allJobsDone = true;
                // Jobs in any other status keep the loop going; no pass limit exists, so only a
                // status change, cancellation or an exception ends it.
                if ( jobsRemovedCount < jobIds.length ) {
                    //this means that not all jobs have been removed yet, 
                    //so we wait longer until we will recheck all the jobs in this set.
                    allJobsDone = false;
                    long delay = computeDelay( jobIds.length - jobsRemovedCount );
                    try {
                        Thread.sleep( delay );
                    } catch ( InterruptedException e ) {
                    }
                }
            } //end while loop
            this.percentComplete = (double)100;
            if ( this.taskListener != null ) {
                this.taskListener.taskUpdate( this );
            }
            // Status is 3 only if the last pass cleared no flag, otherwise 4.
            this.status = allJobsRemoved? 3 : 4;
        } catch ( Exception e ) {
            Logger.log( Level.FINER, "Caught exception: " + e.getMessage(), e );
            this.status = 4;
        } catch ( Throwable e ) {
            // For an Error or other non-Exception Throwable the application is shut down and the
            // status keeps its last value.
            AppEnvironment.shutdown(false);
        }
        // Completion is reported only when isFinalStatus accepts the status or retryNumber has
        // reached maxRetries.
        if ( this.retryNumber >= this.maxRetries || isFinalStatus(this.status) ) {
            this.taskListener.taskComplete( this );
        }
    }

    //the return number is in milliseconds.
    private long computeDelay( int range ) {
        long delay;
        // log10 of range squared times 50 equals 100 times log10(range): 10 pending jobs give 100
        // ms, 100 give 200 ms, 4 give 60 ms.
        delay = Math.round( Math.log( Math.pow( range,2 ) )/Math.log( 10 ) * 50 );
        // Small ranges fall below the floor: 1 job gives 0 and 3 jobs give 48, both raised to 50
        // ms.
        if ( delay < 50 ) {
            delay = 50;
        }
        return delay;
    }

} //end RemovePrintJobTask Class
