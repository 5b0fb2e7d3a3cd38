/*
 * Runs the accept thread for one WebServerBase port. It binds a plain or SSL server socket and
 * accepts connections. Each connection gets its timeout, Nagle and buffer settings from
 * ServerSettings and is then passed to server.submitConnection. In both branches, a failed accept
 * while running closes the server socket, waits 500 ms and binds a new one, and a failure to set a
 * connection's options drops that connection. server.stopping is polled only between accepts, so a
 * blocked accept does not notice a stop until it returns or throws.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Listens to incoming connections from clients and hands each accepted
 * socket to the server.
 * 
 */
public class TcpListener extends Thread {
	final WebServerBase server;

	/**
	 * Constructor
	 * 
	 * @param aServer
	 *            The TcpServer.
	 */
	public TcpListener(WebServerBase aServer) {
		server = aServer;
		setName("TCPListener-" + server.port);
		setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Listens to incoming connections while started.
	 */
	public void run() {
		// The timeout is read once when run starts, so later changes to the setting do not reach
		// this listener.
		int theSocketTimeout = ServerSettings.getSocketTimeout();
		Logger.log(Level.FINE, "Using socket timeout value of: " + theSocketTimeout + " ms.");

		// The outer loop lets an IOException or other Throwable from the inner code restart the
		// whole bind-and-accept cycle.
		while (!server.stopping) {
			try {
				if (server.sslEnabled) {
					SSLServerSocket aServerSocket = createSslServerSocket();
					SSLSocket aSocket = null;

					while (!server.stopping) {
						try {
							aSocket = (SSLSocket) aServerSocket.accept();
						} catch (Exception e) {
							String errMsg = "ServerSocket caught exception: " + e.getMessage();
							Logger.log(Level.FINE, errMsg);

							// While the server is running, an accept failure is treated as a
							// broken listening socket: it is closed and replaced after a 500 ms
							// pause.
							if (!server.stopping) {
								// recreate the server socket and keep accepting
								aServerSocket.close();

								try {
									sleep(500);
								} catch (InterruptedException ignore) {
								}

								aServerSocket = createSslServerSocket();
							} else {
								aServerSocket.close();
								Logger.log(Level.FINE, "Ceasing to accept connections on port: " + server.port + ".");
								break;
							}

							continue;
						}

						try {
							// SO_TIMEOUT bounds each blocking read on the connection. The buffer
							// setting is in MB, so a value of 2 gives 2 * 1024 * 1024 = 2,097,152
							// bytes.
							aSocket.setSoTimeout(theSocketTimeout);
							aSocket.setTcpNoDelay(ServerSettings.getDisableNagleAlgorithm());
							aSocket.setSendBufferSize(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
							aSocket.setReceiveBufferSize(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
						} catch (SocketException ignore) {
							// A connection whose options cannot be set is not submitted, and the
							// loop moves on to the next accept.
							aSocket = null;
							if (server.stopping) {
								aServerSocket.close();
								Logger.log(Level.FINE, "Ceasing to accept connections on port: " + server.port + ".");
								break;
							} else {
								continue;
							}
						}

						// The accepted socket is handed to the server here, and this thread goes
						// back to accepting.
						server.submitConnection(aSocket);
					}

					aServerSocket.close();
					Logger.log(Level.FINE, "Ceasing to accept connections on port: " + server.port + ".");
					// The inner loop ends only once stopping is set, so this continue leaves the
					// outer loop through its own condition.
					continue;
				} else {
					ServerSocket aServerSocket = createServerSocket();
					Socket aSocket = null;

					while (!server.stopping) {
						try {
							aSocket = aServerSocket.accept();
						} catch (Exception e) {
							String errMsg = "ServerSocket caught exception: " + e.getMessage();
							Logger.log(Level.FINE, errMsg);

							if (!server.stopping) {
								// recreate the server socket and keep accepting
								aServerSocket.close();

								try {
									sleep(500);
								} catch (InterruptedException ignore) {
								}

								aServerSocket = createServerSocket();
							} else {
								aServerSocket.close();
								Logger.log(Level.FINE, "Ceasing to accept connections on port: " + server.port + ".");
								break;
							}

							continue;
						}

						try {
							aSocket.setSoTimeout(theSocketTimeout);
							aSocket.setTcpNoDelay(ServerSettings.getDisableNagleAlgorithm());
							aSocket.setSendBufferSize(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
							aSocket.setReceiveBufferSize(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
						} catch (SocketException ignore) {
							aSocket = null;
							if (server.stopping) {
								aServerSocket.close();
								Logger.log(Level.FINE, "Ceasing to accept connections on port: " + server.port + ".");
								break;
							} else {
								continue;
							}
						}

						server.submitConnection(aSocket);
					}

					aServerSocket.close();
					Logger.log(Level.FINE, "Ceasing to accept connections on port: " + server.port + ".");
				}
			} catch (IOException ex) {
				server.handleError(ex);
				continue;
			} catch (Throwable t) {
				String err = "Caught throwable: " + t.getMessage();
				Logger.log(Level.FINE, err);
				continue;
			}

			// Reached only after the plain-socket branch stops normally.
			break;
		}

		Logger.log(Level.FINE, "TcpServer on port: " + server.port + " stopped.");
	}

	/**
	 * Retries binding every 500 ms until a bind succeeds, and returns null if stopping is set
	 * first. SO_REUSEADDR allows the port to be rebound while earlier connections are still in
	 * TIME_WAIT.
	 */
	private ServerSocket createServerSocket() {
		ServerSocket theSvrSocket = null;

		long start = System.currentTimeMillis();

		outer: while (!server.stopping) {
			try {
				int theBacklog = ServerSettings.getServerSocketBacklog();

				theSvrSocket = new ServerSocket();

				// Ranks bandwidth (2) above latency (1) above connection time (0).
				theSvrSocket.setPerformancePreferences(0, 1, 2);

				theSvrSocket.setReceiveBufferSize(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
				theSvrSocket.setReuseAddress(true);

				theSvrSocket.bind(new InetSocketAddress(server.port));

				long end = System.currentTimeMillis();

				String errMsg = "Finally rebound to port: " + server.port + " using socket backlog value: " + theBacklog + ", took "
						+ (end - start) + " ms.";
				Logger.log(Level.FINE, errMsg);
				break outer;
			} catch (BindException be) {
				String errMsg = "Creating server socket on port: " + server.port + ", caught BindException: " + be.getMessage();
				Logger.log(Level.FINE, errMsg);
			} catch (IOException io) {
				String errMsg = "Creating server socket on port: " + server.port + ", caught IOException: " + io.getMessage();
				Logger.log(Level.FINE, errMsg);
			} catch (SecurityException se) {
				String errMsg = "Creating server socket on port: " + server.port + ", caught SecurityException: " + se.getMessage();
				Logger.log(Level.FINE, errMsg);
			}

			try {
				sleep(500);
			} catch (InterruptedException ignore) {
			}
		}

		return theSvrSocket;
	}
	
	/**
	 * Uses the same bind-and-retry loop as createServerSocket, but the unbound socket comes from
	 * server.sslSocketFactory.
	 */
	private SSLServerSocket createSslServerSocket() {
		SSLServerSocket theSvrSocket = null;

		long start = System.currentTimeMillis();

		outer: while (!server.stopping) {
			try {
				int theBacklog = ServerSettings.getServerSocketBacklog();

				theSvrSocket = (SSLServerSocket) server.sslSocketFactory.createServerSocket();

				theSvrSocket.setPerformancePreferences(0, 1, 2);

				theSvrSocket.setReceiveBufferSize(ServerSettings.getTcpServerBufferSizeMB() * 1024 * 1024);
				theSvrSocket.setReuseAddress(true);

				theSvrSocket.bind(new InetSocketAddress(server.port));

				long end = System.currentTimeMillis();

				String errMsg = "Finally rebound to port: " + server.port + " using socket backlog value: " + theBacklog + ", took "
						+ (end - start) + " ms.";
				Logger.log(Level.FINE, errMsg);
				break outer;
			} catch (BindException be) {
				String errMsg = "Creating server socket on port: " + server.port + ", caught BindException: " + be.getMessage();
				Logger.log(Level.FINE, errMsg);
			} catch (IOException io) {
				String errMsg = "Creating server socket on port: " + server.port + ", caught IOException: " + io.getMessage();
				Logger.log(Level.FINE, errMsg);
			} catch (SecurityException se) {
				String errMsg = "Creating server socket on port: " + server.port + ", caught SecurityException: " + se.getMessage();
				Logger.log(Level.FINE, errMsg);
			}

			try {
				sleep(500);
			} catch (InterruptedException ignore) {
			}
		}

		return theSvrSocket;
	}	
}
