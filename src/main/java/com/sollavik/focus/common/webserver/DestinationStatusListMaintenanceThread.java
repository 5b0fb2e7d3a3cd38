package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A daemon thread, so it never keeps the JVM alive. About every half second it removes each
 * Director that isOnline rejects.
 */
class DestinationStatusListMaintenanceThread extends Thread {

	final ClientReplicator owner;
	private volatile boolean stopped = false;

	/**
	 * Constructor; creates a daemon thread that retires Directors whose communication is down.
	 **/
	public DestinationStatusListMaintenanceThread(ClientReplicator owner) {
		this.owner = owner;
		setName("DestinationStatusListMaintenanceThread");
		setDaemon(true);
	}

	/**
	 * Method run.
	 **/
	public void run() {
		DirectorEntry de = null;

		while (!stopped) {
			// Take a snapshot to avoid locking up the collection
			Collection<DirectorEntry> temp = null;
			synchronized (owner.directors) {
				// Copied under the map's lock, because iterating a synchronized map's view needs
				// it. The isOnline checks then run unlocked.
				temp = new ArrayList<DirectorEntry>(owner.directors.values());
			}

			int count = 0;

			for (DirectorEntry entry : temp) {

				if (entry != null) {
					String id = entry.directorId;
					Logger.log(Level.FINER, "Checking communication with Director: " + id);
					if (!entry.isOnline()) {
						owner.directors.remove(id);
					}
				}
				// Pause briefly after every dozen checks
				if (count++ > 10) {
					count = 0;
					try {
						Thread.sleep(50);
					} catch (Throwable t) {
					}
				}
			}

			// makes sure the temp collection is garbage collected
			temp.clear();
			temp = null;

			try {
				// Check again in half a second
				Thread.sleep(500);
			} catch (Throwable t) {
			}
		} // while

	}
}
