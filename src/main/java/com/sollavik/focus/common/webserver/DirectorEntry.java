package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.TimeStamp;
import com.sollavik.focus.common.destination.Destination;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.notification.NotificationClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * State for one Director. ClientReplicator and the sweep thread read and change its public fields
 * without locking.
 */
public class DirectorEntry {
	public String directorId = ""; // Unique and Case Sensitive
	/**
	 * For example, timeoutMinutes 5 keeps a Director online for 15 minutes after its last contact.
	 * With 0 it is online only while the registry reports it active.
	 */
	public int timeoutMinutes = 0; // Number of minutes it may take before this
									// Director is considered dead;
									// timeoutMinutes * 3 is the actually used
									// value
	public TimeStamp lastContactTime = null; // Last time check-in occurred
	public List<Destination> destinations = new ArrayList<Destination>(); // List
																			// of
																			// printer
																			// objects
	public String listenerId = "0";
	public boolean promiscuous = false;

	/**
	 * Constructor
	 */
	public DirectorEntry() {

	}

	/**
	 * Get the destination if the Director should support or escalate.
	 * 
	 * @param printerKey
	 * @return
	 */
	public Destination findDestination(String printerKey) {
		// If the Director is dead, it can't answer; we know the answer is "no"
		if (!isOnline()) {
			Logger.log(Level.FINER, "Listener checked printer status but communication is down.");
			return null;
		}

		for (int i = 0; i < destinations.size(); i++) {
			Destination d = destinations.get(i);
			// Null list entries are logged and skipped.
			if (d == null) {
				Logger.log(Level.FINER, "Listener is checking for printer "
						+ "status for ID: "
						+ printerKey
						+ " but encountered null data.");
			} else {
				Logger.log(Level.FINER, "checking printer with number: "
						+ d.sollavikNumber
						+ " name: "
						+ d.sollavikName);
				if (d.matchesPrinter(printerKey)) {
					Logger.log(Level.FINER, "Listener checked printer encryptionPolicy: "
							+ printerKey
							+ ", "
							+ d.encryptionPolicy);
					// The first match in list order wins.
					return d;
				}
			}
		}
		if (promiscuous) {
			Logger.log(Level.FINER, "... using Promiscuous Mode printer.");
			return makePromiscuousDestination(printerKey);
		} else {
			if (Clock.getInstance().isCommunicationUp()) {
				// A notification client registered under this Director's id can still supply a
				// destination. It must list the URI and be within its lifetime.
				NotificationClient nc = Clock.getInstance().getRegistry().getClient(directorId);
				if (nc == null){
					//This can happen if the director has dropped off but is still in the list
					//because it hasn't timed out yet.  Just return null.
					return null;
				}
				else
					if (nc.containsPrinterUri(printerKey) && !nc.isLifetimeExceeded()) {
						Logger.log(Level.FINER, "... using Promiscuous Mode printer.");
					return makePromiscuousDestination(printerKey);
				}
			}
		}
		

		return null;
	}

	/**
	 * Create and return a destination for a promiscuous Director.
	 * 
	 * @param printerKey
	 * @return
	 */
	private Destination makePromiscuousDestination(String printerKey) {
		return Destination.createDestination(printerKey);
	}

	/**
	 * Look through the printer list to see if we have the given printer.
	 * 
	 * @param printerKey
	 * @return
	 */
	public boolean hasPrinter(String printerKey) {
		// It shouldn't matter if the Director is alive since we're considered
		// promiscuous.
		if (promiscuous) {
			// This answers true for any key, even while the Director is offline.
			return true;
		}

		// Look through the list of printers to
		// see if this listener supports the printer with the given printerUri.
		String printerURI = printerKey;
		for (int i = 0; i < destinations.size(); i++) {
			if (destinations.get(i).matchesPrinter(printerURI)) {
				return true;
			}
		}

		return false;
	}

	public boolean hasPrinterUri(String printerKey) { return hasPrinter(printerKey); }

	/**
	 * Determine if the communication is still live.
	 * 
	 * @return
	 */
	public boolean isOnline() {
		if (Clock.getInstance().isCommunicationUp()) {
			// An active registry entry counts as online whatever the timestamp says.
			if (Clock.getInstance().getRegistry().isActive(directorId)) {
				return true;
			}
		}

		// Verify that this timestamp hasn't expired. NOTE: The timeout of the
		// Director is multiplied
		// by three just to be extra-nice to the Director. The timeout should
		// only happen if there is
		// some catastrophic failure.

		if (lastContactTime == null) {
			// With no recorded contact, only the registry can keep a Director online.
			return false;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastContactTime.getDate());
			cal.add(Calendar.MINUTE, timeoutMinutes * 3);
			TimeStamp ts = new TimeStamp(cal.getTime());

			// The deadline must be strictly later than now. A deadline equal to now counts as
			// timed out.
			if (ts.compareTimes(new TimeStamp()) > 0) {
				// The check-in time by the Director has NOT timed-out
				return true;
			}
		}
		return false;
	}
}
