package com.sollavik.focus.common.notification;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.webserver.HttpClient;

/**
 * A repeated outbound HTTP connection to a Remote Listener that asks it, through the <code>RegisterClient</code> feature,
 * for print job notifications, and passes each reply to a {@link NotificationListener}.
 */
public class NotificationConnection {

	/**
	 * Reads the configured floor for the timeout; any failure reading the store, including a
	 * missing store, falls back to the setting's default value.
	 */
	private static int readMinTimeout(){
		try{ return ConfigManager.getStore().getInt(ConfigSettings.clientNotificationMinTimeout); }
		catch(Throwable t){ return (Integer) ConfigSettings.clientNotificationMinTimeout.defaultValue; }
	}

	/**
	 * Same fallback rule as the minimum: a failure in the config store yields the setting's
	 * default rather than an exception during class loading.
	 */
	private static int readDefaultTimeout(){
		try{ return ConfigManager.getStore().getInt(ConfigSettings.clientNotificationDefaultTimeout); }
		catch(Throwable t){ return (Integer) ConfigSettings.clientNotificationDefaultTimeout.defaultValue; }
	}
	
	/** The minimum acceptable timeout value for using Focus Client API feature <code>RegisterClient</code>, in milliseconds. */
	public static final int MIN_TIMEOUT = readMinTimeout();
	
	/** The timeout value that will be used if the caller specifies a timeout value of zero or less. */
	public static final int DEFAULT_TIMEOUT = readDefaultTimeout();
	
	/** The username of the individual we are requesting print jobs for. */
	private String username = null;
	
	/** The Remote Listener service endpoint we will connect to. */
	RemoteListenerSettings server = null;
	
	/** The URI of the printer whose print jobs we are requesting. */
	private String printerUri = null;
	
	/** The timeout value to use, in milliseconds. */
	long timeout = DEFAULT_TIMEOUT;
	
	/** Your listener for observing details from messages that arrive from the web server. */
	NotificationListener listener = null;
	
	/** The HTTP connection for the current connection attempt. */
	HttpClient httpConnection = null;
	
	/** The thread that runs the connection monitor. */
	private Thread monitorThread = null;
	
	/** A flag set to indicate to our runnable that the runnable should not plan to attempt any more reconnects. */
	volatile boolean windingDown = false;
	
	/** Whether a connection attempt is ongoing. */
	boolean connectionAttemptOngoing = false;
	
	/** The start time of the connection attempt that is ongoing. */
	private long connectionAttemptStartTime = 0L;
	
	/** Whether the last response received was a successful one. */
	boolean connected = false;
	
	/** The number of contiguous times we have successfully posted a message to the web server. */
	long connectSuccessCount = 0L;
	
	/** The number of contiguous times we have failed to post a message to the web server. */
	long connectFailureCount = 0L;
	
	/**
	 * Whether we still believe this server supports a NotificationConnection. It is cleared once too many replies in a
	 * row were rejected by the listener, which makes the monitor thread stop.
	 */
	boolean serverSupportsNotificationConnection = true;
	
	/** Whether too many rejected replies in a row may turn off the use of the Register Client feature. */
	boolean registerClientCheckEnabled = true;
	
	/** The number of replies in a row that the listener rejected. */
	int registerFailureCount = 0;
	
	
	/** Constructs an empty instance. */
	public NotificationConnection(){}
	
	
	/** Constructs this instance. This method does not catch any exceptions; it assumes the caller validated the arguments before sending them in. */
	public NotificationConnection(String username, RemoteListenerSettings server, String printerUri, long timeout, NotificationListener listener){
		this.username = username;
		this.server = server;
		this.printerUri = printerUri;
		this.listener = listener;
		
		// Goes through setTimeout so the constructor applies the same clamping: 0 or less becomes
		// DEFAULT_TIMEOUT, anything below MIN_TIMEOUT is raised to it.
		setTimeout(timeout);
		
	}
	
	public RemoteListenerSettings getServer(){ return server; }
	
	/** Returns the printer URI you are using for this instance. */
	public String getPrinterUri(){ return printerUri; }
	
	/** Changes the timeout; values of zero or less use <code>DEFAULT_TIMEOUT</code>, and values below <code>MIN_TIMEOUT</code> are raised to it. */
	public void setTimeout(long timeout){
		// Zero and negative values are checked first, so they map to DEFAULT_TIMEOUT even when
		// that default is below MIN_TIMEOUT.
		if(timeout <= 0L)this.timeout = DEFAULT_TIMEOUT;
		else if(timeout < MIN_TIMEOUT) this.timeout = MIN_TIMEOUT;
		else this.timeout = timeout;
	}
	
	
	/**
	 * Returns whether the connection is considered active: either the last response was successful, or a connection
	 * attempt is ongoing and an earlier attempt succeeded, the connection reports itself expired, or the attempt has
	 * lasted longer than the connect timeout.
	 */
	public synchronized boolean isConnected(){
		
		// Without a client there is no attempt to judge, so the getConnectTimeout call below is
		// never reached on null.
		if(httpConnection == null) return false;
		
		// If connect() never set a start time it stays 0, so the elapsed time equals the current
		// clock and this reads as timed out.
		boolean attemptTimedOut = ((System.currentTimeMillis() - this.connectionAttemptStartTime) > httpConnection.getConnectTimeout());
		
		// An attempt still waiting on its reply counts as connected only if an earlier reply
		// succeeded, the client reports expiry, or the connect timeout has passed.
		boolean result = this.connected || (
				this.connectionAttemptOngoing && (
						(connectSuccessCount > 0L) // If we had previous success
						|| httpConnection.isConnectionExpired() // Or the connection has expired
						|| attemptTimedOut // Or if we have been waiting longer than we properly should for the prior attempt to complete
					)
				);
		
		Logger.log(Level.FINER, "NotificationConnection.isConnected() returning: " + result);
		Logger.log(Level.FINER, "isConnected: " + this.connected + " - connectionAttemptOngoing: " + this.connectionAttemptOngoing
				+ " - connectSuccessCount: " + this.connectSuccessCount + " - connectionEstablished: " + attemptTimedOut);
		
		return result;
		
	}
	
	/** Returns the server address to connect to: the check jobs URL if enabled, else the base URL. */
	public String getServerAddress(){
		return (this.server.checkJobsEnabled) ? this.server.getCheckJobsUrl() : this.server.getBaseUrl();
	}
	
	/** Constructs an HTTP request string and returns it. */
	final String buildRequestString(){
		// Parameter values are concatenated as they are, with no encoding, so a username or
		// printer URI containing '&' or '=' changes the request.
		return "fcsAPIfunc=RegisterClient&clientSWVer=" + AppEnvironment.getInstance().getFullVersion() + "&username=" + this.username + "&printerURI=" + printerUri + "&timeout=" + this.timeout;
	}
	
	/** Starts a new connection attempt; if it fails, the connection state is reset. */
	final void connect(){
		try{		

			// Failures above 2 are logged at FINE only on every fifth count, keeping a long outage
			// from flooding the log.
			if(shouldLogAttempt(connectFailureCount)) Logger.log(Level.FINE, "NotificationConnection is attempting to connect using timeout " + this.timeout + "...");
			else Logger.log(Level.FINER, "NotificationConnection is attempting to connect using timeout " + this.timeout + "...");
			
			if(this.httpConnection == null) {
				Logger.log(Level.FINER, "NotificationConnection will construct new connection...");
				// A fresh client after disconnect() starts the success count over; a reconnect
				// over an existing client keeps it, which isConnected() relies on.
				this.connectSuccessCount = 0L;
			} else {
				Logger.log(Level.FINER, "NotificationConnection is about to reconnect...");
			}
			
			// A new client is built on every attempt, even when one exists; the old one is simply
			// replaced.
			this.httpConnection = new HttpClient();
			this.httpConnection.setUrl(getServerAddress());
			
			// The request content.
			this.httpConnection.setRequestBody(buildRequestString());
			
			this.httpConnection.setAcceptEncoding(0);
			this.httpConnection.setKeepAlive(true);
			// For timeouts of 15000 ms or more, the read timeout becomes timeout + 1000, e.g.
			// 20000 gives 21000, so the read outlasts the server's wait; shorter timeouts keep the
			// client's own read timeout.
			if(timeout >= 15000L){
				// Let the read timeout run a second beyond the notification timeout.
				this.httpConnection.setReadTimeout((int)this.timeout + 1000);
			}		
			
			// Client logging follows the same throttling as this class's own attempt logging.
			this.httpConnection.setLoggingSuppressed(!shouldLogAttempt(this.connectFailureCount));
			
			// Network gateway credentials.
			if(this.server.networkGatewayEnabled){
			    this.httpConnection.setUsername(this.server.networkGatewayUsername);
			    this.httpConnection.setPassword(this.server.networkGatewayPassword);
			}
			
			// Start the connection attempt.
			this.httpConnection.connectWithProxy(false);
			
			// These flags are set only after connectWithProxy returns; if it throws, the catch
			// below leaves no attempt marked ongoing.
			this.connectionAttemptOngoing = true;
			this.connectionAttemptStartTime = System.currentTimeMillis();
			this.connected = false; // Not yet.
			
			if(shouldLogAttempt(this.connectFailureCount)) Logger.log(Level.FINE, "... NotificationConnection connection attempt is ongoing. ");
			else Logger.log(Level.FINER, "... NotificationConnection connection attempt is ongoing. ");
			
		} catch(Throwable t) {
			// Connection attempt failed.
			if(shouldLogAttempt(this.connectFailureCount)) Logger.log(Level.FINE, "NotificationConnection.connect() has caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
			else Logger.log(Level.FINER, "NotificationConnection.connect() has caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
			// Clearing the attempt state makes the monitor skip the response read and go straight
			// to its retry sleep.
			this.connectionAttemptOngoing = false;
			this.connectionAttemptStartTime = 0L;
			this.connected = false;
			this.httpConnection.disconnect();
			this.httpConnection = null;
		}	
	}
	
	/** Closes the current connection, if any, and marks the internal state as disconnected. */
	final void disconnect(){
		Logger.log(Level.CONFIG, "NotificationConnection is attempting to disconnect...");
		
		// Safe to call repeatedly: the client is released once and the flags are reset each time.
		if(this.httpConnection != null){
			// Cause a disconnect; a new connection is constructed next time.
			this.httpConnection.disconnect();
			this.httpConnection = null;
		}
		
		this.connectionAttemptOngoing = false;
		this.connectionAttemptStartTime = 0L;
		this.connected = false;
		
		Logger.log(Level.CONFIG, "... NotificationConnection attempt to disconnect is complete.");
	}
	
	/** Starts the connection monitor thread, disconnecting first if currently connected. */
	public void startMonitor(){
		
		// Before reconnecting, disconnect any current connection.
		if(this.connected) disconnect();
		
		// Cleared so a monitor restarted after stop() does not exit its loop at once.
		this.windingDown = false;
		
		this.monitorThread = new Thread(new ConnectionMonitorRunnable(this));
		// Setting a daemon thread means the monitor never keeps the JVM alive on its own.
		this.monitorThread.setName("NotificationConnectionMonitorThread-" + this.server.hostAddress);
		this.monitorThread.setDaemon(true);
		this.monitorThread.start();
		
	}
	
	/** Returns true if the monitor thread is defined and we are not winding down. */
	public boolean isRunning(){ return (this.windingDown || (this.monitorThread == null)) ? false : true; }
	
	/** Sets a flag that tells the monitor thread to exit, disconnects the current connection, and interrupts the monitor thread. */
	public void stop(){
		// The flag is set before disconnecting and interrupting so the monitor, woken from sleep
		// or a failed read, sees it and exits rather than retrying.
		this.windingDown = true;
		disconnect();
		// Throws if the monitor was never started, since monitorThread is then null.
		this.monitorThread.interrupt();
		this.monitorThread = null;
	}
	
	/** Returns the number of milliseconds to wait before the next retry, growing with the number of failures. */
	final int computeRetryDelay(long connectFailureCount){
		// Back-off by consecutive failures: 0-4 give 1 s, 5-9 give 2.5 s, 10-29 give 5 s, 30-109
		// give 15 s, 110-139 give 1 min, 140-159 give 5 min, 160 and above give 1 hour.
		int delay = 1000; // Default
		if(connectFailureCount<5){
			delay=1000; // 1 second
		} else if(connectFailureCount<10){
			delay=2500; // 2.5 seconds
		} else if(connectFailureCount<30){
			delay=5000; // 5 seconds
		} else if(connectFailureCount<110){
			delay=15000; // 15 seconds
		} else if(connectFailureCount<140){
			delay=60000; // 1 minute
		} else if(connectFailureCount<160){
			delay=300000; // 5 minutes
		}else{
			delay=3600000; // 1 hour
		}
		return delay;
	}
	
	/** Returns a value indicating whether we think the logs should tell us about the current attempt to connect. */
	final boolean shouldLogAttempt(long connectFailureCount){ return (connectFailureCount < 3L) ? true : connectFailureCount % 5L == 0L; }
	
	
}
