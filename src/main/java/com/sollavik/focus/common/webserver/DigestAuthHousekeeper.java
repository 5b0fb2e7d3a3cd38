package com.sollavik.focus.common.webserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Housekeeping thread used to purge entries from the store when they have expired.
 *
 */
class DigestAuthHousekeeper extends Thread {
	private boolean stopped = false;

	final DigestAuthInfoManager owner;

	public DigestAuthHousekeeper(DigestAuthInfoManager owner) {
		super();

		this.owner = owner;
		this.setName("DigestAuthInfoManagerHousekeepingThread");
		// As a daemon thread it never keeps the JVM running on its own.
		this.setDaemon(true);
	}

	@Override
	public void run() {
		// Every 1 second, check for expired store entries and remove them.
		while(!stopped) {
			// Holding the synchronized map's own monitor keeps single map calls from other threads
			// out while the snapshot is copied and expired keys are removed.
			synchronized(owner.digestEntries) {
				// Create a list of all the DigestAuthEntry objects and
				// sort them by timestamp (oldest first)
				List<DigestAuthEntry> keyList = new ArrayList<DigestAuthEntry>(owner.digestEntries.values());
				// The sort uses DigestAuthEntry.compareTo, which orders by timestamp, so the loop
				// below can break at the first unexpired entry.
				Collections.sort(keyList);

				// Iterate over the DigestAuthEntry objects, from oldest to newest,
				// and remove all that have expired.
				Iterator<DigestAuthEntry> iter = keyList.iterator();
				DigestAuthEntry entry;
				while(iter.hasNext()) {
					entry = iter.next();
					if(entry == null) {
						iter.remove();
					} else if(entry.isExpired()) {
						owner.digestEntries.remove(entry.key);
						iter.remove();
					} else {
						// The list is sorted by timestamp and older entries
						// come first.  Since this entry is not expired, none
						// of the ones after it in the list will be either.
						break;
					}
				}
			}
			
			try {
				// With a one second pass, an entry can outlive its 60 seconds by up to about a
				// second before it is removed.
				Thread.sleep(1000);
			} catch(InterruptedException ex) {
			}
		}
	}
}
