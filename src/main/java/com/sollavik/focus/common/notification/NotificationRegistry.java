/*
 * Keeps the registered notification clients and a queue of pending job events, and runs as a
 * daemon thread that pairs events with clients and pushes job notices to them. Clients are stored
 * twice, by client ID in clientMap and by each printer URI in clientsByPrinterId; every add and
 * remove path updates both and then wakes the housekeeper through clientMapLock. publishEvent
 * appends to the events list and wakes run() through eventLock. run() delivers an event only once
 * it is at least 5 seconds old and its client has had no message for 15 seconds; otherwise it
 * sleeps until the nearest such moment. Sends run on a shared pool as ClientTransmitTask
 * instances, and the clear methods drain or wait on that pool.
 */
package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.jobs.JobStatusFilter;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NotificationRegistry extends Thread {
	/**
	 * Synchronized list; run() and removeEvents hold its monitor while walking it by index or
	 * iterator.
	 */
	private List<TimedEndpoint> events = null;
	/**
	 * Used only as a wait/notify signal between publishEvent and run().
	 */
	private Object eventLock = null;

	Map<String, NotificationClient> clientMap = null;
	/**
	 * One client per printer URI: a later registration that lists the same URI replaces the
	 * earlier mapping.
	 */
	Map<String, NotificationClient> clientsByPrinterId = null;
	/**
	 * Wait/notify signal for the housekeeper thread, notified after changes to the client maps.
	 */
	Object clientMapLock = null;
	private Timer timeoutTimer = null;

	private ExecutorService executor = null;

	boolean stopped = false;

	/**
	 * The constructor starts the housekeeping thread but not this one, so run() only begins once a
	 * caller starts the registry.
	 */
	public NotificationRegistry() {
		super();
		events = Collections.synchronizedList(new LinkedList<TimedEndpoint>());
		clientMap = this.initClientMap();
		clientsByPrinterId = this.initClientsByPrinterId();
		// Building the pool here prestarts its core threads as soon as the registry exists.
		executor = getExecutor();
		stopped = false;
		eventLock = new Object();
		clientMapLock = new Object();
		setDaemon(true);
		setName("NotificationRegistry");
		timeoutTimer = new Timer("NotificationTimeoutTimer", true);

		// The housekeeper reads clientMap, stopped and clientMapLock as soon as it runs, which is
		// why all three are assigned above this line.
		Thread hkThread = new Thread(new ClientMapHousekeeper(this));
		hkThread.setName("NotificationClientMapMaintenance");
		hkThread.setDaemon(true);
		hkThread.start();

	}

	/**
	 * Creates the map only when the field is still null, assigns it to the field and also returns
	 * it.
	 */
	private Map<String, NotificationClient> initClientMap() {
		if (clientMap == null) {
			clientMap = Collections.synchronizedMap(new HashMap<String, NotificationClient>());
		}
		return clientMap;
	}

	private Map<String, NotificationClient> initClientsByPrinterId() {
		if (clientsByPrinterId == null) {
			clientsByPrinterId = Collections.synchronizedMap(new HashMap<String, NotificationClient>());
		}
		return clientsByPrinterId;
	}

	/**
	 * getClients - returns a copy of the list of NotificationClients
	 */
	public List<NotificationClient> getClients() {
		// Returns a snapshot, so callers can iterate it without holding the map's lock, and
		// changes to it do not reach the registry.
		return new ArrayList<NotificationClient>(clientMap.values());
	}

	/**
	 * getEvents - returns a list of events (i.e. new print jobs available)
	 */
	public List<TimedEndpoint> getEvents() {
		// Returns the live list, not a copy, so anything a caller adds or removes is seen by
		// run().
		return events;
	}

	/**
	 * Builds the pool only when none exists. Example: with 4 processors the core size is raised to
	 * 8; a socket backlog of 50 gives a maximum of 50, while a backlog of 5 is raised to 8.
	 */
	public ExecutorService getExecutor() {
		if (executor == null) {
			int threadCount = Runtime.getRuntime().availableProcessors();
			if (threadCount < 8) {
				threadCount = 8;
			}
			int maxPoolSize = ServerSettings.getServerSocketBacklog();
			if (maxPoolSize < threadCount) {
				maxPoolSize = threadCount;
			}
			// With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues work once the core
			// threads are busy, so tasks wait for those core threads rather than starting extra
			// ones.
			executor = new ThreadPoolExecutor(threadCount, maxPoolSize, 5000L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>(), new NotificationThreadFactory(this), new NotificationRejectedHandler(this));
			((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(false);
			((ThreadPoolExecutor) executor).prestartAllCoreThreads();
		}
		return executor;
	}

	/**
	 * Registers a new client or refreshes an existing one, reschedules its timeout, and then
	 * queues at most one event if pending jobs match its printers.
	 */
	public synchronized void addClient(NotificationClient client) {
		if (client == null) {
			return;
		}

		// if we don't have the NotificationClient, add it; if we have an
		// older one, cancel its TimerTask and update it from the latest one.
		NotificationClient aClient = null;
		// Holding the synchronized map's own monitor makes the get-then-put step atomic with
		// respect to the map's other callers.
		synchronized (clientMap) {
			aClient = clientMap.get(client.getClientId());
			if (aClient == null) {
				String sMsg = "Adding NotificationClient with ID: " + client.getClientId();
				Logger.log(Level.FINER, sMsg);
				clientMap.put(client.getClientId(), client);

				String[] printerIds = client.getPrinterUris();
				for (int i = 0; i < printerIds.length; i++) {
					clientsByPrinterId.put(printerIds[i], client);
				}

				timeoutTimer.schedule(client.getOrCreateTimerTask(), client.getTimeoutMillis());
				aClient = client;
			} else {
				String sMsg = "We already have a NotificationClient with ID: " + aClient.getClientId() + "; updating; lastNotificationTime: "
						+ aClient.getLastMessageTime();
				Logger.log(Level.FINER, sMsg);
				// The old URI mappings are removed before updateFrom because the new registration
				// may list different URIs; stale ones would otherwise keep pointing at this
				// client.
				aClient.cancelTimerTask();

				// remove the printerId mappings for this client
				String[] printerIds = aClient.getPrinterUris();
				for (int i = 0; i < printerIds.length; i++) {
					clientsByPrinterId.remove(printerIds[i]);
				}

				// Resetting the retry count and touching the client make the housekeeper treat it
				// as freshly active.
				aClient.resetRetryCount();
				aClient.touch();
				// The existing object is updated in place, so references to it that are already
				// held, such as in queued transmit tasks, stay current.
				aClient.updateFrom(client);
				// indexed by client Id
				clientMap.put(aClient.getClientId(), aClient);

				// map the printerId(s) to NotificationClient
				printerIds = aClient.getPrinterUris();
				for (int i = 0; i < printerIds.length; i++) {
					clientsByPrinterId.put(printerIds[i], aClient);
				}

				timeoutTimer.schedule(aClient.getOrCreateTimerTask(), aClient.getTimeoutMillis());
			}
		}

		// now, check for events for this client - if we have more than one,
		// just send one event
		int numFound = 0;
		String firstPrinterId = null;

		DocumentInfo thisJob = null;
		// Only jobs in pending status are fetched; a null or empty result publishes no event.
		List jobs = PJAFileWriterLocator.getPJAFileWriter().getJobs(new JobStatusFilter(DocumentInfo.PENDING_STATUS.shortValue()), false);
		if ((jobs != null) && (jobs.size() > 0)) {
			String[] printerIds = aClient.getPrinterUris();
			Iterator iter = jobs.iterator();
			while (iter.hasNext()) {
				DocumentInfo job = (DocumentInfo) iter.next();
				// Each job is counted at most once, on the first of the client's URIs it matches.
				// firstPrinterId and thisJob are overwritten by every later match: with jobs A on
				// p1 and B on p2 and URIs [p1, p2], numFound is 2, firstPrinterId is p2 and
				// thisJob is B.
				for (int i = 0; i < printerIds.length; i++) {
					if (job.getDestination().matchesPrinterId(printerIds[i])) {
						numFound++;
						firstPrinterId = printerIds[i];
						thisJob = job;
						break;
					}
				}
			}
		}

		// Only one event is published however many jobs matched, which fits the single num_jobs=1
		// message a client receives.
		if (numFound > 0) {
			publishEvent(new TimedEndpoint(firstPrinterId, thisJob.jobId, thisJob.fileSize));
		}

		// Wakes the housekeeper so it re-sorts with the new or refreshed client.
		synchronized (clientMapLock) {
			clientMapLock.notifyAll();
		}
	}

	/**
	 * getClient - if we have a client registered for this printer, return the
	 * NotificationClient; otherwise, return null.
	 * 
	 * @param printerId
	 */
	public NotificationClient getClient(String printerId) {
		// Looks up clientMap, which is keyed by client ID: DirectorEntry passes its director ID.
		if (printerId == null) {
			return null;
		} else {
			return clientMap.get(printerId);
		}
	}

	/**
	 * isClientAvailable - if we have a client registered for this printer, and
	 * the client's lifetime has not expired, then return true; otherwise,
	 * return false
	 * 
	 * @param printerId
	 */
	public boolean isClientAvailable(String printerId) {
		NotificationClient aClient = this.getClient(printerId);
		if (aClient == null) {
			return false;
		} else {
			// A client counts as available while its lifetime is not exceeded, even if it is
			// currently idle.
			return !aClient.isLifetimeExceeded();
		}
	}

	public boolean isActive(String printerId) { return isClientAvailable(printerId); }

	/**
	 * removeClient - This will remove *all* printerId mappings for this client.
	 * 
	 * @param clientId
	 */
	public void removeClient(String clientId) {
		// Never sends a message; the client's connector is closed directly.
		removeClientAndNotify(clientId, false);
	}

	/**
	 * removeClientAndNotify - remove the client, and notify subscriber if
	 * sendMessage is true; This will remove *all* printerId mappings for this
	 * client.
	 * 
	 * @param clientId
	 * @param sendMessage
	 */
	public void removeClientAndNotify(String clientId, boolean sendMessage) {
		Logger.log(Level.FINE, "Removing NotificationClient with ID: " + clientId);
		Logger.log(Level.FINER, "Before removing NotificationClient, notificationClientMap size is: " + clientMap.size());

		// An unknown ID removes nothing, but the size logging and the housekeeper wake-up below
		// still happen.
		NotificationClient client = clientMap.remove(clientId);
		if (client != null) {
			client.cancelTimerTask();
			// With sendMessage true the client gets a final num_jobs=0 message with keepAlive
			// false, and the connector is not closed here. Otherwise close2 is called directly,
			// and any Throwable is swallowed so the URI cleanup below still runs.
			if (sendMessage) {
				// send notification (detached):
				getExecutor().submit(new ClientTransmitTask(this, client, false, false));
			} else {
				try {
					client.getConnector().close2();
				} catch (Throwable th) {
				}
			}

			String[] printerIds = client.getPrinterUris();
			for (int i = 0; i < printerIds.length; i++) {
				clientsByPrinterId.remove(printerIds[i]);
			}
		}

		Logger.log(Level.FINER, "After removing NotificationClient, notificationClientMap size is: " + clientMap.size());

		synchronized (clientMapLock) {
			clientMapLock.notifyAll();
		}
	}

	/**
	 * removeClientsForConnector - remove all clients registered on the given
	 * connection; This will remove *all* printerId mappings for these clients.
	 * 
	 * @param connector
	 */
	public void removeClientsForConnector(NotificationConnector connector) {
		if (connector == null) {
			return;
		}

		boolean clientRemoved = false;
		// Walks a snapshot so removals from clientMap during the loop cannot disturb the
		// iteration.
		List list = new ArrayList(clientMap.values());
		ListIterator iter = list.listIterator();
		while (iter.hasNext()) {
			NotificationClient aClient = (NotificationClient) iter.next();
			// Unlike removeClientAndNotify, matching clients get no message here and their
			// connector is not closed.
			if (aClient.getConnector().isSameConnection(connector)) {
				aClient.cancelTimerTask();
				clientMap.remove(aClient.getClientId());
				String[] printerIds = aClient.getPrinterUris();
				for (int i = 0; i < printerIds.length; i++) {
					clientsByPrinterId.remove(printerIds[i]);
				}
				iter.remove();
				clientRemoved = true;
			}
		}

		// The housekeeper is woken only when at least one client was actually removed.
		if (clientRemoved) {
			synchronized (clientMapLock) {
				clientMapLock.notifyAll();
			}
		}
	}

	/**
	 * clearClients - clear all NotificationClients
	 */
	public void clearClients() {
		Logger.log(Level.FINER, "Clearing NotificationClientMap.");

		List list = new ArrayList(clientMap.values());

		// Clients are alerted in ClientExpiryComparator order.
		Collections.sort(list, new ClientExpiryComparator());

		if (list.size() > 0) {
			Logger.log(Level.FINE, "Alerting " + list.size() + " NotificationClients that this server is being shut down.");

			boolean timedOut = false;
			while ((!timedOut) && (list.size() > 0)) {
				NotificationClient client = (NotificationClient) list.remove(0);
				if (client == null) {
					timedOut = true;
				} else {
					// send notification (detached):
					client.cancelTimerTask();
					// Each client is sent a num_jobs=0 message with keepAlive false on the pool.
					getExecutor().submit(new ClientTransmitTask(this, client, false, false));
				}

				String[] printerIds = client.getPrinterUris();
				for (int i = 0; i < printerIds.length; i++) {
					clientsByPrinterId.remove(printerIds[i]);
				}

			}

			// Now, shutdown the executor:
			getExecutor().shutdown();
			boolean cleanExit = false;
			try {
				cleanExit = getExecutor().awaitTermination(15000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException iex) {
				Logger.log(Level.FINER, "While clearing NotificationClientMap, caught InterruptedException.");
			}

			if (!cleanExit) {
				getExecutor().shutdownNow();
			}

			// Nulling the field makes getExecutor build a fresh pool, so the registry can still
			// send after a clear.
			executor = null;

			// reset the instance:
			getExecutor();
			Logger.log(Level.FINE, "NotificationClients have been alerted that this server is being shut down.");
		}

		// The maps are cleared even when there were no clients; queued transmit tasks hold their
		// own client references.
		clientMap.clear();
		clientsByPrinterId.clear();

		synchronized (clientMapLock) {
			clientMapLock.notifyAll();
		}

		Logger.log(Level.FINER, "NotificationClientMap has been cleared.");
	}

	/**
	 * clearClientsForPort - clear all NotificationClients for the given port
	 */
	public void clearClientsForPort(int iPort) {
		Logger.log(Level.FINER, "Clearing NotificationClientMap for server on port " + iPort);

		List list = new ArrayList(clientMap.values());

		// discard clients for other ports
		Collections.sort(list, new ClientExpiryComparator());
		// Keeps only the clients whose connector ID equals the given port.
		ListIterator iter = list.listIterator();
		while (iter.hasNext()) {
			NotificationClient client = (NotificationClient) iter.next();
			if (client.getConnectorId() != iPort) {
				iter.remove();
			}
		}

		if (list.size() > 0) {
			Logger.log(Level.FINE, "Alerting " + list.size() + " NotificationClients that this server is being shut down.");

			// This copy survives the draining of list below and drives the final close-and-remove
			// pass.
			List clientsToProcess = new ArrayList(list);
			List taskList = new ArrayList();

			boolean timedOut = false;
			while ((!timedOut) && (list.size() > 0)) {
				NotificationClient client = (NotificationClient) list.remove(0);
				if (client == null) {
					continue;
				}

				client.cancelTimerTask();

				// send notification (detached):
				if (client.getConnector().getConnectorId() == iPort) {
					Future future = getExecutor().submit(new ClientTransmitTask(this, client, false, false));

					taskList.add(future);
				}
			}

			// wait for tasks to complete:
			ListIterator taskIter = taskList.listIterator();
			while (taskIter.hasNext()) {
				Future future = (Future) taskIter.next();
				if (future.isDone()) {
					continue;
				}

				try {
					future.get(500, TimeUnit.MILLISECONDS);
				} catch (InterruptedException iex) {
				} catch (ExecutionException eex) {
				} catch (TimeoutException tex) {
				}
			}

			Iterator removeIter = clientsToProcess.iterator();
			while (removeIter.hasNext()) {
				NotificationClient client = (NotificationClient) removeIter.next();

				// Ignoring IOException on close lets the remaining clients still be closed and
				// removed.
				try {
					client.getConnector().close2();
				} catch (IOException ioex) {
				}

				clientMap.remove(client.getClientId());

				String[] printerIds = client.getPrinterUris();
				for (int i = 0; i < printerIds.length; i++) {
					clientsByPrinterId.remove(printerIds[i]);
				}
			}

			synchronized (clientMapLock) {
				clientMapLock.notifyAll();
			}

		} else {
			Logger.log(Level.FINE, "There are no NotificationClients for this IppServer port ( " + iPort + " )");
		}
	}

	/**
	 * publishEvent - publish a notification event
	 * 
	 * @param event
	 */
	public void publishEvent(TimedEndpoint event) {
		if (event == null) {
			return;
		}

		Logger.log(Level.FINER, "A NotificationEvent is being published for job with ID: " + event.getPort() + " and printer ID: "
				+ event.getAddress());

		// An event equal to one already queued is neither added again nor used to wake run().
		if (!events.contains(event)) {
			events.add(event);

			synchronized (eventLock) {
				eventLock.notifyAll();
			}
		} else {
			Logger.log(Level.FINER, "We already know about this NotificationEvent (jobID: " + event.getPort() + ") - no need to republish it.");
		}
	}

	/**
	 * getClientCount - return the number of registered clients
	 */
	public int getClientCount() {
		return clientMap.size();
	}

	/**
	 * run - implements Runnable
	 */
	@Override
	public void run() {
		while (!stopped) {
			int checkCount = 0;
			int eventIndex = 0;
			// With nothing deferred, the thread rechecks every 5 seconds.
			long shortestTime = 5000;
			TimedEndpoint event = null;

			// Holding the list's monitor blocks other list operations during the pass;
			// removeEvents re-enters the same monitor, which Java allows.
			synchronized (events) {
				// Each pass checks at most 500 times. eventIndex advances only on a deferral,
				// because a removal shifts the next event into the current index.
				while ((!stopped) && (checkCount++ < 500) && (events.size() > eventIndex)) {
					event = events.get(eventIndex);
					if (event == null) {
						try {
							events.remove(eventIndex);
						} catch (Throwable th) {
						}

						continue;
					}

					String printerId = event.getAddress();
					NotificationClient client = clientsByPrinterId.get(printerId);
					// Without a client for the URI, this event and every other event for that URI
					// are dropped, whatever their age.
					if (client == null) {
						Logger.log(Level.FINER, "We have no client for this notification event, printerID: " + printerId + " - removing event from list.");
						events.remove(event);
						removeEvents(printerId, false);
						continue;
					} else if (canNotify(event, client)) {
						Logger.log(Level.FINER, "Notifying Client with ID: " + client.getClientId() + " of available print job.");
						events.remove(event);
						// Passing true removes only this client's other events that are older than
						// 5 seconds; younger ones stay queued for later.
						removeEventsForClient(client, true);

						client.touch();
						client.resetRetryCount();

						// send notification (detached):
						getExecutor().submit(new ClientTransmitTask(this, client, true, true));
						// Recording the send time makes canNotify hold back this client's next
						// notice for 15 seconds.
						client.recordMessageTime();
					} else {
						String message = "Deferring notification of Client with ID: " + client.getClientId() + " of available print job; event age: "
								+ event.getElapsedMillis();
						Logger.log(Level.FINER, message);

						// determine min time to wait for the next
						// client notification...
						long checkTime = timeToWait(event, client);
						if (checkTime < shortestTime) {
							shortestTime = checkTime;
						}

						eventIndex++;
						continue;
					}
				} // while

			} // synchronized to events

			synchronized (eventLock) {
				// A shortestTime of 0 means some event was already deliverable, so the loop
				// rescans at once without waiting.
				if (shortestTime > 0)
					try {
						eventLock.wait(shortestTime);
					} catch (InterruptedException ie) {
					}
			}
		}
	}

	/**
	 * A null event skips the age check, and only the 15-second gap since the last message then
	 * decides.
	 */
	private boolean canNotify(TimedEndpoint event, NotificationClient client) {
		// only notify once the event is older than 5 seconds and we haven't
		// notified this Client in the last 15 seconds
		if (event != null && !event.isExpired(5000)) {
			return false;
		}

		if ((System.currentTimeMillis() - client.getLastMessageTime()) < 15000) {
			return false;
		}

		return true;
	}

	/**
	 * Follows the same two rules as canNotify and returns how long until both hold, or 0 when both
	 * already hold.
	 */
	private long timeToWait(TimedEndpoint event, NotificationClient client) {
		if (event != null && client != null) {
			if (event.isExpired(5000)) {
				long timeSinceLastNot = System.currentTimeMillis() - client.getLastMessageTime();
				if (timeSinceLastNot < 15000) {
					return 15000 - timeSinceLastNot;
				} else {
					return 0;
				}
			} else {
				return (5000 - event.getElapsedMillis());
			}
		} else {
			// event == null (ie. empty) - wait as long as possible
			return Long.MAX_VALUE;
		}
	}

	/**
	 * With async false every event for the printer is removed; with true, only events older than 5
	 * seconds are removed.
	 */
	private void removeEvents(String printerId, boolean async) {
		synchronized (events) {
			ListIterator iter = events.listIterator();
			while (iter.hasNext()) {
				TimedEndpoint aEvent = (TimedEndpoint) iter.next();
				if (aEvent.getAddress().equals(printerId)) {
					if (!async || (aEvent.isExpired(5000))) {
						iter.remove();
					}
				}
			}
		}
	}

	private void removeEventsForClient(NotificationClient client, boolean async) {
		String[] printerIds = client.getPrinterUris();
		for (int x = 0; x < printerIds.length; x++) {
			removeEvents(printerIds[x], async);
		}
	}
}
