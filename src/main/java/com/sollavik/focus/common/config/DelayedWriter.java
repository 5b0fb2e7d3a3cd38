/*
 * Daemon thread that wakes about every 500 ms and writes the newest map given to enqueue through
 * its PropertiesWriter owner, dropping older maps that were not yet written.
 */
package com.sollavik.focus.common.config;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class DelayedWriter extends Thread {
	private List<Map<String, String>> pending = null;
	private Object lock = new Object();
	private boolean running = false;
	private boolean stopRequested = false;
	volatile private boolean done = false;
	final PropertiesWriter owner;
	
	public DelayedWriter(PropertiesWriter owner) {
		this.owner = owner;
		pending = new LinkedList<Map<String, String>>();
		setName("DelayedWriterThread");
		setDaemon(true);
		setPriority(Thread.NORM_PRIORITY + 1);
	}
	
	public synchronized void enqueue(Map<String, String> values) {
		synchronized (lock) {
			// New maps go to the front, so writePending's get(0) takes the latest and clear
			// discards the rest.
			pending.add(0, values);
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void requestStop() {
		stopRequested = true;
	}
	
	@Override
	public void run() {
		while (!done) {
			try {
				running = true;
				// After requestStop the next pass skips the sleep; writePending resets the flag.
				if (!stopRequested) {
					Thread.sleep(500);
				}
			} catch (InterruptedException ie) {
			}
			running = false;
			writePending();
		}
		// Writes any request still queued before the thread exits.
		writePending();
	}
	
	/**
	 * Synchronized on the thread object, like enqueue, so an enqueue waits while a write is in
	 * progress, and a call from another thread waits for the thread's own write to finish.
	 */
	synchronized void writePending() {
		stopRequested = false;
		Map<String, String> values = null;
		
		synchronized (lock) {
			if (pending.size() > 0) {
				values = pending.get(0);
				pending.clear();
			}
		}
		
		if (values != null) {
			try {
				owner.write(values);
			} catch (IOException e) {
			}
		}
	}
}
