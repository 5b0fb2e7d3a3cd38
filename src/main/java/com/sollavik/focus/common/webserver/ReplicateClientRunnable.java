/*
 * Sends one replicate-client command for a client to the configured job-replication URI, signed
 * with the peer ID and password from FocusCommand. It first reads three settings from config: the
 * URI, the trust-all-certificates flag and the enable flag. It goes on only when replication is
 * enabled and this process is the listener core. The request string is built once and posted
 * through HttpClient. Only an IOException causes a retry, after a half-second pause, for at most
 * five attempts.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.commands.ReplicateClientCommand;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;

public class ReplicateClientRunnable implements Runnable {

	private String clientID = null;
	private String printerUri = null;
	private int timeout = 0;
	private String action = null;

	public ReplicateClientRunnable(String clientID, String printerUri, int timeout, String action) {
		this.clientID = clientID;
		this.printerUri = printerUri;
		this.timeout = timeout;
		this.action = action;
	}

	@Override
	public void run() {

		Logger.log(Level.FINER, "This is ReplicateClientRunnable for client with ID: " + clientID);

		HttpClient hc = null;
		String requestString;
		String reply = null;
		boolean doJobRep = false;
		String jobRepUri = null;
		boolean jobRepTrustCerts = false;
		String peerId = FocusCommand.getPeerID();
		String pwd = FocusCommand.getPeerPassword();
		final int MAX_RETRY = 5;

		// Any config failure is swallowed and leaves doJobRep false, so the check below returns
		// without sending.
		try {
			jobRepUri = ConfigManager.getStore().getString(ConfigSettings.jobReplicationURI);
			jobRepTrustCerts = ConfigManager.getStore().getBoolean(ConfigSettings.jobReplicationTrustAllSSLCerts);
			doJobRep = ConfigManager.getStore().getBoolean(ConfigSettings.enableJobReplication);
		} catch (java.lang.Throwable config_ignore) {
		}

		if ((!AppEnvironment.isListenerCore()) || (!doJobRep))
			return; // Only the listener core sends the replicate client command.
		
		ReplicateClientCommand repClientCmd = new ReplicateClientCommand();
		repClientCmd.setClientID(clientID);
		repClientCmd.setPrinterURI(printerUri);
		repClientCmd.setTimeout(timeout);
		repClientCmd.setAction(action);
		repClientCmd.setCredentials(new Credentials(peerId, pwd));
		requestString = repClientCmd.getRequestString();

		Logger.log(Level.FINE, "ReplicateClientRunnable request being transmitted to: " + jobRepUri);
		Logger.log(Level.FINE, "ReplicateClientRunnable request string is: " + requestString);

		int i = 0;
		// i counts failed attempts only: with MAX_RETRY at 5, attempts run for i = 0 to 4, and the
		// fifth failure sleeps once more before the loop exits.
		while (i < MAX_RETRY) {
			
			try {
				hc = new HttpClient(jobRepUri, requestString);
				hc.setTrustAllCerts(jobRepTrustCerts);
				hc.connect();
				reply = hc.readReplyString();
				
				// An XML reply is accepted silently, while other replies are logged as success
				// only when they begin with "return_code=0".
				if (reply.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")) {
					// we are really not expecting a reply here.
				} else {
					if (reply.startsWith("return_code=0")) {
						Logger.log(Level.FINE, "ReplicateClientCommand returned success response.");
					} else {
						Logger.log(Level.FINE, "ReplicateClientCommand returned non-success message: " + reply);
					}
				}
			} catch (IOException ex) {
				Logger.log(Level.FINE, "While transmitting ReplicateClientCommand request, encountered IOException: " +
						   ex.getClass().getName() + " - " + ex.getMessage());
				try { Thread.sleep(500); } catch (InterruptedException ignore) { }

				i++;
				continue;
			} 
			
			// Reached after any reply is read, so a non-success reply ends the loop without a
			// retry.
			break;
		}
		
		Logger.log(Level.FINER, "ReplicateClientRunnable for client with ID: " + clientID + " is done.");

	}
}
