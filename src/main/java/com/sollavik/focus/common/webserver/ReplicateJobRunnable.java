/*
 * Builds a replication command for one job's document info, gives it the peer ID and password,
 * processes it on the calling thread and keeps its response for getResponse. Any Throwable is
 * logged rather than rethrown. The info is dropped afterwards, so only the first run has a job to
 * replicate.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.commands.ReplicateJobCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

/**
 * The ReplicateJobRunnable creates and processes a ReplicateJobCommand for a single job, using the peer credentials,
 * and keeps the command's response.
 */
class ReplicateJobRunnable implements Runnable
{
	private DocumentInfo documentInfo = null;
	/**
	 * Stays null until process and getResponse both return without throwing.
	 */
	private String response = null;
	final FocusRequestHandler server;
	
	
	public ReplicateJobRunnable(final FocusRequestHandler server, final DocumentInfo documentInfo)
	{
		this.server = server;
		this.documentInfo = documentInfo;
	}
	
	
	// Run method
	public void run()
	{
		try
		{
			Logger.log(Level.FINER, "This is ReplicateJobRunnable for job with ID: " + this.documentInfo.jobId);
			
			// Get Peer credentials
			final String id = FocusCommand.getPeerID();
			final String password = FocusCommand.getPeerPassword();
			
			final ReplicateJobCommand replicateJobsCommand = new ReplicateJobCommand();
			replicateJobsCommand.setDocumentInfo(this.documentInfo);
			replicateJobsCommand.setCredentials(new Credentials(id, password));
			replicateJobsCommand.process();
			this.response = replicateJobsCommand.getResponse();
			
			// log any exceptions
		}
		catch (final Throwable e)
		{
			// Catching Throwable, Errors included, keeps any failure from reaching the thread
			// running this, so callers can only detect a failure by a null response.
			Logger.log(Level.FINE, "While processing ReplicateJobRunnable( " + this.documentInfo.jobId + " ), caught Throwable: " + e.getClass().getName() + " - " + e.getMessage());
		}
		finally
		{
			Logger.log(Level.FINER, "ReplicateJobRunnable( " + this.documentInfo.jobId + " ) is done.");
			// Cleared only after the last log line has read the job ID, so the info can be
			// collected while this runnable is still held for its response.
			this.documentInfo = null;
		}
	}
	
	
	public String getResponse()
	{
		return this.response;
	}
}
