/*
 * Tells each enabled peer server about a client's add or remove action by sending one
 * AlertPeerCommand per peer over HTTP. The constructor records the client ID, printer URI, timeout
 * and action. run() then loads the server settings, reads the peer credentials from FocusCommand,
 * and posts the same request string to each enabled peer, making up to five attempts. Peers are
 * handled one after another on the calling thread, so an unreachable peer delays every peer after
 * it.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.PeerEndpoint;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.SettingsFactory;
import com.sollavik.focus.common.commands.AlertPeerCommand;
import com.sollavik.focus.common.commands.FocusCommand;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;
import java.util.List;

public class AlertPeersRunnable implements Runnable {

	private String clientID = null;
	private String printerURI = null;
	private int timeout = 0;
	private String action = null;
	
	public AlertPeersRunnable(String id, String printerURI, int timeout, String action) {
		clientID = id;
		this.printerURI = printerURI;
		this.timeout = timeout;
		// Any other action, including null, leaves the field null, and that null is then set on
		// every command.
		if("add".equals(action) || "remove".equals(action)){
			this.action = action;
		}
	}

	@Override
	public void run() {
		// alert every enabled peer about this client
		String debugMsg = "This is AlertPeersRunnable for client with ID: " + clientID;
		Logger.log(Level.FINER, debugMsg);

		ServerSettings configuration = SettingsFactory.createSettings();
		
		String userName = FocusCommand.getPeerID();
		String password = FocusCommand.getPeerPassword();
		
		// A failed load is swallowed, so the peers come from whatever peerList the settings object
		// already holds.
		try {
			configuration.load();
		} catch (Throwable ex) {
			// ignore load failures and use the settings as they are
		}
		
		List<PeerEndpoint> peers = configuration.peerList;
		
		for (PeerEndpoint peerEndpoint : peers) {
			if (!peerEndpoint.isEnabled()) {
				continue;
			}

			AppEnvironment.logDebug("About to AlertPeer at: " + peerEndpoint.getUrl() + " regarding a Director with ID: " + clientID);
			
			AlertPeerCommand alert = new AlertPeerCommand();
			
			alert.setClientID(clientID);
			alert.setPrinterURI(printerURI);
			alert.setTimeout(timeout);
			alert.setAction(this.action);
			// The credentials are read once before the loop, so every peer receives the same ID
			// and password.
			alert.setCredentials(new Credentials(userName, password));

			String commandStr = alert.getRequestString();
			Logger.log(Level.FINE, "AlertPeerCommand request being transmitted to: " + peerEndpoint.getUrl());
			Logger.log(Level.FINE, "ReplicateClientRunnable request string is: " + commandStr);

			// Any reply ends the attempts for this peer, whether it is XML, return_code=0 or
			// anything else. Only an IOException reaches the 500 ms pause and another try, so an
			// unreachable peer costs five attempts and about 2.5 s of sleep.
			for (int i = 0; i < 5; i++) {
				try {
					HttpClient client = new HttpClient(peerEndpoint.getUrl(), commandStr);
					client.setTrustAllCerts(peerEndpoint.isTrustAllSSLCerts());
					
					client.connect();

					String strResult = client.readReplyString();

					if (strResult.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>")) {
						// XML reply: nothing more to check
						break;
					} else if (strResult.startsWith("return_code=0")) {
						Logger.log(Level.FINE, "AlertPeerCommand returned success response.");
						break;
					} else {
						Logger.log(Level.FINE, "AlertPeerCommand returned non-success message: " + strResult);
						break;
					}
				} catch (IOException e) {
					Logger.log(Level.FINE, "While transmitting AlertPeerCommand request, encountered IOException: " + e.getClass().getName() + " - " + e.getMessage());
				}

				// An interrupt during the pause is swallowed, and the next attempt starts at once.
				try {
					// take a break
					Thread.sleep(500);
				} catch (InterruptedException t) {
				}
			}
		}

		String finalMsg = "AlertPeersRunnable for client with ID: " + clientID + " is done.";
		Logger.log(Level.FINER, finalMsg);
	}

}
