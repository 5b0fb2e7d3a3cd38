package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.TimeStamp;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.commands.JobsCommand;
import com.sollavik.focus.common.commands.ReplicateClientCommand;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.notification.NotificationClient;
import com.sollavik.focus.common.util.Base64;
import com.sollavik.focus.common.util.TextUtil;
import com.sollavik.serialnumber.SerialNumber;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Process-wide registry of Directors keyed by director id. Every lookup treats an offline Director
 * as retired and removes it. A background thread also sweeps the registry.
 */
public class ClientReplicator {

	private static ClientReplicator instance = null;

	Map<String, DirectorEntry> directors = null;

	private DestinationStatusListMaintenanceThread maintenanceThread = null;

	/**
	 * Protected constructor
	 */
	protected ClientReplicator() {
		// The map is wrapped so single calls are atomic. Iterating any of its views still needs a
		// lock on the map itself, which is why every loop below first copies the values under that
		// lock.
		directors = Collections.synchronizedMap(new HashMap<String, DirectorEntry>());
		maintenanceThread = new DestinationStatusListMaintenanceThread(this);
		// The sweep starts as soon as the first instance is built. It reads the directors field,
		// so that field must be assigned before the thread starts.
		maintenanceThread.start();
	}

	/**
	 * Get an instance of the Client Replicator
	 * 
	 * @return
	 */
	public static synchronized ClientReplicator getInstance() {
		// Synchronized so that concurrent first calls create only one replicator and start only
		// one maintenance thread.
		if (instance == null) {
			instance = new ClientReplicator();
		}
		return instance;
	}

	/**
	 * Get the list of known directors.
	 * 
	 * @return
	 */
	public Map<String, DirectorEntry> getDirectors() {
		// The map is copied, but the DirectorEntry objects are shared. Changes made through them
		// still reach the live registry.
		return new HashMap<String, DirectorEntry>(directors);
	}

	/**
	 * Get Director by label
	 * 
	 * @return
	 */
	public DirectorEntry getDirector(String key) {
		return directors.get(key);
	}

	/**
	 * Look through the list of Directors to locate which using the given printerUri.
	 * 
	 * @param printerUri
	 * @return
	 */
	public String findListenerId(String printerUri) {
		DirectorEntry de = null;
		Collection<DirectorEntry> temp = null;
		synchronized (directors) {
			// hasPrinter runs on this copy outside the lock, so slow checks never block
			// registrations.
			temp = new ArrayList<DirectorEntry>(directors.values());
		}

		for (DirectorEntry d : temp) {
			if (d.hasPrinter(printerUri)) {
				Logger.log(Level.FINER, "Found printer: " + printerUri
						+ " in Director: "
						+ d.directorId
						+ "; ListenerID is: "
						+ d.listenerId);
				return d.listenerId;
			}
		}
		Logger.log(Level.FINER, "Could not find printer: " + printerUri);
		// "0" is also the default listenerId of a DirectorEntry. A caller cannot tell "not found"
		// from a Director whose listener id was never set.
		return "0"; // In the event the Director couldn't be found, return an incorrect listenerID.
	}

	public String resolveName(String printerUri) { return findListenerId(printerUri); }

	/**
	 * Look through the list of Directors to locate which is supporting the given printerUri.
	 * 
	 * @param printerUri
	 * @return
	 */
	public Destination findPrinter(String printerUri) {
		// The log level is read once, so all messages in one search follow the same setting.
		boolean finerLevel = AppEnvironment.getLogLevel().isAtLeast(Level.FINER);
		boolean finestLevel = AppEnvironment.getLogLevel().isAtLeast(Level.FINEST);

		if (finerLevel) {
			Logger.log(Level.FINER, "Checking printer: " + printerUri);
		}

		Destination foundDestination = null;
		// Make a copy of the values list so we don't accidentally screw
		// ourselves up when iterating over the list of values
		Collection<DirectorEntry> temp = null;
		synchronized (directors) {
			temp = new ArrayList<DirectorEntry>(directors.values());
		}

		for (DirectorEntry d : temp) {
			if (finestLevel) {
				Logger.log(Level.FINEST, "Checking Director: " + d.directorId);
			}
			// Removing an offline Director changes the map, not the copy, so the loop carries on
			// with the next entry.
			if (d.isOnline()) {
				if (finerLevel) {
					Logger.log(Level.FINER, "Director: " + d.directorId + " is ONLINE.");
				}
				foundDestination = d.findDestination(printerUri);
				// null is returned if the Director doesn't have this printer
				if (foundDestination == null) {
					if (finestLevel) {
						Logger.log(Level.FINEST, "Director: " + d.directorId
								+ " does NOT have printer: "
								+ printerUri);
						Logger.log(Level.FINEST, "Checking for Promiscuous Mode...");
					}
					// The first online promiscuous Director in map iteration order accepts any
					// printer. HashMap order is unspecified, so which one wins is arbitrary.
					if (d.promiscuous) {
						Logger.log(Level.FINEST, "... Promiscuous Mode enabled.");
						foundDestination = Destination.createDestination(printerUri);
						break;
					}
					if (finestLevel) {
						Logger.log(Level.FINEST, "... Promiscuous Mode not enabled.  Printer: "
								+ printerUri
								+ " is not supported by Director: "
								+ d.directorId);
					}
				} else {
					if (finestLevel) {
						Logger.log(Level.FINEST, "Director: " + d.directorId
								+ " has printer: "
								+ printerUri);
					}
					break;
				}
			} else {
				if (finestLevel) {
					Logger.log(Level.FINEST, "Listener checked; communication is down with Director: "
							+ d.directorId
							+ "; retiring this Director.");
				}
				// this Director has not checked in;
				// remove it from the Global list.
				directors.remove(d.directorId);
				continue;
			}
		}

		if (foundDestination == null) {
			if (finerLevel) {
				Logger.log(Level.FINER, "This printer not found: " + printerUri);
			}
		}

		return foundDestination;
	}

	public Destination findDestination(String printerUri) { return findPrinter(printerUri); }

	/**
	 * Record that the given Director has just checked in.
	 * 
	 * @param directorId
	 */
	public void updateDirectorTime(String directorId) throws RemoteException {
		try {
			DirectorEntry en = directors.get(directorId);
			if (en == null) {
				// This throw is caught just below and replaced with an identical exception after
				// logging. An unknown id always tells the caller to reconnect and register again.
				throw new RemoteException("Communications failure detected; reconnect recommended.");
			}

			en.lastContactTime = new TimeStamp();
			// The entry was changed in place. The put only re-inserts the same object.
			directors.put(directorId, en);
		} catch (Exception e) {
			Logger.log(Level.FINER, "Got an exception updating Director: " + directorId);
			throw new RemoteException("Communications failure detected; reconnect recommended.");
		}
	}

	/**
	 * Lets the RemoteException escape even though this signature does not declare it.
	 */
	@SneakyThrows
	public void touchDirector(String directorId) { updateDirectorTime(directorId); }

	public void updateTimestamp(String directorId) throws RemoteException { updateDirectorTime(directorId); }

	/**
	 * Add this Director and its printers to the list.
	 * 
	 * @param directorId
	 * @param destinations
	 * @param timeoutMinutes
	 */
	public void registerDirector(String directorId, List<Destination> destinations, int timeoutMinutes) {

		DirectorEntry en = null;
		if (directors.get(directorId) != null) {
			// A known entry is reused, so holders of the object see the new values. Promiscuous
			// mode is reset to false on every registration, and the caller's list is stored as
			// given.
			en = directors.get(directorId);
		} else {
			en = new DirectorEntry();
		}
		en.directorId = directorId;
		en.timeoutMinutes = timeoutMinutes;
		en.lastContactTime = new TimeStamp();
		en.destinations = destinations;
		en.promiscuous = false;

		directors.put(directorId, en);

		// The count logged is the number of Directors, not the number of destinations.
		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
			Logger.log(Level.FINER, "Director: "
							+ directorId
							+ " "
							+ "reported; destinationList.size(): "
							+ directors.size());
		}
	}

	public void addDirector(String directorId, List<Destination> destinations, int timeoutMinutes) { registerDirector(directorId, destinations, timeoutMinutes); }

	public void setListenerId(String directorId, String listenerId) throws RemoteException {
		if (AppEnvironment.getLogLevel().isAtLeast(Level.FINER)) {
			Logger.log(Level.FINER, "DirectorID: " + directorId + " setting ListenerID to: " + listenerId);
		}

		if (directors.get(directorId) == null) {
			throw new RemoteException("Communications failure detected; reconnect recommended.");
		}
		DirectorEntry en = directors.get(directorId);
		en.listenerId = listenerId;
		directors.put(directorId, en);
	}

	@SneakyThrows
	public void updateListenerId(String directorId, String listenerId) { setListenerId(directorId, listenerId); }

	public void setDirectorSetting(String directorId, String listenerId) throws RemoteException { setListenerId(directorId, listenerId); }

	public boolean isCommunicationUp() {
		Logger.log(Level.FINEST, "DestinationStatusList.isCommunicationUp()...");
		Logger.log(Level.FINEST, "destinationList has this many entries: " + directors.size());

		// This is always true, so these FINER messages go to the Logger whatever level is
		// configured.
		final boolean finerLevel = true;

		DirectorEntry de = null;
		Collection<DirectorEntry> temp = null;
		synchronized (directors) {
			temp = new ArrayList<DirectorEntry>(directors.values());
		}

		for (DirectorEntry entry : temp) {

			if (finerLevel) {
				Logger.log(Level.FINER, "Checking communication with Director: " + entry.directorId);
			}
			if (entry.isOnline()) {
				if (finerLevel) {
					Logger.log(Level.FINER, "Communication with this " + "director is UP: "
							+ entry.directorId);
				}
				// This returns at the first online Director. Offline entries found before it are
				// removed; entries after it are not checked.
				return true;
			} else {
				if (finerLevel) {
					Logger.log(Level.FINER, "Listener checked; communication is down with Director: "
							+ entry.directorId
							+ "; retiring this Director.");
				}
				// this Director has not checked in
				directors.remove(entry.directorId);
			}
		}

		return false;
	}

	/**
	 * Empty the list of directors.
	 */
	public void clearDirectors() {
		directors.clear();
	}

	/**
	 * Register a new Director or refresh a known one from its reported printer list.
	 * 
	 * @param directorID
	 * @param printerURIs
	 * @param timeoutMin
	 * @return the names of the reported printers, or null
	 */
	public static String[] checkDirectorCommunication(String directorID, String printerURIs, int timeoutMin)
			throws Exception {
		String[] results = null;

		String message = "This is checkDirectorCommunication(); directorID: "
				+ directorID
				+ " - timeout: "
				+ timeoutMin;
		AppEnvironment.logDebug(message);
		Logger.log(Level.FINEST, message);

		// A missing id, an empty id or "NONE" in any letter case means there is no Director to
		// record.
		if (directorID == null || directorID.length() == 0 || directorID.equalsIgnoreCase("NONE")) {
			return null;
		}

		if (printerURIs == null || printerURIs.length() == 0) {
			return null;
		}

		// The raw input is kept because the non-XML branches parse this original text, not the
		// decoded one.
		String originalPrinterList = printerURIs;
		String printerList = "";
		// Ugly, non-destructive hack to see if what we have is Base64 encoded
		try {
			String temp = Base64.decode(printerURIs);
			// Decoded text replaces the input only if it begins with this exact declaration.
			// Anything else, including a failed decode, leaves the input unchanged.
			if (temp
					.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")) {
				printerURIs = temp;
			}
		} catch (Exception e) {
			// We have no way to really know if our original string was Base64
			// encoded, so ignore any Exceptions that might occur if it's not.
		}
		/**
		 * Now looks like we have nice readable data, not Base64.
		 */
		Logger.log(Level.FINER, "Looks like useful data; directorID: "
				+ directorID
				+ " and printerURI: "
				+ printerURIs);

		try {
			// Is the directorID a valid serial number?
			boolean iWin = SerialNumber.verify(directorID);
			if (iWin) {
				Logger.log(Level.FINE, "A Director is communicating... serial number: " + directorID);

				ClientReplicator theReplicator = ClientReplicator.getInstance();
				DirectorEntry director = theReplicator.getDirector(directorID);

				if (director != null) {
					Logger.log(Level.FINER, "We already know this Director.");
					if (printerURIs != null) // Not null means we have one or more printers
					{
						if (printerURIs
								.startsWith("<?xml version=\"1.0\" encoding=")) {
							Logger.log(Level.FINER, "Director reported using XML...");
							// XML list of destinations
							DestinationXmlHandler d = new DestinationXmlHandler();
							// Parse supplied list of destinations
							TextUtil.parse(
									new ByteArrayInputStream(printerURIs.getBytes()), d);
							Logger.log(Level.FINER, "... we parsed some destinations: "
									+ d.getDestinations().size());

							// Update the Director with the latest list of
							// printers.
							List<Destination> dest = d.getDestinations();
							// The whole destination list is replaced. Timeout and promiscuous mode
							// keep their current values.
							director.destinations = dest;
							int size = dest.size();
							results = new String[size];
							for (int i = 0; i < size; i++) {
								results[i] = dest.get(i).sollavikName;
							}
						} else {
							Logger.log(Level.FINER, "Director did not use XML to report.");

							/**
							 * One job, printer name. No pre-render data. multiple jobs, more
							 * printer names.
							 */
							String[] printerArray = JobsCommand.getPrinterURIs(originalPrinterList);
							results = printerArray;
							// The list is rebuilt from scratch. hasPrinter therefore only catches
							// duplicates within this report. On a promiscuous Director it answers
							// true for everything, so the list stays empty.
							director.destinations.clear();
							for (int i = 0, size = printerArray.length; i < size; i++) {
								// Yes, this will be really slow if there are
								// lots of printers.
								// However, defensive programming says we should
								// test this stuff.
								if (director.hasPrinter(printerArray[i])) {
									Logger.log(Level.FINER, "We already know this printer: "
											+ printerArray[i]);
								} else {
									Logger.log(Level.FINER, "Adding printer to this Director's list: "
											+ printerArray[i]);
									director.destinations.add(Destination
											.createDestination(printerArray[i]));
									Logger.log(Level.FINER, "... added printer to the list.");
								}
							}
						}
					}
					AppEnvironment.logDebug("About to updateNow( ) for Director with ID: "
							+ directorID);
					// This refreshes the check-in time. It throws if the sweep removed the
					// Director while this report was being processed.
					theReplicator.updateDirectorTime(directorID);
				} else // DO NOT know about this Director
				{
					Logger.log(Level.FINER, "This is a new Director; adding to list...");
					List<Destination> dest = new ArrayList<Destination>();

					if (printerURIs == null) {
						// Nothing to do...
						results = null;
					} else if (printerURIs
							.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")) {
						Logger.log(Level.FINER, "Director reported using XML...");
						// XML list of destinations
						DestinationXmlHandler d = new DestinationXmlHandler();
						// Parse supplied list of destinations
						TextUtil.parse(new ByteArrayInputStream(printerURIs.getBytes()), d);
						Logger.log(Level.FINER, "... we parsed some destinations: "
								+ d.getDestinations().size());

						dest = d.getDestinations();
						int size = dest.size();
						results = new String[size];
						for (int i = 0; i < size; i++) {
							results[i] = dest.get(i).sollavikName;
						}
					} else {
						Logger.log(Level.FINER, "Director did not use XML to report.");
						/**
						 * One job, printer name. No pre-render data. multiple jobs, more printer
						 * names.
						 */
						String[] printerArray = JobsCommand.getPrinterURIs(originalPrinterList);
						results = printerArray;
						for (int i = 0, size = printerArray.length; i < size; i++) {
							Logger.log(Level.FINER, "Adding printer to this Director's list: "
									+ printerArray[i]);
							dest.add(Destination.createDestination(printerArray[i]));
							Logger.log(Level.FINER, "... added printer to the list.");
						}
					}

					// Registration also resets promiscuous mode and stamps the contact time.
					theReplicator.registerDirector(directorID, dest, timeoutMin);
					Logger.log(Level.FINER, "... added Director to the list.");

				} // END Else branch of check to see if this is a new Director.

				// Add the Listener ID to this Director.
				String listenerID = ConfigManager.getInstance().getString(ConfigSettings.listenerID);
				theReplicator.setListenerId(directorID, listenerID);
			} // end if serial number is valid
			else {
				Logger.log(Level.FINE, "The directorID did not verify as a valid serial number.");
				results = null;
			}
		} catch (Exception e) {
			Logger.log(Level.FINE, "Caught exception: "
					+ e.getClass().getName()
					+ ": "
					+ e.getMessage());
			throw e;
		} catch (Throwable t) {
			// Errors that are not Exceptions shut the application down. The method then returns
			// whatever results were built.
			AppEnvironment.shutdown(false);
		}

		Logger.log(Level.FINEST, "... checkDirectorCommunication() is exiting.");
		return results;
	}

	public void removeDirector(String directorID) {
		directors.remove(directorID);
	}

	public void removeClient(String directorID) { removeDirector(directorID); }

	/**
	 * Register a notification client here and replicate its registration to the peer.
	 * 
	 * @param client
	 */
	public void enqueue(NotificationClient client) {
		// The client is registered locally first. Replication is queued and runs after this method
		// returns.
		Clock.getInstance().getNotificationRegistry().addClient(client);

		// URIs are joined with ';'. For example "a" and "b" become "a;b", and an empty list
		// becomes "".
		StringBuilder printerUris = new StringBuilder();
		for (String uri : client.getPrinterUris()) {
			if (printerUris.length() > 0) {
				printerUris.append(';');
			}
			printerUris.append(uri);
		}
		// The cast keeps only the low 32 bits. Timeouts above Integer.MAX_VALUE milliseconds
		// (about 24.8 days) wrap.
		Clock.getInstance().getExecutor().submit(new ReplicateClientRunnable(client.getClientId(),
				printerUris.toString(), (int) client.getTimeoutMillis(), ReplicateClientCommand.ACTION_ADD));
	}

	/**
	 * Drop a notification client here and replicate its removal to the peer.
	 * 
	 * @param clientId
	 */
	public void unregisterClient(String clientId) {
		Clock.getInstance().getNotificationRegistry().removeClient(clientId);
		// A removal carries no URIs and a zero timeout; only the id and the action matter.
		Clock.getInstance().getExecutor().submit(new ReplicateClientRunnable(clientId,
				null, 0, ReplicateClientCommand.ACTION_REMOVE));
	}
}
