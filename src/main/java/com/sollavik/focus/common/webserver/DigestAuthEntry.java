/*
 * Holds one keyed value with the time it was set, ordered by that time so that a sort puts the
 * oldest entries first.
 */
package com.sollavik.focus.common.webserver;

class DigestAuthEntry implements Comparable {
	public String key = null;
	public String value = null;
	public long timestamp = 0;

	final DigestAuthInfoManager owner;

	public DigestAuthEntry(DigestAuthInfoManager owner, String key, String value, long timestamp) {
		this.owner = owner;
		this.key = key;
		this.value = value;
		this.timestamp = timestamp;
	}
	
	public boolean isExpired() {
		// Expired only when more than 60,000 ms have passed; at exactly one minute the entry still
		// counts as live.
		return (System.currentTimeMillis() - timestamp > 60 * 1000);
	}
	
	public int compareByTimestamp(DigestAuthEntry obj) {
		if(this.timestamp > obj.timestamp) {
			return 1;
		} else if(this.timestamp < obj.timestamp) {
			return -1;
		} else {
			return 0;
		}
	}

	//
	// Comparable interface methods
	//
	
	@Override
	public int compareTo(Object obj) {
		return compareByTimestamp((DigestAuthEntry)obj);
	}
	
}
