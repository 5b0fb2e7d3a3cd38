package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;

/**
 * An address and port, with the time this instance was created, used to judge whether a transfer to it
 * should have completed by now.
 */
public class TimedEndpoint {

	/**
	 * The address of the endpoint.
	 */
	private String address = null;
	
	/**
	 * The port of the endpoint.
	 */
	private int port = 0;
	
	/**
	 * The size of the data being transmitted; <code>isExpired(int)</code> will use that size. 
	 */
	private double sizeKb = 0;
	
	/**
	 * The time at which this instance was created, in milliseconds. 
	 */
	private long startTime = 0L;
	
	
	/**
	 * Constructs this instance.
	 * 
	 * @param address
	 * @param port
	 * @param sizeKb the size of the data being transmitted
	 */
	public TimedEndpoint(String address, int port, double sizeKb){
		this.address = address;
		this.port = port;
		this.sizeKb = sizeKb;
		this.startTime = System.currentTimeMillis();
	}


	/**
	 * Returns the address value.
	 * @return the address
	 */
	public String getAddress() { return this.address; }


	/**
	 * Returns the port value.
	 * @return the port
	 */
	public int getPort() { return this.port; }
	
	public long getElapsedMillis(){ return (System.currentTimeMillis()-this.startTime); }
	
	/**
	 * Returns whether this endpoint timer has run out.
	 * 
	 * @param javaMillis an extra allowance, in milliseconds
	 * 
	 * @return <code>true</code> if the elapsed time exceeds the allowance plus, when job replication is enabled, the expected transfer time
	 */
	public boolean isExpired(int javaMillis){
		long expectedCompletionMillis = 0L;
		if(this.isRateLimited()){
			// The configured speed is divided by 8 and 1024, then halved as a margin; for example,
			// a setting of 163840 gives 10 KB per second.
			final double measuredRate = this.readRateLimit() / 8.0d / 1024.0d / 2.0d;
			
			if (this.sizeKb > 0L) {

				if (measuredRate > 0L) {
					// With 10 KB per second, a 50 KB transfer is expected to take 5000 ms on top
					// of the allowance.
					expectedCompletionMillis = Math.round((this.sizeKb * 1000.0) / measuredRate);
				} else {
					// A non-positive rate falls back to an assumed 1 KB per second, so the
					// expected time in milliseconds equals the size times 1000.
					expectedCompletionMillis = Math.round((this.sizeKb * 1000.0) / 1000.0d);
				}
			} else {
				// No size known; allow a fixed five seconds.
				expectedCompletionMillis = 5000L;
			}
		}
		boolean isExpired = false;
				
		long elapsedMillis = getElapsedMillis();
		// When job replication is off, only the caller's allowance counts, so expiry means elapsed
		// time > javaMillis.
		if(elapsedMillis > javaMillis + expectedCompletionMillis) isExpired = true;
		return isExpired;
	}

	private boolean isRateLimited(){
		boolean enableJobReplication = false;

		try{

			// Any failure reading the setting leaves replication treated as disabled.
			enableJobReplication = ConfigManager.getStore().getBoolean(ConfigSettings.enableJobReplication);
		}catch(Throwable t){ }
		return enableJobReplication;
	}
	private int readRateLimit(){
		try{ return ConfigManager.getStore().getInt(ConfigSettings.replicationNetworkSpeed); }
		catch(Throwable t){ return (Integer) ConfigSettings.replicationNetworkSpeed.defaultValue; }
	}
	/**
	 * Returns a string representing this address/port combination.
	 */
	@Override
	public String toString() {
	    // The port comes first in this form; equals and hashCode both depend on it, so changing
	    // the format changes equality.
	    return this.port + "/" + this.address;
	}
	
	/**
	 * Checks if a peer address/port endpoint matches this instance's endpoint.
	 */
	@Override
	public boolean equals(Object peerEndpoint) {
		
		// Check if the variable is null.  If so then return false.
		if (peerEndpoint == null) { return false; }
		
		// Compares string forms, so any object whose toString gives the same "port/address" counts
		// as equal, not only TimedEndpoint instances.
		return this.toString().equals(peerEndpoint.toString());
	}
	
	/**
	 * Returns a hash code based on this endpoint.
	 */
	@Override
	public int hashCode() { return this.toString().hashCode(); }
	
}
