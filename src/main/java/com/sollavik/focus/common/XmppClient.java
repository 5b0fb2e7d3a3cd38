/*
 * Wraps a Smack XMPP connection for one account. The caller sets host, port and credentials, calls
 * connect(), then login() or loginAllowingCreation(), optionally addMessageListener(), sends with
 * sendMessage and ends with disconnect(). The connection field is the shared state: connect and
 * the account-creation path replace it, disconnect nulls it, and most other methods need it
 * non-null. Connecting resolves the host through DNS and then connects either by name, leaving
 * reconnection to Smack, or to each resolved IP address in turn. A failed login can register the
 * account on the server and log in again on a fresh connection.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.proxy.ProxyInfo;

public class XmppClient {

	String host = "xmpp.example";
	int port = 5222;
	String accountId = null;
	String password = null;

	/**
	 * Chooses both the connect strategy in openConnection and the Smack reconnection flag in
	 * createConfiguration, so it must be set before connect() to matter.
	 */
	boolean reconnectionAllowed = true;

	/**
	 * When set, disconnect() deletes the server account first, but only while the session is still
	 * authenticated.
	 */
	boolean deleteAccountOnExit = false;

	/**
	 * Null until connect(); replaced during account creation and set back to null by disconnect().
	 */
	XMPPConnection connection = null;

	PacketListener packetListener = null;

	MessageHandler callback = null;

	/**
	 * Keeps the default host and port; account and password must come from the setters before
	 * login().
	 */
	public XmppClient() {
		configureSmack();
	}

	public XmppClient(String host, int port, String accountId, String password, MessageHandler callback) {
		super();
		this.host = host;
		this.port = port;
		this.accountId = accountId;
		this.password = password;
		this.callback = callback;
		configureSmack();
	}

	/**
	 * SmackConfiguration values are static, so each new client resets them for every connection in
	 * the process.
	 */
	private void configureSmack() {
		// Global Smack keep-alive and reply timeouts (milliseconds).
		SmackConfiguration.setKeepAliveInterval(60000);
		SmackConfiguration.setPacketReplyTimeout(15000);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDeleteAccountOnExit(boolean deleteAccountOnExit) {
		this.deleteAccountOnExit = deleteAccountOnExit;
	}

	public void setReconnectionAllowed(boolean reconnectionAllowed) {
		this.reconnectionAllowed = reconnectionAllowed;
	}

	public boolean isAuthenticated() {
		if (connection != null && connection.isAuthenticated()) {
			return true;
		}
		return false;
	}

	public void connect() throws XMPPException {
		connection = openConnection();
	}

	public void login() throws XMPPException {
		loginWithCredentials(accountId, password);
	}

	/**
	 * With false, a failed login is rethrown instead of trying to register the account.
	 */
	public void loginAllowingCreation(boolean canCreateAccount) throws XMPPException {
		loginWithOptionalCreation(accountId, password, canCreateAccount);
	}

	/**
	 * The public login() path always allows account creation.
	 */
	private void loginWithCredentials(String accountId, String password) throws XMPPException {
		loginWithOptionalCreation(accountId, password, true);
	}

	/**
	 * Checks account, connection and password in that order, then logs in. On an XMPPException it
	 * rethrows only when creation is not allowed; otherwise it tries registration if the server
	 * supports it. Errors inside the creation branch are logged, not thrown, so after this returns
	 * the caller must check isAuthenticated().
	 */
	private void loginWithOptionalCreation(String accountId, String password, boolean allowAccountCreation)
			throws XMPPException {

		if (accountId == null) {
			throw new XMPPException("No account name specified!");
		}

		if (connection == null || !connection.isConnected()) {
			throw new XMPPException("Not connected!");
		}

		// Do a regular login:
		if (password == null) {
			throw new XMPPException("No password specified!");
		} else {
			this.password = password;
		}

		try {
			Logger.log(Level.FINE, "Attempting to log in to remote XMPP server using accountID: "
					+ this.accountId);
			connection.login(this.accountId, this.password);
			Logger.log(Level.FINE, "Login attempt succeeded.");
		} catch (XMPPException e) {
			Logger.log(Level.FINE, "While logging in, caught XMPPException: " + e.getClass().getName() + " : "
					+ e.getMessage());
			Logger.log(Level.FINE, "Login attempt failed.");
			if (!allowAccountCreation) {
				throw e;
			}

			if (connection.getAccountManager().supportsAccountCreation()) {
				Logger.log(Level.FINE,
						"XMPP Server claims to support account creation; about to try...");

				Collection<String> attributes = connection.getAccountManager().getAccountAttributes();

				for (String attribute : attributes) {
					Logger.log(Level.FINER,
							"XMPP AccountManager reports an attribute name: " + attribute);
				}

				try {
					// The failed connection is dropped first because createAccount opens
					// connections of its own; if creation then throws, connection stays null.
					connection.disconnect();
					connection = null;

					// create a new account:
					createAccount(this.accountId, this.password);

					Logger.log(Level.FINE, "XMPP account created OK.");

					// Make a new connection:
					connection = openConnection();

					// Attempt to login using the new account credentials:
					connection.login(this.accountId, this.password);

					Logger.log(Level.FINE, "Login attempt succeeded using newly created account.");
				} catch (XMPPException ex) {
					Logger.log(Level.FINE, "Unable to create new account.");
				}
			} else {
				Logger.log(Level.FINE, "Server does not support account creation.");
			}
		}

		// Reached on both paths; a login that still failed leaves only this log line behind.
		if (connection == null || !connection.isAuthenticated()) {
			// Not logged in!
			Logger.log(Level.FINE, "Unable to login.");
		}
	}

	public boolean isConnected() {
		if (connection == null) {
			return false;
		}
		return connection.isConnected();
	}

	/**
	 * Requires a prior connect(). Only normal-type messages reach the listener, which is the type
	 * sendMessage uses by default.
	 */
	public void addMessageListener() {
		packetListener = new NotificationPacketListener(this);
		connection.addPacketListener(packetListener, new MessageTypeFilter(Message.Type.normal));
	}

	/**********************************************************************************************************
	 * Returns a connection to the XMPP server, or throws an exception if unable
	 * to.
	 * 
	 * @return a connection.
	 * @throws XMPPException
	 *             if unable to return a connection.
	 ********************************************************************************************************/

	private XMPPConnection openConnection() throws XMPPException {
		Logger.log(Level.FINE, "XMPPClient.getConnection() using address: " + host + ":"
				+ port + "...");

		XMPPConnection connection = null;

		try {

			Logger.log(Level.FINE, "Connecting to XMPP server at name: " + host);

			// Resolving first turns an unknown host into an UnknownHostException, rethrown below
			// as an XMPPException, and gives both loops their address count.
			InetAddress[] inetAddress = InetAddress.getAllByName(host);
			for (int i = 0; i < inetAddress.length; i++) {
				Logger.log(Level.FINE, "DNS reports XMPP server address (" + (i + 1) + " of "
						+ inetAddress.length + "): "
						+ inetAddress[i].getHostAddress());
			}

			if (reconnectionAllowed) {
				Logger.log(Level.FINE,
						"We are using the XMPP library's built-in reconnection manager.");
				Logger.log(Level.FINE,
						"Since we are using the XMPP library's built-in reconnection manager, we need to connect via the XMPP Server's DNS name, not directly to its IP Address(es).");

				// Every attempt here connects by host name and lets DNS pick the address. The
				// catch rethrows once i reaches the last address index, so with two resolved
				// addresses the second failed attempt propagates.
				for (int i = 0; i < (inetAddress.length * 3); i++) {
					try {
						Logger.log(Level.FINE, "Connecting to serverName: " + host);

						ConnectionConfiguration config = createConfiguration(host);

						Logger.log(Level.FINE, "... constructing XMPPConnection object...");
						connection = new XMPPConnection(config);
						Logger.log(Level.FINE, "... constructed; about to connect...");
						connection.connect();
						Logger.log(Level.FINE, "... connected.");

						Logger.log(Level.FINE, "Connected to XMPP server at serverName: " + host);

						return connection;

					} catch (XMPPException e) {
						// If we got a connection problem with the current
						// address, then try
						// the next one.
						Logger.log(Level.FINE, "... caught XMPPException: " + e.getMessage());
						if (i >= (inetAddress.length - 1)) {
							// No more addresses left to attempt...
							throw e;
						}
					}
				}

			} else {
				Logger.log(Level.FINE,
						"We are not using the XMPP library's built-in reconnection manager.");
				Logger.log(Level.FINE,
						"Since we are not using the XMPP library's built-in reconnection manager, we need to connect via the XMPP Server's IP Address(es), not DNS Name.");

				// Each resolved IP is tried once in DNS order; the first successful connect
				// returns, and the failure on the last address is rethrown.
				for (int i = 0; i < inetAddress.length; i++) {
					String address = inetAddress[i].getHostAddress();

					try {
						Logger.log(Level.FINE, "Connecting to address: " + address);

						ConnectionConfiguration config = createConfiguration(address);

						Logger.log(Level.FINE, "... constructing XMPPConnection object...");
						connection = new XMPPConnection(config);
						Logger.log(Level.FINE, "... constructed; about to connect...");
						connection.connect();
						Logger.log(Level.FINE, "... connected.");
						Logger.log(Level.FINE, "Connected to XMPP server at address: " + address);

						return connection;

					} catch (XMPPException e) {
						// If we got a connection problem with the current
						// address, then try
						// the next one.
						Logger.log(Level.FINE, "... caught XMPPException: " + e.getMessage());
						if (i >= (inetAddress.length - 1)) {
							// No more addresses left to attempt...
							throw e;
						}
					}
				}
			}

		} catch (UnknownHostException e) {

			Logger.log(Level.FINE, "During XMPPClient.getConnection(), caught "
					+ e.getClass().getName() + " - " + e.getMessage());

			throw new XMPPException("Unknown Host Exception: " + e.getMessage());
		}

		if (connection == null) {
			throw new XMPPException("Not connected.");
		}

		return connection;
	}

	private ConnectionConfiguration createConfiguration(String serverName) {

		// Use the configured proxy server, if any:
		ProxyInfo proxyInfo = createProxyInfo();

		ConnectionConfiguration config = null;
		if (proxyInfo == null) {
			// serverName is where the socket goes, the host name or one IP address, while host
			// stays the XMPP service name. So the domain check below compares against the DNS name
			// even when connecting by address.
			config = new ConnectionConfiguration(serverName, port, host);
		} else {
			config = new ConnectionConfiguration(serverName, port, host, proxyInfo);
		}

		config.setCompressionEnabled(true);
		config.setSASLAuthenticationEnabled(true);
		// Self-signed certificates are rejected, and the certificate domain must match the service
		// name.
		config.setSelfSignedCertificateEnabled(false);
		config.setNotMatchingDomainCheckEnabled(true);
		config.setReconnectionAllowed(reconnectionAllowed);
		config.setRosterLoadedAtLogin(false);

		return config;
	}

	/***********************************************************************************************************
	 * Loads up proxy server information into the ProxyInfo library, if needed.
	 * 
	 * @return ProxyInfo object, or null if no proxy is enabled.
	 **********************************************************************************************************/

	private ProxyInfo createProxyInfo() {
		ProxyInfo localProxy = null;

		// Proxy settings are reloaded on every configuration, so a change applies to the next
		// connection attempt.
		ProxySettings proxySettings = new ProxySettings();
		proxySettings.loadSettings();
		if (proxySettings.getProxyEnabled()) {
			// HTTP Proxy Code
			String httpProxyHost = proxySettings.getProxyUrl();
			int httpProxyPort = proxySettings.getProxyPort();
			String httpProxyUsername = proxySettings.getProxyUser();
			String httpProxyPassword = proxySettings.getProxyPassword();

			// Only an HTTP proxy is built, with the stored user and password passed as they are.
			localProxy = new ProxyInfo(ProxyInfo.ProxyType.HTTP, httpProxyHost, httpProxyPort, httpProxyUsername,
					httpProxyPassword);
		}

		return localProxy;
	}

	/**
	 * Each attempt opens its own connection, registers the account, then logs in to confirm it. A
	 * failed attempt waits 2000 ms times the attempt number (2, 4, 6, 8 then 10 seconds) before
	 * the next one. A failure of openConnection itself is not retried and propagates at once.
	 * After five failures it returns without throwing, so the caller's following login decides the
	 * outcome.
	 */
	private void createAccount(String username, String password) throws XMPPException {
		XMPPConnection localConnection = null;
		boolean createdAccount = false;
		try {
			// Try up to 5 times...
			for (int i = 0; i < 5 && !createdAccount; i++) {
				localConnection = openConnection();

				try {
					localConnection.getAccountManager().createAccount(username, password);
					localConnection.login(username, password);
					createdAccount = true;
				} catch (XMPPException ex) {
					// A failure, but we will retry anyway...
					try {
						Thread.sleep(2000 * (i + 1));
					} catch (InterruptedException e2) {
						// ignore...
					}
				}
			}
		} catch (XMPPException e) {
			throw e;
		} finally {
			// cleanup prior to exiting:
			if (localConnection != null) {
				// Disconnects the last connection opened here whether or not creation succeeded;
				// the caller then opens its own.
				if (localConnection.isConnected()) {
					localConnection.disconnect();
				}
				localConnection = null;
			}
		}
	}

	public boolean sendMessage(String recipientId, String source, String text) {
		// Normal type matches the filter that addMessageListener installs on the receiving side.
		return sendMessageOfType(recipientId, source, text, Message.Type.normal);
	}

	public boolean sendMessageOfType(String recipientId, String source, String text,
			org.jivesoftware.smack.packet.Message.Type messageType) {
		try {
			// The address is the two parts joined by "@", so "user1" and "server" give
			// "user1@server".
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
					recipientId + "@" + source, messageType);
			message.setBody(text);
			// Before connect() the connection is null; the resulting exception is caught, so the
			// method returns false rather than throwing.
			connection.sendPacket(message);
			return true;
		} catch (Exception e) {
			Logger.log(Level.FINE, "While attempting to deliver message, caught Exception: "
					+ e.getClass().getName() + " : " + e.getMessage());
		}
		return false;
	}

	// Waits for the disconnection to complete before returning.
	public void disconnect() {

		try {
			// Calling again after a disconnect returns here at once, because the field was nulled
			// last time.
			if (connection == null) {
				return;
			}

			if (packetListener != null) {

				Logger.log(Level.FINE, "Removing PacketListener for XMPPClient with accountID: "
						+ accountId + "...");
				// The listener is removed before any account deletion, so no message handling runs
				// while the account is being removed.
				connection.removePacketListener(packetListener);
				Logger.log(Level.FINE, accountId + " ... PacketListener removed.");

				// Null this out, after we perform the removePacketListener.
				packetListener = null;
			}

			// Delete the account before disconnecting, if requested:
			if (deleteAccountOnExit && connection.isAuthenticated()) {
				Logger.log(Level.FINE, "About to delete the account...");
				connection.getAccountManager().deleteAccount();
				Logger.log(Level.FINE, "... account deleted.");
			}
		} catch (XMPPException e) {
			Logger.log(Level.FINE,
					"While attempting to delete account, caught XMPPException: "
							+ e.getClass().getName() + " : " + e.getMessage());
		}

		Logger.log(Level.FINE, "About to disconnect " + accountId + "...");

		// Try up to 10 times to disconnect (500ms delay each):
		for (int i = 0; i < 10 && connection.isConnected(); i++) {
			if (i > 0) {
				Logger.log(Level.FINE, "Attempt #" + (i + 1) + " to disconnect " + accountId
						+ "...");
			}

			// With ten tries and a 500 ms pause after each one that leaves the connection open,
			// this waits about five seconds at most.
			connection.disconnect();

			// Is the connection still active?
			if (connection.isConnected()) {
				// Pause briefly before attempting to disconnect again:
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}

		if (connection.isConnected()) {
			Logger.log(Level.FINE, accountId + " ... unable to disconnect?!");
		} else {
			Logger.log(Level.FINE, accountId + " ... disconnected.");
		}

		// The field is cleared even if the connection still reports connected, so a later
		// connect() starts from a new connection.
		connection = null;
	}
}
