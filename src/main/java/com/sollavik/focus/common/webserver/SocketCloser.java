/*
 * Closes a client socket after ClientHandler is done with it, either inline or from a scheduled
 * executor. An SSL socket is closed at once. A plain socket has its output half-closed, followed
 * by a wait on a persistent server. Then a little pending input is drained, input is shut down,
 * and the socket is closed. Every failure goes to the handler's handleError.
 */
package com.sollavik.focus.common.webserver;

import java.io.InputStream;
import java.net.Socket;

/**
 * Closes a client socket.
 *
 */
class SocketCloser implements Runnable {
	WebServerBase handler = null;
	Socket socket = null;
	
	final WebServerBase server;

	/**
	 * Constructs a SocketCloser object. 
	 * @param server The server
	 * @param handler The Handler
	 * @param socket The socket connection
	 */
	public SocketCloser(WebServerBase server, WebServerBase handler, Socket socket) {
		this.server = server;
		this.handler = handler;
		this.socket = socket;
	}

	// ////////////////////////////////////////////////////////////
	// implements Runnable

	/**
	 * Closes the connection. 
	 */
	public void run() {
		closeConnection();
	}
	
	private void closeConnection() {
		if (handler.sslEnabled) {
			closeImmediately();
		} else {
			gracefulShutdown();
		}
	}

	private void closeImmediately() {
		try {
			socket.close();
		} catch (Exception ex) {
			handler.handleError(ex);
		}
		try {
			socket = null;
		} catch (Exception ex) {
			handler.handleError(ex);
		}
	}

	private void gracefulShutdown() {
		// ClientHandler may already have shut down the output, and in that case the extra wait is
		// skipped as well.
		if (!socket.isOutputShutdown()) {
			try {
				socket.shutdownOutput();
			} catch (Exception ex) {
				handler.handleError(ex);
			}
			
			if (server.persistent) {
				try {
					Thread.sleep(server.shutdownDelay);
				} catch (InterruptedException ignore) {
				}
			}
		}

		if (!socket.isInputShutdown()) {
			InputStream is = null;

			try {
				// The read timeout bounds the drain: shutdownDelay ms on a persistent server,
				// otherwise 50 ms. A timeout ends the drain through the catch.
				socket.setSoTimeout(server.persistent ? server.shutdownDelay : 50);
				
				is = socket.getInputStream();
				
				// drain at most two reads of pending input
				byte[] b = new byte[1024];
				int ctr = 0;
				// The drain stops after two reads of up to 1024 bytes each, or at end of stream,
				// so at most 2048 bytes are discarded.
				while (ctr < 2 && -1 != is.read(b)) {
					ctr += 1;
				}
			} catch (Exception ex) {
				handler.handleError(ex);
			} 

			try {
				socket.shutdownInput();
			} catch (Exception ex) {
				handler.handleError(ex);
			}

			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) {
				handler.handleError(ex);
			}
		}

		try {
			socket.close();
		} catch (Exception ex) {
			handler.handleError(ex);
		}
		
		try {
			socket = null;
		} catch (Exception ex) {
			handler.handleError(ex);
		}
	}
}
