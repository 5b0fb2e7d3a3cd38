package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;

/**
 * Runs the connect, wait, retry loop for one NotificationConnection; it reads and writes that
 * connection's package fields directly.
 */
class ConnectionMonitorRunnable implements Runnable {
	
	/** The connection this runnable monitors. */
	final NotificationConnection connection;

	ConnectionMonitorRunnable(NotificationConnection connection){
		super();
		this.connection = connection;
	}

	@Override
	public void run() {
		Logger.log(Level.CONFIG, "Using NotificationConnection for print job availability.");
		// The loop ends on stop(), or once rejected replies have cleared
		// serverSupportsNotificationConnection.
		while(!this.connection.windingDown && this.connection.serverSupportsNotificationConnection) {
			
			// Attempt to connect.
			this.connection.connect();
			if(this.connection.connectionAttemptOngoing && !this.connection.windingDown) {
				try{
					boolean debugThis = this.connection.shouldLogAttempt(this.connection.connectFailureCount);
					// Wait for a response to come in.
					if(debugThis) Logger.log(Level.FINE, "NotificationConnection is about to check for a response using timeout: " + this.connection.timeout);
					else Logger.log(Level.FINER, "NotificationConnection is about to check for a response using timeout: " + this.connection.timeout);
					// Blocks until the server answers or the read timeout passes; a timeout or
					// network failure lands in the IOException branch.
					int responseCode = this.connection.httpConnection.getResponseCode();
					String responseMessage = this.connection.httpConnection.getResponseMessage();
					
					if(responseCode == 200){
						this.connection.connected = true;
						this.connection.connectFailureCount = 0L;
						this.connection.connectSuccessCount++;

						// Grab the response and notify the listener.
						int contentLength = this.connection.httpConnection.getContentLength();
						Logger.log(Level.FINER, "ConnectionMonitorRunnable got response of length: " + contentLength);
						String replyString = this.connection.httpConnection.readReplyString();
						// A 200 response with a null or empty body still counts as a success and
						// resets the failure count; the listener is not called.
						if(replyString==null) Logger.log(Level.FINE, "ConnectionMonitorRunnable got null replyString?!");
						else if(replyString.length()==0) Logger.log(Level.FINE, "ConnectionMonitorRunnable got empty replyString?!");
						else {
							Logger.log(Level.FINER, "ConnectionMonitorRunnable got replyString: " + replyString);
							if(this.connection.listener == null) Logger.log(Level.FINE, "NotificationConnectionRunnable got a reply but we have no NotificationConnectionListener to tell about it?!");
							else {
								// A 200 response whose body the listener rejects is treated as a
								// failure, with back-off, just like a bad HTTP status.
								if(this.connection.listener.handleMessage(replyString)) {
									Logger.log(Level.FINER, "NotificationConnectionListener indicates obtained response is a success.");
									this.connection.registerFailureCount = 0;
								} else {
									Logger.log(Level.INFO, "NotificationConnectionListener indicates obtained response is a failure; request string was: " + this.connection.httpConnection.getRequestBody());
									this.connection.connected = false;
									this.connection.connectFailureCount++;
									this.connection.connectSuccessCount = 0L;
									
									// After too many rejected replies in a row, give up on the Register Client feature.
									if(this.connection.registerClientCheckEnabled && this.connection.registerFailureCount++ > 5) {
										Logger.log(Level.INFO, "The Remote Listener at address: " + this.connection.server.hostAddress + " does not appear to support the RegisterClient feature.  We will stop trying to use it.");
										this.connection.serverSupportsNotificationConnection = false; // Alter this property to have the monitor thread terminate after this loop iteration.
									
									}
									
									// Sleep and allow ourselves to be easily woken to cause a retry (or to stop the loop).
									if(!this.connection.windingDown) {
										int retryDelay = this.connection.computeRetryDelay(this.connection.connectFailureCount);
										// An interrupt from stop() ends the sleep early; the loop
										// condition then sees windingDown and exits.
										try {Thread.sleep(retryDelay);}catch(InterruptedException ie){/*ignore*/}
									}
									// Skips straight to the next iteration so the rejected reply
									// is not processed further.
									continue;
								}								
							}
						}
						
					} else {
						
						// Recomputed from the count before it is incremented below, so the first
						// failures after a success are logged at INFO.
						debugThis = this.connection.shouldLogAttempt(this.connection.connectFailureCount);
						if(debugThis){
							if(responseMessage == null) Logger.log(Level.INFO, "ConnectionMonitorRunnable got unexpected HTTP response code: " + responseCode);
							else Logger.log(Level.INFO, "ConnectionMonitorRunnable got unexpected HTTP response code: " + responseCode + " " + responseMessage);
						} else {
							if(responseMessage == null)Logger.log(Level.FINER, "ConnectionMonitorRunnable got unexpected HTTP response code: " + responseCode);
							else Logger.log(Level.FINER, "ConnectionMonitorRunnable got unexpected HTTP response code: " + responseCode + " " + responseMessage);
						}
						
						this.connection.connected = false;
						this.connection.connectFailureCount++;
						this.connection.connectSuccessCount = 0L;
						// Sleep and allow ourselves to be easily woken to cause a retry (or to stop the loop).
						if(!this.connection.windingDown) {
							int retryDelay = this.connection.computeRetryDelay(this.connection.connectFailureCount);
							try {Thread.sleep(retryDelay);}catch(InterruptedException ie){/*ignore*/}
						}
						
					}
					
				} catch(IOException ioe) {
					if(this.connection.windingDown) Logger.log(Level.FINER, "While ConnectionMonitorRunnable attempting to connect, caught IOException: " + ioe.getClass().getName() + " - " + ioe.getMessage());
					else {
						Logger.log(Level.FINE, "While ConnectionMonitorRunnable attempting to connect, caught IOException: " + ioe.getClass().getName() + " - " + ioe.getMessage());
						Logger.log(Level.FINER, "ConnectionMonitorRunnable failed to connect to: " + this.connection.getServerAddress() + " using request string: " + this.connection.buildRequestString());
					}
					this.connection.connected = false;
					this.connection.connectFailureCount++;
					this.connection.connectSuccessCount = 0L;
					// Sleep and allow ourselves to be easily woken to cause a retry (or to stop the loop).
					if(!this.connection.windingDown) {
						int retryDelay = this.connection.computeRetryDelay(this.connection.connectFailureCount);
						try {Thread.sleep(retryDelay);}catch(InterruptedException ie){/*ignore*/}
					}
					continue;
				} catch(Exception ex) {
					boolean debugThis = this.connection.shouldLogAttempt(this.connection.connectFailureCount);
					if(debugThis) Logger.log(Level.FINE, "While ConnectionMonitorRunnable attempting to connect, caught Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
					else Logger.log(Level.FINER, "While ConnectionMonitorRunnable attempting to connect, caught Exception: " + ex.getClass().getName() + " - " + ex.getMessage());
					this.connection.connected = false;
					this.connection.connectFailureCount++;
					this.connection.connectSuccessCount = 0L;
					// Sleep and allow ourselves to be easily woken to cause a retry (or to stop the loop).
					if(!this.connection.windingDown) {
						int retryDelay = this.connection.computeRetryDelay(this.connection.connectFailureCount);
						try {Thread.sleep(retryDelay);}catch(InterruptedException ie){/*ignore*/}
					}
					
				}
			} else {
				// The connection attempt failed at once, or we are winding down.
			
				// Sleep and allow ourselves to be easily woken to cause a retry (or to stop the loop).
				if(!this.connection.windingDown) {
					int retryDelay = this.connection.computeRetryDelay(this.connection.connectFailureCount);
					boolean debugThis = this.connection.shouldLogAttempt(this.connection.connectFailureCount);
					if(debugThis) Logger.log(Level.FINE, "NotificationClient is sleeping for: " + retryDelay + " ms.");
					else Logger.log(Level.FINER, "NotificationClient is sleeping for: " + retryDelay + " ms.");
					Logger.log(Level.FINER, "NotificationClient connectFailureCount: " + this.connection.connectFailureCount);
					try {Thread.sleep(retryDelay);}catch(InterruptedException ie){/*ignore*/}
				}
				
			}
		} // while
		Logger.log(Level.FINER, "ConnectionMontiorRunnable.run() has exited; windingDown: " + this.connection.windingDown + "; serverSupportsNotificationConnection: " + this.connection.serverSupportsNotificationConnection);
		
		// Tell the listener that the feature was given up on.
		if(!this.connection.serverSupportsNotificationConnection && this.connection.listener != null) this.connection.listener.handleMessage("Notification Connection Failure");
		
		// Disconnect if still connected or attempting to connect.
		if(this.connection.connected || this.connection.connectionAttemptOngoing) this.connection.disconnect();
		
		Logger.log(Level.CONFIG, "NotificationConnection stopped.");
	}
}
