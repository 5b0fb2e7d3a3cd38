package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.commands.ReplicateJobsCommand;
import com.sollavik.focus.common.notification.NotificationRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * The web server's hub: it keeps the server's start time, the shared executor and Netty timer,
 * the Task and enabled flag of each listening port, the notification registry, the client
 * replicator and the job replication in progress.
 */
public class Clock {

	/**
	 * Created on first getInstance, under the class lock.
	 */
	private static Clock instance = null;

	private final long startTime;
	private final ExecutorService executor;
	private final Timer timer;
	private final Map<Integer, Task> tasks = new ConcurrentHashMap<Integer, Task>();
	private final Map<Integer, Boolean> portEnabled = new ConcurrentHashMap<Integer, Boolean>();
	private NotificationRegistry notificationRegistry = null;
	private volatile ReplicateJobsCommand replicateJobsCommand = null;

	private Clock() {
		startTime = System.currentTimeMillis();
		// Threads are created as needed, and idle ones are reused.
		executor = Executors.newCachedThreadPool();
		timer = new HashedWheelTimer();
	}

	public static synchronized Clock getInstance() {
		if (instance == null) {
			instance = new Clock();
		}
		return instance;
	}

	/**
	 * The time this server started, in milliseconds since the epoch.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Milliseconds since this server started.
	 */
	public long getUptime() {
		// Based on the wall clock, so changing the system time shifts the uptime.
		return System.currentTimeMillis() - startTime;
	}

	public long getUpTime() { return getUptime(); }

	/**
	 * The executor for the server's background work (replication, cluster resynch, peer alerts).
	 */
	public ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * The Netty timer that drives the read and write timeouts of the server's channels.
	 */
	public Timer getTimer() {
		return timer;
	}

	/**
	 * The Task serving the given port, or null.
	 */
	public Task getTask(int port) {
		return tasks.get(port);
	}

	/**
	 * Records the Task serving the given port; the port counts as enabled from then on.
	 */
	public void setTask(int port, Task task) {
		tasks.put(port, task);
		// Also re-enables a port that was disabled before.
		portEnabled.put(port, Boolean.TRUE);
	}

	/**
	 * A port accepts requests unless it has been disabled.
	 */
	public boolean isPortEnabled(int port) {
		Boolean enabled = portEnabled.get(port);
		// Ports never seen count as enabled.
		return enabled == null || enabled.booleanValue();
	}

	public void setPortEnabled(int port, boolean enabled) {
		portEnabled.put(port, enabled);
	}

	/**
	 * Drops the notification clients connected through the given port, telling each that the
	 * server is going away.
	 */
	public void disconnectClients(int port) {
		getNotificationRegistry().clearClientsForPort(port);
	}

	/**
	 * The notification registry; its delivery thread is started when it is first asked for.
	 */
	public synchronized NotificationRegistry getNotificationRegistry() {
		if (notificationRegistry == null) {
			notificationRegistry = new NotificationRegistry();
			// Started once, under the lock, when the registry is created.
			notificationRegistry.start();
		}
		return notificationRegistry;
	}

	public NotificationRegistry getRegistry() { return getNotificationRegistry(); }

	/**
	 * True while the notification registry is running, so registered clients can be reached.
	 */
	public synchronized boolean isCommunicationUp() {
		// False before the first getNotificationRegistry, since this method does not create the
		// registry.
		return notificationRegistry != null && notificationRegistry.isAlive();
	}

	public ClientReplicator getReplicator() {
		return ClientReplicator.getInstance();
	}

	/**
	 * Whether job replication to the peer is enabled in the settings.
	 */
	public boolean isReplicationEnabled() {
		return FocusRequestHandler.isReplicationEnabled();
	}

	/**
	 * The ReplicateJobsCommand most recently started, or null.
	 */
	public ReplicateJobsCommand getReplicateJobsCommand() {
		return replicateJobsCommand;
	}

	/**
	 * Records the ReplicateJobsCommand about to run, so a newer replication can abort it.
	 */
	public void submit(ReplicateJobsCommand command) {
		// Only records the command and replaces any earlier one; it does not run it.
		replicateJobsCommand = command;
	}
}
