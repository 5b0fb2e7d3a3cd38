package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobAttributeCodes;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.util.FileUtils;
import com.sollavik.focus.common.util.UrlParser;

import java.io.File;

/**
 * Handles a replication request from a peer: adds, updates or removes a job and downloads the job
 * data file from the configured replication URI when one is needed.
 */
public class ReplicateJobCommand extends FocusCommand implements TaskListener
{
	private static final int SUCCESS = 1;
	private static final int RETRY_POSSIBLE = 2;
	private static final int RETRY_IMPOSSIBLE = 3;

	private DocumentInfo docInfo = null;

	@Override
	protected void processPlain()
	{
		Logger.log(Level.FINER, "This is ReplicateJobCommand.process()");
		
		StringBuilder resultBuf = new StringBuilder();

		if(validateCredentials())
		{
			// handleJob() runs only after the credentials pass; any failure while handling gives a
			// processing error, not a permission error.
			if(handleJob())
				resultBuf.append("return_code=0");
			else
				resultBuf.append(AppEnvironment.getConfigObject("FAPIProcessingError").toPlainString());
		}
		else
		{
			resultBuf.append(AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainString());
		}
		
		responseString = resultBuf.toString();
		Logger.log(Level.FINER, "process() returning: " + responseString);
	}
	
	@Override
	protected void processXML()
	{
		Logger.log(Level.FINER, "This is ReplicateJobCommand.processXML()");
		
		final StringBuilder retBuf = new StringBuilder(64);
		retBuf.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
		
		if(validateCredentials())
		{
			Logger.log(Level.FINER, "validateCredentials() is OK");
			if(handleJob())
			{
				retBuf.append("<");
				retBuf.append(commandName);
				retBuf.append(" ");
				retBuf.append(getServerVersionAttribute());
				retBuf.append(" returnCode=\"0\" />");
			}
			else
			{
				addErrorResponseXML(this.commandName, "FAPIProcessingError", retBuf);
			}
		}
		else
		{
			addErrorResponseXML(this.commandName, "FAPIPermissionDenied", retBuf);
		}
		
		responseString = retBuf.toString();
		Logger.log(Level.FINER, "processXML() returning: " + responseString);
	}
		
	/**
	 * Copies the caller's object so that later changes to it do not reach this command.
	 */
	public void setDocumentInfo(DocumentInfo docInfo)
	{
		// keep our own copy so that changes to the caller's object don't affect this command.
		this.docInfo = new DocumentInfo(docInfo);
	}

	/**
	 * Handles the replication request.  If the job is marked as REMOVED_FROM_LIST it is removed; otherwise, if we
	 * already have it then we perform an update, and if we don't have it then we add it.
	 * @return true if the request was processed successfully (no validation or other errors), false otherwise
	 */
	private boolean handleJob()
	{
		Logger.log(Level.FINE, "About to handle a replicate job request for jobID: " + docInfo.jobId + "; status: " + docInfo.status);
		
		// A job marked REMOVED_FROM_LIST is removed without a lookup; any other status adds or
		// updates the job depending on whether this server already has it.
		if(docInfo.status == DocumentInfo.REMOVED_FROM_LIST.shortValue())
		{
			Logger.log(Level.FINE, "Handling replicate job request for jobID: " + docInfo.jobId + " - this server needs to REMOVE this job.");

			return removeJob();
		}
		else // first make sure we know about our job
		{
			final DocumentInfo locDocInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(docInfo.jobId));

			if(locDocInfo == null)
			{
				Logger.log(Level.FINE, "Handling replicate job request for jobID: " + docInfo.jobId + " - this server needs to ADD this job.");
				return addJob();
			}
			else
			{
				Logger.log(Level.FINE, "Handling replicate job request for jobID: " + docInfo.jobId + " (old status: " + locDocInfo.status + "; new status: " + docInfo.status + ") - this server needs to UPDATE this job.");

				return updateJob();
			}
		}
	}
	
	private boolean addJob()
	{
		Logger.log(Level.FINER, "This is ReplicateJobCommand.addJob(); jobId is: " + docInfo.jobId + " - status: " + docInfo.status);
		// this is a new job that we did not previously know about.  add it to our list and transfer the job data.
		docInfo.logAllFields(Level.FINER);
		
		// A director core only keeps the job record and never downloads a data file.
		if(AppEnvironment.isDirectorCore())
		{
			return PJAFileWriterLocator.getPJAFileWriter().addJob(docInfo, true, false);
		}
		else
		{
			// A concurrent request may have added the job since handleJob() looked it up, so the
			// lookup runs again before the add.
			DocumentInfo locDocInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(docInfo.jobId)); // check again in case it was added while we were processing

			if(locDocInfo == null)
			{
				// Completed or removed jobs have no data file to fetch, so only the job record is
				// added.
				if(docInfo.isCompleted() || docInfo.status == DocumentInfo.REMOVED_FROM_LIST.shortValue())
				{
					Logger.log(Level.FINE, "During ReplicateJobCommand.addJob() for job with ID: " + docInfo.jobId + ", job status value (" + docInfo.status + ") indicates that the job data file is not expected to exist, so we do not need to download one.");

					boolean retVal = PJAFileWriterLocator.getPJAFileWriter().addJob(docInfo, true, false);
					
					if(retVal)
						Logger.log(Level.FINE, "During ReplicateJobCommand.addJob(), job with ID: " + docInfo.jobId + " has been added to the system.");
					else
						Logger.log(Level.FINE, "During ReplicateJobCommand.addJob(), job with ID: " + docInfo.jobId + " was not added to the system.");
					
					return retVal;
				}
				else
				{
					// A status that is about to delete the data file makes a download useless, so
					// only the record is added.
					if(jobDataFileDeletePending(docInfo)) // the data file is about to be deleted, so don't download it
					{
						return PJAFileWriterLocator.getPJAFileWriter().addJob(docInfo, true, false);
					}
					else if(getPrintJobDataFile())
					{
						// check whether the job data file exists at all

						if(docInfo.hasDataFile())
						{
							boolean retVal = PJAFileWriterLocator.getPJAFileWriter().addJob(docInfo, true, false);
							
							if(retVal)
								Logger.log(Level.FINE, "During ReplicateJobCommand.addJob(), after downloading job data file for job with ID: " + docInfo.jobId + ", the job as been added to the system.");
							else
								Logger.log(Level.FINE, "During ReplicateJobCommand.addJob(), after downloading job data file for job with ID: " + docInfo.jobId + ", the job was not added to the system.");

							return retVal;
						}
						else
						{
							// if the data file does not exist, the job may have transitioned to another state that no longer has a data file.  Just log it.
							Logger.log(Level.FINE, "During ReplicateJobCommand.addJob(), the job data file was not downloaded for job with ID: " + docInfo.jobId + "; the job may have transitioned to a state where the job data file no longer exists.");

							// A missing file after a successful getPrintJobDataFile() means the
							// job has moved on; this counts as success but the job is not added
							// here.
							return true;
						}
					}
					else
					{
						// errors were already logged...
						return false;
					}
				}
			}
			else
			{
				Logger.log(Level.FINER, "We were asked to add a job with ID: " + docInfo.jobId + " but we already know about it.");
				// Without a PJA file for the remote record, the local job is rewritten from it.
				if(!docInfo.hasPjaFile())
					PJAFileWriterLocator.getPJAFileWriter().updateJob(docInfo, true, true, false);

				// if our copy of the job is already completed, tell the other cluster about it.
				if(locDocInfo.isCompleted())
				{
					Logger.log(Level.FINE, "While obtaining remote job with ID: " + docInfo.jobId + ", the job appears to be complete already, so we will tell the other cluster to delete it.");
					// Our copy is already complete, so our state is sent back to the other cluster
					// rather than taking in the remote one.
					PJAFileWriterLocator.getPJAFileWriter().updateJob(locDocInfo, false, true, true);
				}
				else if(!locDocInfo.hasDataFile() && !jobDataFileDeletePending(docInfo))
				{
					// then make sure we download it
					return getPrintJobDataFile();
				}
				
				return true;
			}
		}
	}

	private boolean removeJob()
	{
		Logger.log(Level.FINER, "This is " + "removeJob(); jobID is: " + docInfo.jobId);

		if(AppEnvironment.isDirectorCore())
		{
			return PJAFileWriterLocator.getPJAFileWriter().removeJob(docInfo.jobId, true, false);
		}
		else
		{
			// delete the data file first, then remove the job
			PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(docInfo);
			// The data file is removed first so the job record does not go away while its file
			// stays behind.
			return PJAFileWriterLocator.getPJAFileWriter().removeJob(docInfo.jobId, true, false);
		}
	}

	private boolean updateJob()
	{
		// handle a job update: a job we don't know is added instead, a state we already have is skipped unless the
		// data file needs handling, and otherwise the job data file is removed, kept or downloaded as the state requires.
		Logger.log(Level.FINER, "This is " + "ReplicateJobCommand.updateJob(); jobID is: " + docInfo.jobId);

		if(AppEnvironment.isDirectorCore())
		{
			// A completed status means the data file is no longer needed, so it is deleted before
			// the record is updated.
			if(docInfo.isCompleted())
				PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(docInfo);
			
			return PJAFileWriterLocator.getPJAFileWriter().updateJob(docInfo, true, true, false);
		}
		else
		{
			DocumentInfo localDocInfo = PJAFileWriterLocator.getPJAFileWriter().getJob(new JobIdQuery(docInfo.jobId));
			
			if(localDocInfo == null)
			{
				Logger.log(Level.FINE, "During ReplicateJobCommand.updateJob() for job with ID: " + docInfo.jobId + ", the job actually needs to be ADDED, not UPDATED.");
				return addJob();
			}
			else
			{
				if(localDocInfo.status == docInfo.status)
				{
					// Same status, same completion and consistent data files on both sides:
					// nothing changes, so the update is skipped.
					if(localDocInfo.isCompleted() == docInfo.isCompleted() &&
						jobDataFileOK(localDocInfo, docInfo)) // then this is the exact same state our job is in already
					{
						Logger.log(Level.FINE, "This server already knows this job (" + docInfo.jobId + ") in this state (" + docInfo.status + "); skipping update.");
						return true;
					}
					else
					{
						Logger.log(Level.FINE, "This server already knows this job (" + docInfo.jobId + ") in this state (" + docInfo.status + "); but the data file needs to be handled.");
					}
				}
				else
				{
					// if our copy is further along than the received one, tell the other cluster instead of updating.
					if(!docInfo.isFinished() && localDocInfo.isFinished())
					{
						Logger.log(Level.FINE, "While handling a ReplicateJobCommand, this server knows this job (" + localDocInfo.jobId + ") in a Finished state (" + localDocInfo.status + "); we will alert the other cluster.");

						PJAFileWriterLocator.getPJAFileWriter().updateJob(localDocInfo, false, false, true);

						return true;
					}
					else if(!docInfo.isCompleted() && localDocInfo.isCompleted())
					{
						Logger.log(Level.FINE, "While handling a ReplicateJobCommand, this server knows this job (" + localDocInfo.jobId + ") in a Completed state (" + localDocInfo.status + "); we will alert the other cluster.");

						PJAFileWriterLocator.getPJAFileWriter().updateJob(localDocInfo, false, false, true);
						
						return true;
					}
				}
				
				if(docInfo.isCompleted()) // then we need to get rid of our job data file
				{
					boolean returnVal = false;
					
					if(localDocInfo == null)
						returnVal = PJAFileWriterLocator.getPJAFileWriter().addJob(docInfo, true, false);
					else
						returnVal = PJAFileWriterLocator.getPJAFileWriter().updateJob(docInfo, true, true, false);
						
					// The data file is removed only after the completed state has been stored.
					if(returnVal)
						PJAFileWriterLocator.getPJAFileWriter().removeJobDataFile(docInfo);
					
					return returnVal;
				}
				else if(jobDataFileDeletePending(docInfo))
				{
					return PJAFileWriterLocator.getPJAFileWriter().updateJob(docInfo, true, true, false);
				}
				else // we need the data file
				{
					if(docInfo.getDataFile().exists())
					{
						// The remote compression setting differs, so the local data file is
						// converted to match before the record is updated; 0 means uncompressed
						// and 2 is passed to compress(), while other values only update the
						// record. Any failure returns false.
						if(docInfo.compressionType != localDocInfo.compressionType)
						{
							boolean returnVal = false;
							
							try
							{
								if(docInfo.compressionType == 0) // i.e. if they say the file is not compressed
									localDocInfo.decompressData(); // then we need to decompress from the compressed format
								else if(docInfo.compressionType == 2)
									localDocInfo.compress(docInfo.compressionType);
								
								returnVal = PJAFileWriterLocator.getPJAFileWriter().updateJob(docInfo, true, true, false);
							}
							catch(Exception e)
							{
								returnVal = false;
							}
							
							return returnVal;
						}
					}
					else if(!getPrintJobDataFile()) // then we really need it
					{
						return false;
					}
					
					return PJAFileWriterLocator.getPJAFileWriter().updateJob(docInfo, true, true, false);
				}
			}
		}
	}

	/**
	 * Checks that the data file state of both the local and the remote job matches their status (no data file for a
	 * completed job, a data file otherwise) and, for non-completed jobs, that compression and encryption agree.
	 */
	private boolean jobDataFileOK(DocumentInfo localDocInfo, DocumentInfo docInfo)
	{
		// Each side counts 1 for "has data file" and 2 for "completed"; a completed job must have
		// no data file and any other job must have one.
		int localFileState = 0;
		int remoteFileState = 0;
		
		boolean localDataOK = false;
		boolean remoteDataOK = false;
		
		// default state is has data file - that's good
		localFileState++;
		
		if(localDocInfo.isCompleted())
			localFileState++;

		if(localFileState == 2) // i.e. the state is completed
			localDataOK = !localDocInfo.hasDataFile(); // something is messed up if it has a data file for a completed state
		else
			localDataOK = localDocInfo.hasDataFile();

		// For jobs that still hold data, both copies must also agree on compression and
		// encryption, or the data file has to be handled again.
		if(localDataOK && !localDocInfo.isCompleted())
			localDataOK = (localDocInfo.compressionType == docInfo.compressionType &&
						   localDocInfo.encryptionType == docInfo.encryptionType);

		
		// default state is has data file - that's good
		remoteFileState++;
		
		if(docInfo.isCompleted())
			remoteFileState++;
		
		if(remoteFileState == 2) // i.e. the state is completed
			remoteDataOK = !docInfo.hasDataFile(); // something is messed up if it has a data file for a completed state
		else
			remoteDataOK = docInfo.hasDataFile();
		
		if(remoteDataOK && !docInfo.isCompleted())
			remoteDataOK = (docInfo.compressionType == localDocInfo.compressionType &&
						   docInfo.encryptionType == localDocInfo.encryptionType);

		return (localDataOK && remoteDataOK);
	}
	
	/**
	 * Returns whether the job's status indicates that its data file is about to be deleted.
	 */
	private boolean jobDataFileDeletePending(DocumentInfo info)
	{
		short stat = info.status;

		if(stat == JobAttributeCodes.DELETE_PRINT_JOB_DATA_FILE_PENDING.shortValue() ||
		   stat == JobAttributeCodes.CONSOLIDATION_DATA_FILE_DELETE_PENDING.shortValue() ||
		   stat == JobAttributeCodes.PAYMENT_DATA_FILE_DELETE_PENDING.shortValue())
		{
			return true;
		}
		
		return false;
	}
	
	private boolean getPrintJobDataFile()
	{
		// A completed or removed job has no data file on the remote side, so there is nothing to
		// download and this counts as success.
		if(docInfo.isCompleted()) // a completed job has no data file to replicate
		{
			Logger.log(Level.FINE, "Download of print job data file skipped because the job is COMPLETED.");
			return true;
		}
		else if(docInfo.status == DocumentInfo.REMOVED_FROM_LIST.shortValue())
		{
			Logger.log(Level.FINE, "Download of print job data file skipped because the job is being REMOVED_FROM_LIST");
			return true;
		}
		
		// Up to 3 attempts, 500 ms apart.
		final int retryInterval = 500;
		final int maxRetries = 3;
		
		for(int i=0;i<maxRetries;i++)
		{
			Logger.log(Level.FINE, "Attempt #" + i + " to get job data for job with ID: " + docInfo.jobId + " and status: " + docInfo.status);

			final int result = getIndividualJob();

			if(result == SUCCESS)
			{
				Logger.log(Level.FINE, "Download of print job data for jobID: " + docInfo.jobId + " SUCCEEDED.");
				return true;
			}
			
			// Only RETRY_IMPOSSIBLE, meaning the remote sent something other than job data, leads
			// to a recheck of the remote job; SUCCESS returns above and RETRY_POSSIBLE returns
			// false at once, so the loop only repeats after a recheck finds the job still open.
			if(result != RETRY_IMPOSSIBLE)
			{
				Logger.log(Level.FINER, "Attempt to get job with ID: " + docInfo.jobId + " failed; a retry will" + (i >= maxRetries - 1 ? " NOT" : "") + " be attempted.");
				return false;
			}

			Logger.log(Level.FINE, "Attempt to get job with ID: " + docInfo.jobId + " failed; usually the job data file is gone due to subsequent state change(s).");

			// ask the remote server whether it still knows the job
			DocumentInfo remoteDocInfo = getIndividualJobInfo(docInfo.jobId);
			
			// A null result covers both a job the remote no longer has and a failed lookup, and
			// either one counts as done.
			if(remoteDocInfo == null)
			{
				Logger.log(Level.FINE, "Job with ID: " + docInfo.jobId + " is no longer on the remote server so we do not need to replicate it any more.");
				return true; // OK - we got as much data as we possibly can from the remote server.
			}

			Logger.log(Level.FINE, "Recheck of job with ID: " + docInfo.jobId + " - remote server reports status: " + remoteDocInfo.status);

			// The remote job has moved to a completed state, so its data file is gone; the new
			// status is taken over and the normal update runs, which removes the local data file
			// instead of downloading one.
			if(remoteDocInfo.isCompleted())
			{
				Logger.log(Level.FINE, "Job with ID: " + docInfo.jobId + " is known by the remote server but it has transitioned to a completed state (value: " + remoteDocInfo.status + "), so the job data file isn't available for download.");

				// then we've got an update to process.  do the normal update operation.
				docInfo.status = remoteDocInfo.status;
				return updateJob();
			}

			Logger.log(Level.FINE, "Job with ID: " + docInfo.jobId + " is known by the remote server and its job data file should be available (status value: " + remoteDocInfo.status + ")." + (i < maxRetries - 1 ? "  Another retry will be attempted." : "  No more retries will be attempted."));

			if(i >= maxRetries)
				return false;
			
			try
			{
				Thread.sleep(retryInterval);
			}
			catch(InterruptedException ie)
			{
				// ok
			}
		}
		
		return false;
	}

	/**
	 * Asks the remote server for the job's current information.
	 *
	 * @param jobId
	 * @return the remote job information, or null if it could not be obtained
	 */
	private DocumentInfo getIndividualJobInfo(int jobId)
	{
		try
		{
			final String peerID = getPeerID();
			final String peerPassword = getPeerPassword();
			final String address = ConfigManager.getStore().getString(ConfigSettings.jobReplicationURI);
			final boolean trustAllCerts = ConfigManager.getStore().getBoolean(ConfigSettings.jobReplicationTrustAllSSLCerts);

			String address0 = address;
	
			if(AppEnvironment.getLogLevel().isAtLeast(Level.FINER))
				Logger.log(Level.FINER, "address is: " + address0);
	
			GetJobTask theTask = new GetJobTask(this, address0, trustAllCerts, peerPassword, peerID, jobId);
	
			AsynchronousDispatcher.getInstance().submit(theTask);
	
			long start = System.currentTimeMillis();
	
			// Waits until the task reaches a final status or its timeout elapses; taskComplete()
			// wakes the wait early, and since wait() can return spuriously or before the timeout,
			// the loop condition decides when to stop.
			while(!(theTask.isFinalStatus() || System.currentTimeMillis() - start >= Math.abs(theTask.getTimeout())))
			{
				synchronized(signalObject)
				{
					try
					{
						if (!theTask.isFinalStatus())
						{
							signalObject.wait(theTask.getTimeout());
						}
					}
					catch(InterruptedException e)
					{
						// ok
					}
				}
			}
	
			if(theTask.isFinalStatus())
				Logger.log(Level.FINER, "GetJobTask has completed; status: " + theTask.getStatus());
	
			// Status 3 is the task's success value, the same one getIndividualJob() checks.
			if(theTask.getStatus() == 3)
			{
				Logger.log(Level.FINER, "GetJobTask succeeded!");
				
				return theTask.getDocumentInfo();
			}
			else
			{
				Logger.log(Level.FINE, "GetJobTask failed with status code: " + theTask.getStatus());
	
				// Still not final means the wait timed out; the task's status is set to 6 and
				// after a 500 ms pause its connection is closed.
				if(!theTask.isFinalStatus())
				{
					// timed out; stop the task
					theTask.setStatus(6);
					
					try
					{
						Thread.sleep(500);
					}
					catch(InterruptedException ie)
					{
						// ok
					}
	
					theTask.closeConnection();
				}
			}
		}
		catch(Throwable t)
		{
			Logger.log(Level.FINE, "During ReplicateJobCommand.getIndividualJobInfo(), caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
		}

		return null;
	}
	
	/**
	 * Downloads the job data file from the remote server.
	 *
	 * @return SUCCESS, RETRY_POSSIBLE or RETRY_IMPOSSIBLE
	 */
	private int getIndividualJob()
	{
		Logger.log(Level.FINER, "This is " + "ReplicateJobCommand.getIndividualJobData(); jobID is: " + docInfo.jobId);
		
		try
		{
			final String peerID = getPeerID();
			final String peerPassword = getPeerPassword();
			final String pjaDir = ServerSettings.getPrintJobDirectory();
			final String address = ConfigManager.getStore().getString(ConfigSettings.jobReplicationURI);
			final boolean trustAllCerts = ConfigManager.getStore().getBoolean(ConfigSettings.jobReplicationTrustAllSSLCerts);
	
			Logger.log(Level.FINER, "During getIndividualJobData(), address is: " + address);
	
			UrlParser parser = new UrlParser(address);
			RemoteListenerSettings ls = new RemoteListenerSettings();
	        
			ls.useSsl = parser.getProtocol().startsWith("https");
			ls.hostAddress = parser.getHost();
			ls.trustAllCerts = trustAllCerts;
			ls.hostPort = parser.getPort();
			ls.password = peerPassword;
			
			boolean shouldWait = false;
	
			GetJobDataTask theTask = new GetJobDataTask(this, ls, trustAllCerts, peerID, peerPassword, docInfo, docInfo.fileSize, false);
			
			// Building the task does not start it; isRunning() checks for an equal task already in
			// the dispatcher, so two requests for the same job do not download it twice.
			if(AsynchronousDispatcher.getInstance().isRunning(theTask))
			{
				// the same download is already running; wait for it instead of starting another one
				String poolName = theTask.getPoolName();
				int taskID = theTask.getTaskID();
				
				theTask = (GetJobDataTask)AsynchronousDispatcher.getInstance().getTask(poolName, taskID);
				
				// The running task may finish between isRunning() and getTask(); then a data file
				// on disk counts as success, and without one the caller may retry.
				if(theTask == null)
				{
					if(docInfo.hasDataFile())
						return SUCCESS;
					else
						return RETRY_POSSIBLE;
				}
				
				shouldWait = true;
			}
			else
			{
				// Another peer may be writing the same temp file; waiting for its result keeps two
				// writers off one file.
				if(otherPeerDoingIt(theTask))
				{
					Logger.log(Level.FINE, "It appears that another peer is already replicating this print job.  We will wait for that operation to complete.");
					
					if(waitForOtherPeer(theTask))
						return SUCCESS;
					else
						return RETRY_POSSIBLE;
				}
			}
	
			if(!shouldWait)
				AsynchronousDispatcher.getInstance().submit(theTask);
	
			long start = System.currentTimeMillis();
	
			// One loop serves both cases: when joining a download that is already running, this
			// command is not that task's listener, so it polls once a second instead of waiting on
			// signalObject.
			while(!(theTask.isFinalStatus() || System.currentTimeMillis() - start >= Math.abs(theTask.getTimeout())))
			{
				if(shouldWait)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch(Throwable t)
					{
						
					}
				}
				else
				{
					synchronized(signalObject)
					{
						try
						{
							if (!theTask.isFinalStatus())
							{
								signalObject.wait(theTask.getTimeout());
							}
						}
						catch(InterruptedException e)
						{
							// ok
						}
					}
				}
			}
	
			if(theTask.isFinalStatus())
				Logger.log(Level.FINER, "GetJobDataTask has completed; status: " + theTask.getStatus());
	
			if(theTask.getStatus() != 3)
			{
				Logger.log(Level.FINE, "GetJobDataTask failed with status code: " + theTask.getStatus());
	
				if(!theTask.isFinalStatus())
				{
					// timed out; stop the task
					theTask.setStatus(6);
					
					try
					{
						Thread.sleep(500);
					}
					catch(InterruptedException ie)
					{
						
					}
	
					theTask.closeConnection();
				}
	
				// receivedNonJobData means the remote answered with something other than the job
				// data, usually because the file is gone; getPrintJobDataFile() then checks the
				// job's remote state instead of retrying the same way.
				if(theTask.receivedNonJobData)
				{
					return RETRY_IMPOSSIBLE;
				}
				else
				{
					return RETRY_POSSIBLE;
				}
			}
			else
			{
				Logger.log(Level.FINER, "GetJobDataTask succeeded!");
				
				// lookupDestination() runs after a successful download and before the data file
				// name is used below.
				docInfo.lookupDestination();
		
				if(shouldWait)
				{
					Logger.log(Level.INFO, "ReplicateJobCommand detected the completion of the download of the data for job with ID: " + docInfo.jobId);
					
					if(docInfo.hasDataFile())
					{
						Logger.log(Level.FINE, "ReplicateJobCommand has confirmed that the job data file exists for job with ID: " + docInfo.jobId);
						return SUCCESS;
					}
					else
					{
						Logger.log(Level.FINE, "ReplicateJobCommand could not confirm that the job data file exists for job with ID: " + docInfo.jobId + " - a retry may be possible.");
						return RETRY_POSSIBLE;
					}
				}
				else
				{
					Logger.log(Level.INFO, "ReplicateJobCommand successfully obtained data for a job with ID: " + docInfo.jobId);
			
					Logger.log(Level.FINER, "File name is: " + docInfo.getDataFileName());
					Logger.log(Level.FINER, "Writing to: " + pjaDir + File.separator + docInfo.getDataFileName());
		
					File tempFile = new File(theTask.getTempFileName());
		
					// An existing data file is deleted first so the move of the temp file into its
					// final name does not collide with it.
					if(docInfo.hasDataFile())
					{
						FileUtils.deleteFile(pjaDir, docInfo.getDataFileName());
					}
					
					if(FileUtils.moveFile(tempFile, docInfo.getDataFile()))
					{
						Logger.log(Level.FINER, "Rename of temp file OK!");
						return SUCCESS;
					}
					else
					{
						Logger.log(Level.FINE, "Rename of temp file failed?!");
						return RETRY_POSSIBLE;
					}
				}
			}
		}
		catch(Exception e)
		{
			Logger.log(Level.FINE, "During ReplicateJob, caught Exception: " + e.getClass().getName() + " - " + e.getMessage());

			return RETRY_POSSIBLE;
		}
		catch(Throwable t)
		{
			Logger.log(Level.FINE, "During ReplicateJob, caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());

			return RETRY_POSSIBLE;
		}
	}
	
	/**
	 * Checks whether the data file already exists or another peer appears to be downloading it (its temp file
	 * exists and is growing or already complete).
	 *
	 * @param taskZ
	 * @return true if another peer is, or was, replicating this job
	 */
	private boolean otherPeerDoingIt(GetJobDataTask taskZ)
	{
		// first check whether our data file already exists.
		if(docInfo.hasDataFile())
		{
			Logger.log(Level.FINE, "ReplicateJobCommand for job with ID: " + docInfo.jobId + " has determined that the data file already exists.");
			return true;
		}
		
		// then see if there's a temp file for the job and whether it's growing.
		String tempFileName = taskZ.getTempFileName();

		Logger.log(Level.FINER, "ReplicateJobCommand for job with ID: " + docInfo.jobId + " is checking whether another peer is already replicating this print job.");
		Logger.log(Level.FINER, "Checking for temp file with name:  " + tempFileName);
		
		final File fJ = new File(tempFileName);
		
		if(fJ.exists())
		{
			Logger.log(Level.FINER, "The temp file exists; we will check whether it's growing.");
	
			long tmpFileSize = fJ.length();
			
			// Watches the temp file about 5 times, 500 ms apart (about 2.5 s in all); it counts as
			// taken if it vanishes, grows, or already matches the expected size.
			for(int i=0;i<5;i++)
			{
				if(!fJ.exists()) // if the temp file went away, let's assume that the operation succeeded
				{
					Logger.log(Level.FINER, "The temp file no longer exists.  Maybe the other peer has completely replicated the print job already.");
					return true;
				}
				else if(fJ.length() > tmpFileSize)
				{
					Logger.log(Level.FINER, "The temp file appears to be growing... looks like another peer really is replicating this print job already.");
					return true;
				}
				else if(Math.abs(fJ.length() - docInfo.getFileSizeBytes()) < 1)
				{
					Logger.log(Level.FINER, "The temp file appears to be completely replicated already.");
					return true;
				}
				else
				{
					Logger.log(Level.FINER, "The temp file hasn't changed size... yet.  Currently: " + fJ.length() + " bytes.");
				}
				
				try
				{
					Thread.sleep(500);
				}
				catch(Throwable t)
				{
				}
			}
			
			Logger.log(Level.FINER, "The temp file didn't change size while we watched it for a few moments.  The associated print job probably isn't being actively replicated at this time.");
		}
		else
		{
			Logger.log(Level.FINER, "The temp file does not exist; it does not appear that another peer is replicating this print job.");
		}
        
		return false;
	}
	
	/**
	 * Waits until the job's final data file appears or the task's timeout expires.
	 *
	 * @param taskZ
	 * @return true if the data file exists
	 */
	private boolean waitForOtherPeer(GetJobDataTask taskZ)
	{
		File fD = taskZ.getDocumentInfo().getDataFile(); // use the task's document info for the data file location
		
		Logger.log(Level.FINE, "Another peer appears to be replicating job with ID: " + docInfo.jobId + "; we will wait for it to complete.");

		long start = System.currentTimeMillis();

		// Polls every 500 ms up to the task's timeout; Math.abs keeps a negative timeout from
		// ending the wait at once. The final check below catches a file that shows up during the
		// last sleep.
		while(System.currentTimeMillis() - start < Math.abs(taskZ.getTimeout()))
		{
			if(fD.exists())
			{
				Logger.log(Level.FINE, "While waiting for the other peer to finish replicating job with ID: " + docInfo.jobId + ", the final job file has been created.  It appears that the replication command has completed successfully.");
				return true;
			}
			
			try
			{
				Thread.sleep(500);
			}
			catch(Throwable t)
			{
			}
		}
		
		if(fD.exists())
		{
			return true;
		}
		
		Logger.log(Level.FINE, "While waiting for the other peer to finish replicating job with ID: " + docInfo.jobId + ", the timeout interval expired (" + taskZ.getTimeout() + " ms).  It appears that the replication command failed.");
		
		return false;
	}

	@Override
    public String getRequestString()
    {
		setCommandID();
		
		StringBuilder reqBuf = new StringBuilder(1024);
		
		reqBuf.append("fcsAPIfunc=" + commandName);
		reqBuf.append(appendParameter("clientSWVer", serverVersion));
		reqBuf.append(appendParameter("commandID", getCommandID().toString()));
		// A removal only sends summary fields; any other status sends the full job parameters.
		if(docInfo.status == DocumentInfo.REMOVED_FROM_LIST.shortValue())
			reqBuf.append(docInfo.toSummaryParams());
		else
			reqBuf.append(docInfo.toParamString());
		reqBuf.append(appendParameter("userName", credentials.username));
		reqBuf.append(appendParameter("password", credentials.password));
		
		return reqBuf.toString();
    }

	@Override
	public void taskComplete(AsynchronousTask taskZ)
	{
		// Wakes the waits in getIndividualJobInfo() and getIndividualJob() when a task submitted
		// with this command as listener finishes.
		synchronized (signalObject)
		{
			signalObject.notifyAll();
		}
	}

	@Override
	public void taskUpdate(AsynchronousTask taskZ)
	{
		// nothing to do
	}
}
