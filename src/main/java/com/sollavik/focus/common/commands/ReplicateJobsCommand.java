package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.crypto.CryptoUtil;
import com.sollavik.focus.common.destination.Destination.ANONYMITY_LEVEL;
import com.sollavik.focus.common.destination.Destination.PRIVACY_LEVEL;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.focus.common.util.UrlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ReplicateJobsCommand extends FocusCommand implements TaskListener {

	private static final int SUCCESS = 1;
	private static final int RETRY_POSSIBLE = 2;
	private static final int RETRY_IMPOSSIBLE = 3;

	private List<DocumentInfo> documentInfoList = null;
	private boolean needSleep = false;
	private boolean isRunning = false;
	volatile private boolean abort = false;

	@Override
	protected void processPlain() {
		Logger.log(Level.FINER, "This is ReplicateJobsCommand.process()"); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		// The plain reply always reports return_code=0 once credentials pass, whatever handleJobs
		// returns.
		if (validateCredentials()) {
			handleJobs();
			sb.append("return_code=0"); //$NON-NLS-1$
		} else {
			sb = new StringBuilder(
					AppEnvironment.getConfigObject("FAPIPermissionDenied").getText()); //$NON-NLS-1$
		}
		responseString = sb.toString();
		Logger.log(Level.FINER, "process() returning: " + responseString); //$NON-NLS-1$
	}

	@Override
	protected void processXML() {
		Logger.log(Level.FINER, "This is ReplicateJobsCommand.processXML()"); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder(64);
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n"); //$NON-NLS-1$
		if (validateCredentials()) {
			Logger.log(Level.FINER, "In ReplicateJobsCommand.processXML(), validateCredentials() is OK"); //$NON-NLS-1$
			// Any job that failed turns the whole reply into a processing error, even when the
			// other jobs succeeded.
			if (handleJobs()) {
				sb.append("<").append(commandName).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(getServerVersionAttribute()).append(" returnCode=\"0\" />"); //$NON-NLS-1$
			} else {
				this.addErrorResponseXML(commandName, "FAPIProcessingError", sb); //$NON-NLS-1$
			}
		} else {
			this.addErrorResponseXML(commandName, "FAPIPermissionDenied", sb); //$NON-NLS-1$
		}
		responseString = sb.toString();
		Logger.log(Level.FINER, "processXML() returning: " + responseString); //$NON-NLS-1$
	}

	public void setDocumentInfoList(List<DocumentInfo> list) {
		this.documentInfoList = list;
	}
	
	public boolean isRunning() {
		return isRunning;
	}

	public void abort() {
		Logger.log(Level.FINE, "ReplicateJobsCommand received abort signal."); //$NON-NLS-1$
		abort = true;
	}

	private boolean handleJobs() {
		Logger.log(Level.FINER, "This is ReplicateJobsCommand.handleJobs()."); //$NON-NLS-1$
		Logger.log(Level.FINER 
				,"ReplicateJobsCommand.handleJobs() is processing a documentInfoList of size: " //$NON-NLS-1$
				+ documentInfoList.size());
		isRunning = true;
		boolean overallSuccess = true;
        for (Iterator<DocumentInfo> iterator = documentInfoList.iterator(); iterator.hasNext();) {
            DocumentInfo info = iterator.next();
            // Abort is checked before each job, so the job in progress always finishes.
            // overallSuccess reflects only the jobs processed.
            if (abort)
            	break;
            Logger.log(Level.FINER
            		,"ReplicateJobsCommand.handleJobs() is processing a job with ID: " + info.jobId); //$NON-NLS-1$
        	needSleep = false;
    		// //////////////////////////////////////////////////
    		// Is this job REMOVED_FROM_LIST?
    		// //////////////////////////////////////////////////
        	boolean jobSuccess = true;
    		// A removal announcement is applied without looking up the local job first.
    		if (info.status == DocumentInfo.STATUS_REMOVED_FROM_LIST.shortValue()) {
    			Logger.log(Level.FINE
    					, "Handling replicate jobs request; for jobID: " //$NON-NLS-1$
    					+ info.jobId + " (status " + info.status + ") - this server needs to REMOVE this job."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    			jobSuccess = removeJob(info);
    			overallSuccess &= jobSuccess;
    		} 
    		else {
                DocumentInfo job = PJAFileWriterLocator
                    .getPJAFileWriter().getJob(new JobIdQuery(info.jobId));
                if (job == null) {
                    Logger.log(Level.FINE
                    	, "Handling replicate jobs request; for jobID: " //$NON-NLS-1$
                    	+ info.jobId + " (status " + info.status + ") - this server needs to ADD this job."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    jobSuccess = addJob(info);
        			overallSuccess &= jobSuccess;
                }
                else {
                    Logger.log(Level.FINE
                       ,"Handling replicate jobs request; for jobID: " //$NON-NLS-1$
                        + info.jobId + " (old status: " + job.status + "; new status: " + info.status + ") - this server needs to UPDATE this job."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    jobSuccess = updateJob(info);
        			overallSuccess &= jobSuccess;
                }
            }
    		// After each job that attempted a data download, run a collection and pause for the
    		// configured pacing delay to spread out the load.
    		if (needSleep) {
    			System.gc();
    			try {
    				Thread.sleep(getPacingDelay());	
    			}
    			catch (final InterruptedException ex) {}
    		}
        }
		Logger.log(Level.FINER, "ReplicateJobsCommand.handleJobs() is completing."); //$NON-NLS-1$
		
		// Not reset if an exception escapes the loop, so isRunning could then stay true.
		isRunning = false;
		return overallSuccess;
	}
	
	/**
	 * Falls back to the setting's declared default when the store cannot be read. The 250 initial
	 * value is only used as a placeholder.
	 */
	private int getPacingDelay() {
		int pacingDelay = 250;
		try {
			pacingDelay = ConfigManager.getStore().getInt(ConfigSettings.JobReplicationPacingDelay);
		}
		catch (Throwable t) {
			pacingDelay = (Integer) ConfigSettings.JobReplicationPacingDelay.defaultValue;
		}
		return pacingDelay;
	}
	

	private boolean addJob(final DocumentInfo info) {
		Logger.log(Level.FINER, "This is ReplicateJobsCommand.addJob(); jobId is: " //$NON-NLS-1$
				+ info.jobId);
		info.logAllFields(Level.FINER);
		
		// A director core skips all data-file handling and only records the job.
		if (AppEnvironment.isDirectorCore()) {
			return PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, false);
		}
		
		DocumentInfo job = PJAFileWriterLocator
			.getPJAFileWriter().getJob(new JobIdQuery(info.jobId));
		if (job != null) {
			// we already have this job
			Logger.log(Level.FINER, "We were asked to add a job with ID: " + info.jobId + " but we already know about it."); //$NON-NLS-1$ //$NON-NLS-2$ 
			// The local copy is already complete. Re-announcing it lets the other cluster learn
			// this and delete its copy.
			if (job.isCompleted()) {
				Logger.log(Level.FINER
						, "While obtaining remote job with ID: " + info.jobId + //$NON-NLS-1$
						"; the job appears to be complete already, so we will tell the other cluster to delete it."); //$NON-NLS-1$
				PJAFileWriterLocator.getPJAFileWriter().updateJob(job, false, true, true);
			}
			return true;
		}
		
		// If the job has already completed, I don't need to get the data
		if (info.isCompleted()) {
			return PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, false);
		}
		
		// If it's more or less completed, I don't need to get the data.
		if (jobDataFileDeletePending(info)) {
			return PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, false);
		}
		
		// Up to 5 attempts, 500 ms apart. The log says "NOT" on the last one (i == 4) because the
		// loop then exits and returns false.
		for (int i = 0; i < 5; i++) {
			// //////////////////////////////////////////////////////////////////
			// Get the job data from the remote peer, with retries.
			// //////////////////////////////////////////////////////////////////
			Logger.log(Level.FINER, "Attempt #" + i + " to get job data for job with ID: " + info.jobId); //$NON-NLS-1$ //$NON-NLS-2$
			int jobDataStatus = getIndividualJobData(info);
			if (jobDataStatus == SUCCESS) {
				// got the job data, so it has now been added to the system
				// and we're done.
				return true;
			}
			if (jobDataStatus == RETRY_IMPOSSIBLE) {
				// We got an error that indicates that a retry will not succeed,
				// usually the remote peer's job is gone or the server password has changed.
				Logger.log(Level.FINE
						,"Attempt to get job with ID: " + info.jobId + " failed; usually the job data file is gone due to subsequent state change(s)." ); //$NON-NLS-1$ //$NON-NLS-2$
				// When the download cannot succeed, the job's current state is fetched from the
				// peer to decide whether the job still needs replicating.
				DocumentInfo getIndividualJobInfoForGetJobInfoOrFalse = getIndividualJobInfo(info.jobId);
				if (getIndividualJobInfoForGetJobInfoOrFalse == null 
						|| getIndividualJobInfoForGetJobInfoOrFalse.status == DocumentInfo.STATUS_REMOVED_FROM_LIST.shortValue()) {
					// It's gone from the other cluster.  So we shouldn't try to
					// replicate it at this time.
					Logger.log(Level.FINE
							,"Job with ID: " + info.jobId + " is no longer on the remote server so we do not need to replicate it any more." ); //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				else if (getIndividualJobInfoForGetJobInfoOrFalse.isCompleted()) {
					// The job's status may have changed too quickly for us
					// to get hold of the data file while transitioning to a completed state.
					Logger.log(Level.FINE
						, "Job with ID: " + info.jobId + //$NON-NLS-1$
						" is known by the remote server but it has transitioned to a completed state, so the job data file isn't available for download.");  //$NON-NLS-1$ //$NON-NLS-2$
					// Adopt the peer's completed status so the local record matches, since no data
					// file will be fetched.
					info.status = getIndividualJobInfoForGetJobInfoOrFalse.status;
					return PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, true);
				}
				else if (jobDataFileDeletePending(getIndividualJobInfoForGetJobInfoOrFalse)) {
					return PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, false);
				}
				else {
					// the remote job exists and isn't done yet (its data should be available.)
					Logger.log(Level.FINE
						, "Job with ID: " + info.jobId + //$NON-NLS-1$
						" is known by the remote server and its job data file should be available (status " + //$NON-NLS-1$
						getIndividualJobInfoForGetJobInfoOrFalse.status + ").  Has the server password changed?" ); //$NON-NLS-1$
					return false;
				}
			}
			Logger.log(Level.FINER,
					"Attempt to get job with ID: " + info.jobId + " failed; a retry will" + ((i >= 4) ? " NOT" : "" )+ " be attempted."  ); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException ex) {
			}
		}
		return false;
	}

	private boolean removeJob(final DocumentInfo info) {
		Logger.log(Level.FINER, "This is removeJob(); jobID is: " + info.jobId); //$NON-NLS-1$
		if (AppEnvironment.isDirectorCore()) {
			return PJAFileWriterLocator.getPJAFileWriter().removeJob(info.jobId, true, false);
		}
		// Outside a director core the local data file is deleted before the job record is removed.
		PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(info);
		return PJAFileWriterLocator.getPJAFileWriter().removeJob(info.jobId, true, false);
	}

	private boolean updateJob(final DocumentInfo info) {
		Logger.log(Level.FINER, "This is ReplicateJobCommand.updateJob(); jobID is: " //$NON-NLS-1$
				+ info.jobId);
		if (AppEnvironment.isDirectorCore()) {
			// A completed job should keep no data file, so it is deleted before the record is
			// updated.
			if (info.isCompleted()) {
				PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(info);
			}
			return PJAFileWriterLocator.getPJAFileWriter().updateJob(info, true, true, false);
		}
		DocumentInfo job = PJAFileWriterLocator
				.getPJAFileWriter().getJob(new JobIdQuery(info.jobId));
		
		// An unknown job that is still active will need its data downloaded, so pacing is
		// requested.
		if (job == null) {
			if (!info.isCompleted()) {
				needSleep = true;
			}
		}
		else {
			// Equal status alone is not enough. The data file's presence, compression and
			// encryption must also agree before the update is skipped.
			if (job.status == info.status) {
				// We know about the job and it's in the same state
				// as announced.  So, consider whether we already have the data file.
				if (job.isCompleted() == info.isCompleted() && jobDataFileOK(job, info)) {
					// we have the same state, so we don't need to do anything.
					Logger.log(Level.FINE, "This server already knows this job (" + info.jobId + ") in this state (" + info.status + "); skipping update."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return true;
				}
                Logger.log(Level.FINE, "This server already knows this job (" + info.jobId + ") in this state (" + info.status + "); but the data file needs to be handled."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else {
				// A local completed state wins over the announced one. The job is pushed back to
				// the other cluster rather than regressed.
				if (job.isCompleted()) {
					// this server already has the job in a completed state;
					// tell the other cluster about it.
					Logger.log(Level.FINE, "While handling ReplicateJobsCommand, this server knows this job (" //$NON-NLS-1$
						+ job.jobId + ") in a Completed state (" + job.status + "); we will alert the other cluster."
						); 
					PJAFileWriterLocator.getPJAFileWriter().updateJob(job, false, false, true);
					return true;
				}
			}
		}
		
		if (info.isCompleted()) {
			PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(info);
		}
		else {
			if (info.hasDataFile()) {
				// since I have the data file, the compressionType should
				// be equivalent. Otherwise it's an issue.
				if (info.compressionType != job.compressionType) {
					boolean updated;
					try {
						// Compression type 0 means uncompressed data, so the local file is
						// decompressed to match. Type 2 recompresses it. Other differing types go
						// straight to updateJob.
						if (info.compressionType == 0) { // uncompressed
							job.decompressData();
						}
						else if (info.compressionType == 2) {
							job.compress(info.compressionType);
						}
						updated = PJAFileWriterLocator.getPJAFileWriter().updateJob(info, true, true, false);
					}
					catch (Exception e) {
						updated = false;
					}
					return updated; 
				}
			}
            else {
				for (int i = 0; i < 5; i++) {
					// //////////////////////////////////////////////////////////
					// Get the job data from the remote peer.
					// //////////////////////////////////////////////////////////
					Logger.log(Level.FINER, "Attempt #" + i + " to get job data for job with ID: " + info.jobId); //$NON-NLS-1$ //$NON-NLS-2$ 
					int jobDataStatus = getIndividualJobData(info);
					if (jobDataStatus == SUCCESS) {
						// got the job data, so it has now been added to the system
						// and we're done with addressing this update request.
						return true;
					}
					if (jobDataStatus == RETRY_IMPOSSIBLE) {
						// We were unable to download the job data file,
						// but we now know that the job is certainly either
						// gone from the remote server (complete)
						// or we've been rebuffed (typically the server password has changed)
			        	Logger.log(Level.FINE 
								,"Attempt to get job with ID: " + info.jobId + " failed; a simple retry cannot succeed (usually the job is gone or the server password has changed)." ); //$NON-NLS-1$ //$NON-NLS-2$
						DocumentInfo getIndividualJobInfoForGetJobInfoOrFalse = getIndividualJobInfo(info.jobId);
						if (getIndividualJobInfoForGetJobInfoOrFalse == null) {
							// It's gone from the other cluster.  So we shouldn't try to
							// replicate it at this time.
							Logger.log(Level.FINE,"Job with ID: " + info.jobId + " is no longer on the remote server so we do not need to replicate it any more." ); //$NON-NLS-1$ //$NON-NLS-2$
							return true;
						}
						if (getIndividualJobInfoForGetJobInfoOrFalse.isCompleted()) {
							// The job's status has changed too quickly for us
							// to get hold of the data file while transitioning to a completed state.
							Logger.log(Level.FINE,
								"Job with ID: " + info.jobId + " is known by the remote server but it has transitioned to a completed state, so the job data file isn't available for download." ); //$NON-NLS-1$ //$NON-NLS-2$
							info.status = getIndividualJobInfoForGetJobInfoOrFalse.status;
							return PJAFileWriterLocator.getPJAFileWriter().updateJob(info, true, false, true);
						}
						else if (jobDataFileDeletePending(getIndividualJobInfoForGetJobInfoOrFalse)) {
							// try the download again right away
							continue;
						}
						else {
							// the remote job exists and isn't done yet (it's data should be available.)
							Logger.log(Level.FINE, "Job with ID: " + info.jobId + //$NON-NLS-1$
							" is known by the remote server and its job data file should be available.  Has the server password changed?" ); //$NON-NLS-1$
							return false;                                    
						}
					}
					Logger.log(Level.FINER ,"Attempt to get job with ID: " + info.jobId + " failed; a retry will" + ((i >= 4) ? " NOT" : "" )+ " be attempted."  ); //$NON-NLS-1$ //$NON-NLS-2$
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException ex) {
					}
				}

			}
		}
		// Reached after the completed-job cleanup, a matching compression type, or 5 failed
		// download attempts. In each case the announced state is still recorded.
		return PJAFileWriterLocator.getPJAFileWriter().updateJob(info, true, true, false);
	}

	/**
	 * Returns true if the state of the two DocumentInfo objects is 
	 * such that they represent the same data file, or the absence
	 * of the same.
	 * @param info
	 * @param job
	 * @return true indicates that the state is OK.
	 */
	private boolean jobDataFileOK(DocumentInfo info, DocumentInfo job) {
		// Each side is checked on its own: a completed job must have no data file, and an active
		// job must have one with the same compression and encryption as the other side.
		boolean infoState;
 		if (info.isCompleted()) {
 			// a completed job should no longer have a data file
 			infoState = !info.hasDataFile();
 		}
 		else {
 			// a job that isn't complete should have a data file
 			infoState = info.hasDataFile();
 		}
 		
 		if (infoState && !info.isCompleted()) {
 			// if there's a data file, compressionType and encryptionType
 			// should match.
 			 infoState = (info.compressionType == job.compressionType)
 				&& (info.encryptionType == job.encryptionType);
 		}

		boolean jobState;
		if (job.isCompleted()) {
 			// a completed job should no longer have a data file
 			jobState = !job.hasDataFile();
 		}
 		else {
 			// a job that isn't complete should have a data file
 			jobState = job.hasDataFile();
 		}
 		
 		if (jobState && !job.isCompleted()) {
 			// if there's a data file, compressionType and encryptionType
 			// should match.
 			 jobState = (info.compressionType == job.compressionType)
 				&& (info.encryptionType == job.encryptionType);
 		}

		return infoState && jobState;
	}

	/* (non-Javadoc)
	 * @see com.sollavik.focus.common.commands.FocusCommand#getRequestString()
	 */
	@Override
	public String getRequestString() {
		setCommandID();
		StringBuilder buf = new StringBuilder(256);
		buf.append("fcsAPIfunc=" + this.commandName); //$NON-NLS-1$
		buf.append(appendParameter("clientSWVer", serverVersion)); //$NON-NLS-1$
		buf.append(appendParameter("commandID", getCommandID().toString())); //$NON-NLS-1$
		// The credentials travel as request parameters alongside the command name and ID.
		buf.append(appendParameter("userName", credentials.username)); //$NON-NLS-1$
		buf.append(appendParameter("password", credentials.password)); //$NON-NLS-1$
		return buf.toString();
	}

	public String getReplicateJobsXML() {
		// Pre-sizes the buffer at about 1 KB per job plus header room, e.g. 10 jobs give 10,496
		// chars.
		StringBuilder sb = new StringBuilder(1024 * documentInfoList.size() + 256);
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n"); //$NON-NLS-1$
		sb.append("<" + this.commandName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\r\n"); //$NON-NLS-1$
		int jobIndex = 0;
		for (DocumentInfo info : documentInfoList) {
			sb.append("<PrintJob index=\"" + jobIndex++ + "\" >"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append("\r\n"); //$NON-NLS-1$
			sb.append(info.toDisplayString());
			sb.append("</PrintJob>"); //$NON-NLS-1$
			sb.append("\r\n"); //$NON-NLS-1$
		}
		sb.append("</" + this.commandName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\r\n"); //$NON-NLS-1$
		return sb.toString();
	}

	private DocumentInfo getIndividualJobInfo(final int jobId) {
		try {
			String peerIdfromSettings = getPeerID();
			String peerPasswordfromSettings = getPeerPassword();
			String destURI = ConfigManager.getStore().getString(
					ConfigSettings.JobReplicationURI);
			
			if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
				Logger.log(Level.FINER, "address is: " + destURI);  //$NON-NLS-1$
			}
	
			boolean trustAllCerts = ConfigManager.getStore().getBoolean(
					ConfigSettings.JobReplicationTrustAllSSLCerts);
	
			GetJobTask task = new GetJobTask(this, destURI, 
					trustAllCerts, peerPasswordfromSettings, peerIdfromSettings, jobId);
			
			AsynchronousDispatcher.getInstance().submit(task);
			
	        // wait for task to complete or get aborted
			long tt0 = System.currentTimeMillis();
	        // Loops because wait can wake on another task's notification. The overall limit is the
	        // task time-out measured from submission.
	        while (  (task.isFinalStatus() == false) &&
	        		(System.currentTimeMillis() - tt0) < Math.abs(task.getTimeout())) {
	            synchronized (signalObject) {
	            	try {
	            	    if (!task.isFinalStatus()) {
	            	        signalObject.wait(task.getTimeout());
	            	    }
	            	}
	            	catch (InterruptedException ex) {}
	            }
	        }
	        if (task.isFinalStatus()) {
	            Logger.log(Level.FINER, "GetJobTask has completed; status: " + task.getStatus()); //$NON-NLS-1$
	        }
	        
	        // Status 3 is the only success value. Anything else returns null, and callers treat
	        // null as the job being gone from the peer.
	        if (task.getStatus() == 3) {
	        	Logger.log(Level.FINER, "GetJobTask succeeded!"); //$NON-NLS-1$
	        	return task.getDocumentInfo();
	        }
	        
	        Logger.log(Level.FINE, "GetJobTask failed with status code: " + task.getStatus());   //$NON-NLS-1$
	
	        // The wait timed out: status 6 is set, the task gets 500 ms, then its connection is
	        // closed.
	        if (task.isFinalStatus() == false) {
	        	task.setStatus(6);
	        	try {
	        		Thread.sleep(500);
	        	}
	        	catch (final InterruptedException ex) {}
	        	task.closeConnection();
	        }
	        return null;
		}
		catch (Throwable t) {
			Logger.log(Level.FINE, "During ReplicateJobCommand.getIndividualJobInfo(), caught Throwable: "  //$NON-NLS-1$
						+ t.getClass().getName() + " - " + t.getMessage()); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Attempts to obtain the file(s) for this print job.  An appropriate
	 * status code is returned:
	 * 1 (SUCCESS) - the file(s) was obtained and the job has been added to the system
	 * 2 (RETRY_POSSIBLE) - the job had a problem that may be resolved the next time it is attempted
	 * 3 (RETRY_IMPOSSIBLE) - the job had an error that will not be resolved by retries (typically, the server password changed or the remote job is gone)
	 * @param info
	 * @return
	 */
	private int getIndividualJobData(final DocumentInfo info) {
		Logger.log(Level.FINER,
				"This is ReplicateJobsCommand.getIndividualJobData() for jobID: " + info.jobId); //$NON-NLS-1$
		GetJobDataTask task = null;
		boolean resumeDownload = false;
		
		// //////////////////////////////////////////////////
		// Is this job already COMPLETED?
		// //////////////////////////////////////////////////
		if (info.isCompleted()) {
			Logger.log(Level.FINE, "Download of print job data file skipped because the job is COMPLETED."); //$NON-NLS-1$
			return SUCCESS;
		}
		
		// //////////////////////////////////////////////////
		// Is this job being REMOVED_FROM_LIST?
		// If so, we should have already handled that earlier.
		// //////////////////////////////////////////////////
		if (info.status == DocumentInfo.STATUS_REMOVED_FROM_LIST.shortValue()) {
			Logger.log(Level.FINE, "Download of print job data file skipped because the job is being REMOVED_FROM_LIST"); //$NON-NLS-1$
			return SUCCESS;
		}
		
		try {
			String peerIdfromSettings = getPeerID();
			String peerPasswordfromSettings = getPeerPassword();

			String printJobDirectory = ServerSettings.getPrintJobDirectory();

			String destURI = ConfigManager.getStore().getString(
					ConfigSettings.JobReplicationURI);
			
			boolean trustAllCerts = ConfigManager.getStore().getBoolean(
					ConfigSettings.JobReplicationTrustAllSSLCerts);

			Logger.log(Level.FINER, "During getIndividualJobData(), address is: " + destURI); //$NON-NLS-1$
			
			UrlParser tempUrl = new UrlParser(destURI);

			RemoteListenerSettings remotePeer = new RemoteListenerSettings();
			remotePeer.useSsl = tempUrl.getProtocol().startsWith("https"); //$NON-NLS-1$
			remotePeer.hostAddress = tempUrl.getHost();
			remotePeer.trustAllCerts = trustAllCerts;
			remotePeer.hostPort = tempUrl.getPort();
			remotePeer.password = peerPasswordfromSettings;
			
			// Set before the download starts so handleJobs pauses after this job even if the
			// download fails. Pacing applies to every attempted transfer.
			needSleep = true; 
			task = new GetJobDataTask(this, remotePeer,
					trustAllCerts, peerIdfromSettings, peerPasswordfromSettings,
					info, info.fileSize, resumeDownload);

			boolean replicationInProgress = false;
			// An identical download is already queued here. The code attaches to the live task and
			// polls it instead of starting a second transfer into the same temp file.
			if (AsynchronousDispatcher.getInstance().isRunning(task)) {
				
				String txPoolName = task.getPoolName();
				int txID = task.getTaskID();
				task = (GetJobDataTask) AsynchronousDispatcher.getInstance().getTask(txPoolName, txID);
				
				// The task finished between isRunning and getTask. Poll up to 5 times at 1 s
				// intervals for the data file it should have produced.
				if (task == null) {
					// The task was running but may have finished in the meantime;
					// give the data file some time to appear.
					for (int i = 0; i < 5; i++) {
						if (info.hasDataFile()) {
							if (PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, false)) {
								return SUCCESS;
							}
							else {
								Logger.log(Level.FINE, "ReplicateJobsCommand could not add job to PJAFileWriter, ID: " //$NON-NLS-1$
									+ info.jobId + "; a retry may be possible.");  //$NON-NLS-1$
								return RETRY_POSSIBLE;
							}
						}
						try {
							Thread.sleep(1000);
						}
						catch (Throwable t) {}
					}
					return RETRY_POSSIBLE;
				}
				// Polling instead of waiting on signalObject, because the running task may have
				// been created by another command and will notify that command's listener, not
				// this one.
				replicationInProgress = true;
			}
			else {
				// Checked only when this process has no such task, so a stalled temp file left by
				// another peer does not block a fresh download.
				if (otherPeerDoingIt(task)) {
					// wait for the other peer to finish, then add the job
					// to the system.
					Logger.log(Level.FINE, "It appears that another peer is already replicating this print job.  We will wait for that operation to complete."); //$NON-NLS-1$
					if (waitForOtherPeer(task)) {
						if (PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, false)) {
							return SUCCESS;
						}
						else {
							Logger.log(Level.FINE, "ReplicateJobsCommand could not add job to PJAFileWriter, ID: " //$NON-NLS-1$
								+ info.jobId + "; a retry may be possible.");  //$NON-NLS-1$
							return RETRY_POSSIBLE;
						}
					}
					else {
						return RETRY_POSSIBLE;
					}
				}
				AsynchronousDispatcher.getInstance().submit(task);
				replicationInProgress = false;
			}

			// wait for task to complete or get aborted
			long tt0 = System.currentTimeMillis();
			while (!task.isFinalStatus()
					&& (System.currentTimeMillis() - tt0) < Math.abs(task.getTimeout())) {
				if (replicationInProgress) {
					try {
						Thread.sleep(1000);
					}
					catch (Throwable t) {}
				}
				else {
					synchronized (signalObject) {
						try {
							if (!task.isFinalStatus()) {
								signalObject.wait(task.getTimeout());
							}
						} catch (InterruptedException ex) {
						}
					}
				}
			}
			if (task.isFinalStatus()) {
				Logger.log(Level.FINER,
					"GetJobDataTask has completed; status: " + task.getStatus()); //$NON-NLS-1$
			}

			// Status 3 is the only success value checked here. Any other status, including a task
			// still running at the time-out, is a failure.
			if (task.getStatus() != 3) {
				Logger.log(Level.FINE,
					"GetJobDataTask failed with status code: " + task.getStatus()); //$NON-NLS-1$

				// If the wait timed out, status 6 is set and the task gets 500 ms to notice before
				// its connection is closed underneath it.
				if (!task.isFinalStatus()) {
					task.setStatus(6);
					try {
						Thread.sleep(500);
					} catch (final InterruptedException ex) {
					}
					task.closeConnection();
				}
				// A task that received something other than job data (a rejected password, or a
				// job that is gone) will fail the same way again. That case is reported as
				// RETRY_IMPOSSIBLE so the caller asks the peer for the job's current state instead
				// of looping.
				if (task.receivedNonJobData) {
					return RETRY_IMPOSSIBLE;
				}
				return RETRY_POSSIBLE;
			}

			Logger.log(Level.FINER, "GetJobDataTask succeeded!"); //$NON-NLS-1$
			if (replicationInProgress) {
				Logger.log(Level.INFO, "ReplicateJobsCommand detected the completion of the download of the data for job with ID: " + info.jobId);  //$NON-NLS-1$
				if (info.hasDataFile()) {
					info.lookupDestination();
					if (PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, false)) {
						return SUCCESS;
					}
					else {
						Logger.log(Level.FINE, "ReplicateJobsCommand could not add job to PJAFileWriter, ID: " //$NON-NLS-1$
							+ info.jobId + "; a retry may be possible.");  //$NON-NLS-1$
						return RETRY_POSSIBLE;
					}
				}
				Logger.log(Level.FINE, 
						"ReplicateJobsCommand could not confirm that the job data file exists for job with ID: " + info.jobId +" - a retry may be possible.");  //$NON-NLS-1$ //$NON-NLS-2$
				return RETRY_POSSIBLE;
			}
			else {
				Logger.log(Level.INFO, "ReplicateJobsCommand successfully obtained data for a job with ID: " + info.jobId);  //$NON-NLS-1$
				if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
					Logger.log(Level.FINER, "File name is: " + info.getDataFileName()); //$NON-NLS-1$
					Logger.log(Level.FINER, "Writing to: " + printJobDirectory + File.separator + info.getDataFileName()); //$NON-NLS-1$
				}
				// The download lands in a temp file and is moved into place only when complete.
				// Any stale data file is deleted first so the move can succeed.
				File tempFile = new File(task.getTempFileName());
				if (info.hasDataFile()) {
					FileUtils.deleteFile(info.getDataFile());
				}
				if (FileUtils.moveFile(tempFile, info.getDataFile())) {
					info.lookupDestination();
					if (PJAFileWriterLocator.getPJAFileWriter().addJob(info, true, false)) {
						return SUCCESS;
					}
					else {
						Logger.log(Level.FINE, "ReplicateJobsCommand could not add job to PJAFileWriter, ID: " //$NON-NLS-1$
							+ info.jobId + "; a retry may be possible.");  //$NON-NLS-1$
						// Delete the moved file when the job cannot be registered, so a later
						// retry does not mistake it for a finished download.
						FileUtils.deleteFile(info.getDataFile());
						return RETRY_POSSIBLE;
					}
				}
				Logger.log(Level.FINE, 
					"ReplicateJobsCommand could not rename temp file for job with ID:  " + info.jobId + "; job could not be added to the system; a retry may be possible.");  //$NON-NLS-1$ //$NON-NLS-2$
				Logger.log(Level.FINE, "tempFile name: " + tempFile.getName()); //$NON-NLS-1$
				Logger.log(Level.FINE, "final file name: " + info.getDataFile().getName());   //$NON-NLS-1$
			}
		} catch (Exception e) {
			Logger.log(Level.FINE, "During ReplicateJobs, caught Exception: " + e.getClass().getName() + " - " + e.getMessage());    //$NON-NLS-1$ //$NON-NLS-2$
			return RETRY_POSSIBLE;
		}
		catch (Throwable t) {
			Logger.log(Level.FINE, "During ReplicateJobs, caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());    //$NON-NLS-1$ //$NON-NLS-2$
			return RETRY_POSSIBLE;
		}
	// Reached only when the temp file could not be moved into place.
	return RETRY_POSSIBLE;
	}
	
	
	/**
	 * Checks whether another peer appears to be replicating the same
	 * print job already, by watching the job's temp file for a few moments.
	 *  
	 * @param task
	 * @return true indicates that the other peer was detected
	 */
	private boolean otherPeerDoingIt(GetJobDataTask task) {
		
		if (task.getDocumentInfo().hasDataFile()) {
			Logger.log(Level.FINE,
				"ReplicateJobCommand for job with ID: " + task.getDocumentInfo().jobId + " has determined that the data file already exists." ); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}

		String fileName = task.getTempFileName();
		Logger.log(Level.FINER,
			"ReplicateJobCommand for job with ID: " + task.getDocumentInfo().jobId + " is checking whether another peer is already replicating this print job." ); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.log(Level.FINER,
			"Checking for temp file with name:  " + fileName);   //$NON-NLS-1$
		File tempFile = new File(fileName);
		if (tempFile.exists()) {
			Logger.log(Level.FINER,
				"The temp file exists; we will check whether it's growing.");  //$NON-NLS-1$
			long initialSize = tempFile.length();
			// Watches for about 2.5 s (5 checks, 500 ms apart). A temp file that neither grows nor
			// disappears is treated as abandoned.
			for (int i = 0; i < 5; i++) {
				if (!tempFile.exists()) {
					Logger.log(Level.FINER,
					"The temp file no longer exists.  Maybe the other peer has completely replicated the print job already."); //$NON-NLS-1$
					return true;
				}
				
				if (tempFile.length() > initialSize) {
					Logger.log(Level.FINER,
						"The temp file appears to be growing... looks like another peer really is replicating this print job already."); //$NON-NLS-1$
                    return true;
				}
				
				// Less than 1 means the temp file size equals the expected job size, i.e. the
				// download looks complete.
				if (Math.abs(tempFile.length() - task.getDocumentInfo().getFileSizeBytes()) < 1) {
					Logger.log(Level.FINER,
						"The temp file appears to be completely replicated already."); //$NON-NLS-1$
					return true;
				}
				
				Logger.log(Level.FINER,
					"The temp file hasn't changed size... yet.  Currently: " //$NON-NLS-1$
						+ tempFile.length() + " bytes.");   //$NON-NLS-1$
				try {
					Thread.sleep(500);
				}
				catch(Throwable t) {}
			}
			
			Logger.log(Level.FINER,
				"The temp file didn't change size while we watched it for a few moments.  The associated print job probably isn't being actively replicated at this time."); //$NON-NLS-1$
		} else {
			Logger.log(Level.FINER,
				"The temp file does not exist; it does not appear that another peer is replicating this print job."); //$NON-NLS-1$
		}

		return false;
	}
	
	
	/**
	 * Waits, up to the task's time-out, for another peer to finish
	 * replicating the job's data file.
	 *  
	 * @param task
	 * @return true indicates that the other peer finished replicating the file, false otherwise.
	 */
	private boolean waitForOtherPeer(GetJobDataTask task) {
		File finalFile = task.getDocumentInfo().getDataFile();
		// max retry is the time-out.
		long tt0 = System.currentTimeMillis();
		// Math.abs guards against a negative time-out. The wait ends as soon as the final data
		// file appears.
		while (System.currentTimeMillis() - tt0 < Math.abs(task.getTimeout()) && 
				 ! finalFile.exists()) {
			try {
				Thread.sleep(500);
			}
			catch(Throwable t) {}
		}

		return (finalFile.exists() == true) ? true : false;
	}


	/**
	 * Job data files for these three status codes are about to be deleted, so callers treat such
	 * jobs as done with their data and skip the download.
	 */
	private boolean jobDataFileDeletePending(DocumentInfo info) {
		short status = info.status;
		if (status == JobAttributeCodes.ATTR_CODE_6.shortValue() 
				|| status == JobAttributeCodes.ATTR_CODE_17.shortValue() 
				|| status == JobAttributeCodes.ATTR_CODE_7.shortValue()) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.sollavik.focus.common.task.TaskListener#taskComplete(com.sollavik.focus.common.task.AsynchronousTask)
	 */
	@Override
	public void taskComplete(AsynchronousTask task) {
        // Wakes every command thread waiting on signalObject. Each waiter then rechecks its own
        // task's final status.
        synchronized (signalObject) {
        	signalObject.notifyAll();
        }		
	}

	/* (non-Javadoc)
	 * @see com.sollavik.focus.common.task.TaskListener#taskUpdate(com.sollavik.focus.common.task.AsynchronousTask)
	 */
	@Override
	public void taskUpdate(AsynchronousTask task) {
	}


	public static class XMLParserHandler extends DefaultHandler {
		private String returnCode = ""; //$NON-NLS-1$
		private String errorText = ""; //$NON-NLS-1$
		private DocumentInfo documentInfo = null;
		private List<DocumentInfo> documentInfoList = null;

		private StringBuilder data = new StringBuilder(256);

		public XMLParserHandler() {
			super();
			this.returnCode = ""; //$NON-NLS-1$
			this.errorText = ""; //$NON-NLS-1$
			this.documentInfoList = new ArrayList<DocumentInfo>();
		}

		public List<DocumentInfo> getDocumentInfoList() {
			return this.documentInfoList;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
		 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String namespaceURI, String localName, String qName,
				Attributes attr) {
			// returnCode and errorText are read from PrintJob attributes, so with several jobs the
			// last job's values win.
			if (localName.equalsIgnoreCase("PrintJob")) { //$NON-NLS-1$
				this.documentInfo = new DocumentInfo();
				for (int i = 0; i < attr.getLength(); i++) {
					String localAttrName = attr.getLocalName(i);
					String qNameAttr = attr.getQName(i);
					String value = attr.getValue(i); 
					if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
						Logger.log(Level.FINER, "got attribute with local name: " + localAttrName); //$NON-NLS-1$
						Logger.log(Level.FINER, "got attribute with q name: " + qNameAttr); //$NON-NLS-1$
						Logger.log(Level.FINER, "got attribute with value: " + value); //$NON-NLS-1$
					}
					if (localAttrName.equalsIgnoreCase("returnCode")) //$NON-NLS-1$
					{
						this.returnCode = value;
					} else if (localAttrName.equalsIgnoreCase("errorText")) //$NON-NLS-1$
					{
						this.errorText = value;
					}
				}
			}
			// The text buffer is cleared at each start and end tag, so only the innermost
			// element's own text reaches endElement.
			this.data.setLength(0);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
		 * java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String name) {
			// A field that fails to parse is logged and skipped. The rest of the job still parses.
			try {
				String dataString = TextUtil.normalize(this.data.toString());
				if (localName.equalsIgnoreCase("PrintJob")) { //$NON-NLS-1$
					this.documentInfoList.add(this.documentInfo);
				} else if (localName.equalsIgnoreCase("printAlias")) { //$NON-NLS-1$
					this.documentInfo.sollavikID = dataString;
				} else if (localName.equalsIgnoreCase("PTID")) { //$NON-NLS-1$
					this.documentInfo.PTID = dataString;
				} else if (localName.equalsIgnoreCase("jobState")) { //$NON-NLS-1$
					// jobState is the job status that the replication logic compares between
					// servers.
					this.documentInfo.status = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("jobID")) { //$NON-NLS-1$
					this.documentInfo.jobId = Integer.parseInt(dataString);
				} else if (localName.equalsIgnoreCase("jobName")) { //$NON-NLS-1$
					this.documentInfo.documentName = dataString;
				} else if (localName.equalsIgnoreCase("jobSize")) { //$NON-NLS-1$
					this.documentInfo.fileSize = Double.parseDouble(dataString);
				} else if (localName.equalsIgnoreCase("jobTransmittedSize")) { //$NON-NLS-1$
					this.documentInfo.transmittedSize = Double.parseDouble(dataString);
				} else if (localName.equalsIgnoreCase("jobPgCount")) { //$NON-NLS-1$
					this.documentInfo.pages = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("jobCrypto")) { //$NON-NLS-1$
					this.documentInfo.encryptionType = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("jobOwner")) { //$NON-NLS-1$
					this.documentInfo.userEmail = dataString;
				} else if (localName.equalsIgnoreCase("jobOwnerPassword")) { //$NON-NLS-1$
					this.documentInfo.userPassword = CryptoUtil
							.decryptStringSafe(dataString);
				} else if (localName.equalsIgnoreCase("jobOwnerURL")) { //$NON-NLS-1$
					this.documentInfo.userUrl = dataString;
				} else if (localName.equalsIgnoreCase("jobRecipient")) { //$NON-NLS-1$
					this.documentInfo.deliverToID = dataString;
				} else if (localName.equalsIgnoreCase("jobRecipientPassword")) { //$NON-NLS-1$
					this.documentInfo.setDeliverToPassword(
							 Base64.decode(dataString.getBytes()));
				} else if (localName.equalsIgnoreCase("jobCopiesRequested")) { //$NON-NLS-1$
					this.documentInfo.copiesRequested = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("jobCompressionType")) { //$NON-NLS-1$
					this.documentInfo.compressionType = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("jobEncryptionType")) { //$NON-NLS-1$
					this.documentInfo.encryptionType = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("jobEncryptionPassword")) { //$NON-NLS-1$
						this.documentInfo.setEncryptionPassword(
								 Base64.decode(dataString.getBytes())); 
				} else if (localName.equalsIgnoreCase("jobPrivacy")) { //$NON-NLS-1$
					this.documentInfo.privacyPrintingMode = PRIVACY_LEVEL.fromLabelIgnoreCase(dataString);
				} else if (localName.equalsIgnoreCase("jobPrivacyRequired")) { //$NON-NLS-1$
					this.documentInfo.privacyPrintingRequired = dataString.equalsIgnoreCase("true"); //$NON-NLS-1$
				} else if (localName.equalsIgnoreCase("jobPrivacyReference")) { //$NON-NLS-1$
					this.documentInfo.privacyPrintingReference = dataString;
				} else if (localName.equalsIgnoreCase("jobAnonymityLevel")) { //$NON-NLS-1$
					// When anonymity control is off locally, the peer's level is replaced by NONE.
					this.documentInfo.anonymityLevel = ServerSettings.getEnablePrinterAnonymityControl() ? 
							ANONYMITY_LEVEL.fromLevel(Integer.parseInt(dataString)) : ANONYMITY_LEVEL.NONE;
				} else if (localName.equalsIgnoreCase("timeAtCreation")) { //$NON-NLS-1$
					this.documentInfo.timeReceived = Long.parseLong(dataString);
				} else if (localName.equalsIgnoreCase("timeAtProcessing")) { //$NON-NLS-1$
					this.documentInfo.timeProcessed = Long.parseLong(dataString);
				} else if (localName.equalsIgnoreCase("timeAtNotifying")) { //$NON-NLS-1$
					this.documentInfo.timeNotified = Long.parseLong(dataString);
				} else if (localName.equalsIgnoreCase("encodedJobInfo")) { //$NON-NLS-1$
					this.documentInfo.encodedJobInfo = dataString;
				} else if (localName.equalsIgnoreCase("pmsData")) { //$NON-NLS-1$
					this.documentInfo.pmsData = dataString;
				} else if (localName.equalsIgnoreCase("pmsClientUID")) { //$NON-NLS-1$
					this.documentInfo.pmsClientUID = dataString;
				} else if (localName.equalsIgnoreCase("pmsStatus")) { //$NON-NLS-1$
					this.documentInfo.pmsStatus = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("dataType")) { //$NON-NLS-1$
					this.documentInfo.dataType = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("printCount")) { //$NON-NLS-1$
					this.documentInfo.printCount = Short.parseShort(dataString);
				} else if (localName.equalsIgnoreCase("firstPrintTime")) { //$NON-NLS-1$
					this.documentInfo.firstPrintTime = Long.parseLong(dataString);
				} else if (localName.equalsIgnoreCase("isURI")) { //$NON-NLS-1$
					this.documentInfo.isURI = Boolean.valueOf(dataString);
				} else if (localName.startsWith("pon-ext-")) { //$NON-NLS-1$
					if (DocumentInfo.isSecretKey(localName)) {
						this.documentInfo.setExtension(localName,
								CryptoUtil.decryptStringSafe(dataString));
					} else {
						this.documentInfo.setExtension(localName, dataString);
					}
				}
			} catch (Exception ex) {
				Logger
						.log(Level.FINER,
								"caught exception: " + ex.getMessage()); //$NON-NLS-1$
			}

			this.data.setLength(0);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver one element's text in several chunks, so they are accumulated.
			if (length > 0) {
				this.data.append(ch, start, length);
			}
		}

		public String getReturnCode() {
			return this.returnCode;
		}

		public String getErrorText() {
			return this.errorText;
		}

	}

}
