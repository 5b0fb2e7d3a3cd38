package com.sollavik.focus.common.jobs;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PeerEndpoint;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.SettingsFactory;
import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.commands.NotifyPeerCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes a changed job to every enabled peer with a NotifyPeer request, on a task thread. There is
 * one task per job ID at a time.
 */
public class JobUpdateTask extends AsynchronousTask
{
	private DocumentInfo documentInfo;

	public JobUpdateTask(DocumentInfo documentInfo, TaskListener listener)
	{
		super(listener);
		this.documentInfo = documentInfo;
		// The task ID and thread name come from the job ID: job 42 gives "JobUpdate42".
		taskID = documentInfo.jobId;
		poolName = "JobUpdate";
		maxActiveCount = 1;
		// The timeout is 60000 ms, one minute. No retries are set, so a failed send is not
		// repeated by this task.
		timeout = 60000;
		retryNumber = 0;
		maxRetries = 0;
		status = 0;
		statusMessage = "";
		setName(poolName + taskID);
	}

	@Override
	public void run()
	{
		initBeforeRun();

		boolean allSent = true;
		for (PeerEndpoint peer : loadPeers())
		{
			if (peer.isEnabled())
			{
				// &= always evaluates notifyPeer, so one failure does not stop the remaining
				// peers. Disabled peers do not count, and with no enabled peer the task ends as
				// done.
				allSent &= notifyPeer(peer, documentInfo);
			}
		}

		status = allSent ? STATUS_DONE : STATUS_FAILED;
		if (taskListener != null)
		{
			taskListener.taskComplete(this);
		}
	}

	/**
	 * The peers from the server settings; none when there are no server settings to read.
	 */
	public static List<PeerEndpoint> loadPeers()
	{
		List<PeerEndpoint> peers = new ArrayList<PeerEndpoint>();
		ServerSettings settings = SettingsFactory.createSettings();
		if (settings != null)
		{
			try
			{
				settings.load();
				peers = settings.peerList;
			}
			catch (Throwable t)
			{
				// Any error reading the settings yields an empty list, so the task finishes as
				// done with nothing sent.
				Logger.log(Level.FINE, "Unable to read the peer list: " + t.getMessage());
			}
		}
		return peers;
	}

	/**
	 * Sends the job to one peer with the peer credentials; true when the peer answers with success.
	 */
	public static boolean notifyPeer(PeerEndpoint peer, DocumentInfo job)
	{
		NotifyPeerCommand command = new NotifyPeerCommand();
		command.setDocumentInfo(job);
		command.setCredentials(new Credentials(FocusCommand.getPeerID(), FocusCommand.getPeerPassword()));

		HttpClient client = null;
		try
		{
			client = new HttpClient(peer.getUrl(), command.getRequestString());
			client.setTrustAllCerts(peer.isTrustAllSSLCerts());
			client.connect();
			String reply = client.readReplyString();
			Logger.log(Level.FINER, "NotifyPeer for job " + job.jobId + " to " + peer.getUrl() + " returned: " + reply);
			// Only a reply starting with the FAPI success message counts. Any other answer is a
			// failure, though it is still logged above.
			return reply.startsWith(FocusCommand.FAPI_SUCCESS_MESSAGE);
		}
		catch (IOException e)
		{
			// Only IOException is turned into false; other exceptions reach the caller.
			Logger.log(Level.FINE, "While sending NotifyPeer for job " + job.jobId + " to " + peer.getUrl() + ", caught IOException: " + e.getMessage());
			return false;
		}
		finally
		{
			HttpUtil.cleanupResource(client);
		}
	}
}
