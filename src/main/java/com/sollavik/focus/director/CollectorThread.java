package com.sollavik.focus.director;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.commands.GetJobsCommand;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.webserver.HttpClient;
import com.sollavik.focus.common.webserver.ipp.IPPOperation;
import com.sollavik.focus.director.document.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The collector: every PollingRate seconds while AutomaticPollingEnabled is set, and whenever a
 * rescan is triggered, it fetches the jobs that remote listeners have announced and hands each
 * job that is ready to the dispatcher. A job is ready once released (status Ready), or when new
 * while automatic polling is on.
 */
public class CollectorThread extends Thread
{
	private static CollectorThread instance = null;

	private final Object lock = new Object();
	private final List<RemoteListenerSettings> announcingListeners = new ArrayList<RemoteListenerSettings>();
	private volatile boolean stopped = false;
	private long requestedScans = 0;
	private long completedScans = 0;

	protected CollectorThread()
	{
		setName("CollectorThread");
		// Daemon, so a collector that is still waiting does not keep the VM from exiting.
		setDaemon(true);
	}

	public static synchronized CollectorThread getInstance()
	{
		if (instance == null)
		{
			instance = new CollectorThread();
		}
		return instance;
	}

	/**
	 * The collector, if this VM has created one.
	 */
	static synchronized CollectorThread getRunningInstance()
	{
		return instance;
	}

	/**
	 * Rescans now and waits up to waitMillis for the scan to finish.
	 *
	 * @param waitMillis how long the caller waits for the scan
	 * @param operatorScope whether the rescan was asked for by an operator (true) or a member
	 */
	public void triggerRescan(int waitMillis, boolean operatorScope)
	{
		Logger.log(Level.FINER, "Collector rescan triggered for " + (operatorScope ? "an operator" : "a member"));
		rescan(waitMillis);
	}

	/**
	 * Rescans now and waits up to waitMillis for the scan to finish.
	 *
	 * @param waitMillis how long the caller waits for the scan
	 * @param reason what the rescan was asked for (a collector URI, release code or PTID), or null
	 */
	public void triggerRescan(int waitMillis, String reason)
	{
		Logger.log(Level.FINER, "Collector rescan triggered" + ((reason == null) ? "" : " for: " + reason));
		rescan(waitMillis);
	}

	/**
	 * Fetches the jobs of a remote listener that has announced some, on the next scan.
	 */
	public void collect(RemoteListenerSettings listener)
	{
		synchronized (lock)
		{
			if (!announcingListeners.contains(listener))
			{
				announcingListeners.add(listener);
			}
		}
		rescan(0);
	}

	private void rescan(int waitMillis)
	{
		// A negative wait counts as 0. With 0 the caller only wakes the collector and returns at
		// once.
		long deadline = System.currentTimeMillis() + Math.max(waitMillis, 0);
		synchronized (lock)
		{
			// Each call takes a new request number and returns once a scan begun after it has
			// completed, the deadline passes, or the collector stops.
			long request = ++requestedScans;
			lock.notifyAll();
			long remaining = deadline - System.currentTimeMillis();
			while (completedScans < request && remaining > 0 && !stopped)
			{
				try
				{
					lock.wait(remaining);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait early; the requested scan still happens.
					return;
				}
				remaining = deadline - System.currentTimeMillis();
			}
		}
	}

	/**
	 * Ends the loop after the scan in progress.
	 */
	void stopCollecting()
	{
		// Set before the notify, so a collector waiting below sees it on waking; a scan in
		// progress still finishes.
		stopped = true;
		synchronized (lock)
		{
			lock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		Logger.log(Level.INFO, "Collector started.");
		while (!stopped)
		{
			long request;
			synchronized (lock)
			{
				// Taken before the scan: a request arriving during the scan has a higher number,
				// is not marked complete by this scan, and makes the loop scan again at once.
				request = requestedScans;
			}
			try
			{
				scan();
			}
			catch (Throwable t)
			{
				Logger.log(Level.WARNING, "Collector scan failed: " + t.getClass().getName() + " - " + t.getMessage());
			}
			synchronized (lock)
			{
				completedScans = request;
				lock.notifyAll();
				// Waits only when no request came in during the scan. An interval of 0 waits until
				// notified, so without automatic polling only rescans wake the loop.
				if (requestedScans == request && !stopped)
				{
					try
					{
						lock.wait(getPollingInterval());
					}
					catch (InterruptedException e)
					{
						stopped = true;
					}
				}
			}
		}
		Logger.log(Level.INFO, "Collector stopped.");
	}

	/**
	 * PollingRate seconds while AutomaticPollingEnabled is set; otherwise until a rescan is
	 * triggered.
	 */
	private long getPollingInterval()
	{
		ConfigSettings settings = ConfigManager.getStore();
		if (!settings.getBoolean(ConfigSettings.automaticPollingEnabled))
		{
			return 0L;
		}
		// A PollingRate below 1 counts as 1 second. Example: 30 gives 30000 ms.
		return Math.max(1, settings.getInt(ConfigSettings.pollingRate)) * 1000L;
	}

	private void scan()
	{
		List<RemoteListenerSettings> listeners;
		synchronized (lock)
		{
			// Copied and cleared under the lock, so listeners announced during this scan are
			// collected on the next one.
			listeners = new ArrayList<RemoteListenerSettings>(announcingListeners);
			announcingListeners.clear();
		}
		for (RemoteListenerSettings listener : listeners)
		{
			collectJobs(listener);
		}

		boolean automatic = ConfigManager.getStore().getBoolean(ConfigSettings.automaticPollingEnabled);
		for (DocumentInfo job : JobManager.getInstance().getJobs(false))
		{
			if (job.status == DocumentInfo.ATTR_CODE_3.shortValue()
				|| (automatic && job.status == DocumentInfo.STATUS_RECEIVED.shortValue()))
			{
				c.getInstance().submit(job.jobId);
			}
		}
		// The printers of pending jobs are alerted by XMPP (when EnableXMPPListener is on).
		JobManager.getInstance().alertXMPPClients();
	}

	/**
	 * Asks the remote listener for its jobs (GetJobs) and adds each pending one not yet collected
	 * as a new job, whose data is fetched from the listener when it prints.
	 */
	private void collectJobs(RemoteListenerSettings listener)
	{
		try
		{
			GetJobsCommand command = new GetJobsCommand();
			command.setCredentials(new Credentials(AppEnvironment.getSerialNumber(), listener.password));
			HttpClient http = new HttpClient(listener.getBaseUrl(), command.getRequestString());
			http.setTrustAllCerts(listener.trustAllCerts);
			http.connect();
			String reply = http.readReplyString();
			if (reply == null || !reply.startsWith("return_code=0"))
			{
				Logger.log(Level.FINE, "GetJobs at " + listener.getBaseUrl() + " answered: " + reply);
				return;
			}
			for (Map<String, String> fields : parseJobs(reply))
			{
				DocumentInfo job = new DocumentInfo(fields);
				// Only jobs in one of these two statuses are taken, and a job already collected
				// from the same listener URL is skipped.
				if ((job.status != DocumentInfo.STATUS_RECEIVED.shortValue() && job.status != DocumentInfo.ATTR_CODE_3.shortValue())
					|| isCollected(listener, job.jobId))
				{
					continue;
				}
				// The remote job ID is stored before jobId is replaced by a local one; isCollected
				// matches on it together with the listener URL.
				job.setExtension("pon-ext-original-job-id", Integer.toString(job.jobId));
				job.setExtension("pon-ext-listener-url", listener.getBaseUrl());
				job.setExtension("pon-ext-listener-password", listener.password);
				job.setExtension("pon-ext-listener-trust-all-certs", Boolean.toString(listener.trustAllCerts));
				job.jobId = Integer.parseInt(IPPOperation.nextJobId() + IPPOperation.getJobIdOffset());
				job.status = DocumentInfo.STATUS_RECEIVED;
				job.timeReceived = System.currentTimeMillis() / 1000;
				JobManager.getInstance().addJob(job, true, true);
				Logger.log(Level.INFO, "Collected job " + job.getExtension("pon-ext-original-job-id") + " from "
					+ listener.getBaseUrl() + " as job " + job.jobId);
			}
		}
		catch (Exception e)
		{
			Logger.log(Level.FINE, "Unable to collect jobs from " + listener.getBaseUrl() + ": " + e.getClass().getName() + " - "
				+ e.getMessage());
		}
	}

	private boolean isCollected(RemoteListenerSettings listener, int remoteJobId)
	{
		// Includes jobs marked for removal, so a collected job is not fetched again while it is
		// still being removed.
		for (DocumentInfo job : JobManager.getInstance().getJobs(true))
		{
			if (listener.getBaseUrl().equals(job.getExtension("pon-ext-listener-url"))
				&& Integer.toString(remoteJobId).equals(job.getExtension("pon-ext-original-job-id")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits a plain GetJobs reply ("return_code=0?num_jobs=2&job_id_0=..&job_id_1=..") into the
	 * fields of each job, without their index suffix.
	 */
	private static List<Map<String, String>> parseJobs(String reply)
	{
		Map<Integer, Map<String, String>> jobs = new HashMap<Integer, Map<String, String>>();
		StringTokenizer tokens = new StringTokenizer(reply.trim(), "?&");
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			int equals = token.indexOf('=');
			// The index is the text after the last underscore before '='. Example: "job_id_0=17"
			// gives job 0, field "job_id", value "17". "return_code=0" and "num_jobs=2" are
			// skipped because their suffix is not a number.
			int underscore = (equals < 0) ? -1 : token.lastIndexOf('_', equals);
			if (underscore < 0)
			{
				continue;
			}
			try
			{
				Integer index = Integer.valueOf(token.substring(underscore + 1, equals));
				if (!jobs.containsKey(index))
				{
					jobs.put(index, new HashMap<String, String>());
				}
				jobs.get(index).put(token.substring(0, underscore), token.substring(equals + 1));
			}
			catch (NumberFormatException e)
			{
				// not an indexed job field
			}
		}
		// The order of the jobs follows the hash map, not their index.
		return new ArrayList<Map<String, String>>(jobs.values());
	}
}
