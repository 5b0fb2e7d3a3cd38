package com.sollavik.focus.common.webserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DigestAuthInfoManager {

	private static DigestAuthInfoManager instance = null;
	Map<String, DigestAuthEntry> digestEntries = null;
	private DigestAuthHousekeeper housekeeper = null;

	protected DigestAuthInfoManager() {
		// Create the map
		digestEntries = Collections.synchronizedMap(new HashMap<String, DigestAuthEntry>());
		
		// Start the housekeeping thread
		housekeeper = new DigestAuthHousekeeper(this);
		housekeeper.start();
	}

	public static synchronized DigestAuthInfoManager getInstance() {
		if(instance == null) {
			instance = new DigestAuthInfoManager();
		}
		return instance;
	}
	
	public synchronized boolean addIfAbsent(String key, String value) {
		DigestAuthEntry entry = digestEntries.get(key);
		if(entry == null) {
			entry = new DigestAuthEntry(this, key, value, System.currentTimeMillis());
			digestEntries.put(key, entry);
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean replaceIfNewer(String key, String value) {
		DigestAuthEntry entry = digestEntries.get(key);
		if(entry == null) {
			// Not a nonce that this server gave out, or one that has expired
			return false;
		} else {
			try {
				long newCount = Long.parseLong(value, 16);
				long oldCount = Long.parseLong(entry.value, 16);
				if(newCount > oldCount) {
					if(System.currentTimeMillis() - entry.timestamp < 60 * 1000) {
						// Update the value and timestamp
						entry.value = value;
						entry.timestamp = System.currentTimeMillis();
						digestEntries.put(entry.key, entry);
						return true;
					} else {
						// The entry has expired
						digestEntries.remove(entry.key);
						return false;
					}
				} else {
					// The new counter is not greater than the existing one
					return false;
				}
			} catch(NumberFormatException ex) {
				// One or both of the count values cannot be converted to a long
				return false;
			}
		}
	}
	
}
