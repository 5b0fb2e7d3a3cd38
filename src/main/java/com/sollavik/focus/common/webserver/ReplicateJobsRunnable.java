package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.commands.ReplicateJobsCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.List;

/**
 * The ReplicateJobsRunnable creates and processes a ReplicateJobsCommand for a list of document infos, using the
 * peer credentials.  The list is cleared once processing is done.
 */
class ReplicateJobsRunnable implements Runnable
{
	private List<DocumentInfo> infos = null;
	final FocusRequestHandler server;

	/**
	 * The raw List is stored without a copy and is cleared in run(), so the caller's list is
	 * emptied after the run.
	 */
	public ReplicateJobsRunnable(final FocusRequestHandler server, final List infos)
	{
		this.server = server;
		this.infos = infos;
	}
	

	// Run method
	public void run()
	{
		try
		{
			// Get Peer credentials
			final String id = FocusCommand.getPeerID();
			final String password = FocusCommand.getPeerPassword();
			
			final ReplicateJobsCommand replicateJobsCommand = new ReplicateJobsCommand();
			replicateJobsCommand.setDocumentInfoList(this.infos);
			replicateJobsCommand.setCredentials(new Credentials(id, password));
			// The command is handed to Clock before process() runs on this thread; the shown code
			// does not show what Clock does with it.
			Clock.getInstance().submit(replicateJobsCommand);
			replicateJobsCommand.process();
			
			// log any exceptions
		}
		catch (final Throwable e)
		{
			// Any Throwable, including one from submit or process, is only logged, and the finally
			// block still clears the list.
			Logger.log(Level.FINE, "While processing ReplicateJobsRunnable, caught Throwable: " + e.getClass().getName() + " - " + e.getMessage());
		}
		finally
		{
			// The null check covers a null list passed to the constructor; the field is then
			// dropped so a second run gets a null list.
			if (this.infos != null)
			{
				this.infos.clear();
			}
			this.infos = null;
		}
	}
}
