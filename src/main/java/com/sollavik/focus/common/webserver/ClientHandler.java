/*
 * Serves one accepted client socket by calling the handler's handleRequest repeatedly, then either
 * leaves the socket open or finishes and closes it. The return code drives the loop: 1 reads
 * another request, 2 exits with the socket only flushed, and 0 or any other value exits through
 * finishResponse and a SocketCloser. The closer runs inline, or, for a persistent server, is
 * scheduled on the server's closeExecutor after shutdownDelay milliseconds. The server's stopping
 * flag is checked before the first request and again after each one.
 */
package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Handles a request from a client.
 *
 */
public class ClientHandler implements Runnable {
	WebServerBase handler = null;
	Socket socket = null;
	
	/**
	 * Set at construction, so the logged elapsed time also covers any wait between construction
	 * and run().
	 */
	long startTime = 0;
	/**
	 * Passed to handleRequest as the index of the current request, starting at 0.
	 */
	long requestCount = 0;
	boolean keepAlive = false;
	boolean keepOpen = false;
	
	final WebServerBase server;

	/**
	 * Constructs a ClientHandler object. 
	 * @param server The server
	 * @param handler The Handler
	 * @param socket The socket connection
	 */
	public ClientHandler(WebServerBase server, WebServerBase handler, Socket socket) {
		this.server = server;
		this.handler = handler;
		this.socket = socket;

		startTime = System.nanoTime();
	}

	// ////////////////////////////////////////////////////////////
	// implements Runnable

	/**
	 * Handles the connection. 
	 */
	public void run() {
		if (server.stopping) {
			return; // the server is stopping, so handle no more requests
		}
		
		requestCount = 0;
		
		int handlerResponse = 0;
		
		do {
			try {
				handlerResponse = handler.handleRequest(socket, requestCount);
				// 0: close, 1: keep alive for more requests, 2: leave the socket open
				switch (handlerResponse) {
				case 0:
					keepAlive = false;
					keepOpen = false;
					break;
				case 1:
					keepAlive = true;
					keepOpen = false;
					break;
				case 2:
					keepAlive = false;
					keepOpen = true;
					break;
				default:
					keepAlive = false;
					keepOpen = false;						
				}
				// The count is incremented only when handleRequest returns normally, so a request
				// that threw is not counted.
				++requestCount;
			} catch (Exception ex) {
				// An Exception goes to the handler, while any other Throwable is only logged. Both
				// end the loop, and keepOpen is then false, so the socket still takes the close
				// path below.
				handler.handleError(ex);
				break;
			} catch (Throwable t) {
				String msg = "TcpServer( " + server.port + " ) caught Throwable: " 
						+ t.getClass().getName() + " - " + t.getMessage();
				Logger.log(Level.FINE, msg);
				break;
			}
			try {
				// If the socket check or available() throws, the failure is logged and the loop
				// ends.
				if (!keepAlive)
				{
					break;
				}
				else if (socket.isClosed() || !socket.isConnected()
					|| socket.isInputShutdown()) {
					break;
				} else if (socket.getInputStream().available() < 0) {
					break;
				}
			} catch (Exception e) {
				String msg = "TcpServer( " + server.port + " ) caught IOException: " 
						+ e.getClass().getName() + " - " + e.getMessage();
				Logger.log(Level.FINE, msg);
				break;
			}
		} while (keepAlive && !server.stopping);
		
		// The message is logged at FINE on a listener core and at FINER otherwise. It is built
		// only when that level is enabled.
		Level logLevel = AppEnvironment.isListenerCore() ? Level.FINE : Level.FINER;
		if (AppEnvironment.getLogLevel().isAtLeast(logLevel)) {
			if (keepOpen) {
				Logger.log(logLevel, "TcpServer( " + server.port + " ) about to leave client alive on port " + 
						getSocketPort(socket) + " after handling " 
						+ requestCount + " request" + (requestCount == 1 ? "" : "s")
						+ "; elapsed time so far: " + elapsedTimeString() + ".");
			} else {
				Logger.log(logLevel, "TcpServer( " + server.port + " ) about to shut down client socket " + 
						getSocketPort(socket) + " after handling " 
						+ requestCount + " request" + (requestCount == 1 ? "" : "s")
						+ "; elapsed time so far: " + elapsedTimeString() + ".");
			}
		}

		// With return code 2 the socket is only flushed here; it is never shut down or closed.
		if (keepOpen) {
			try {
				OutputStream os = socket.getOutputStream();
				os.flush();
			} catch (IOException e) {
				handler.handleError(e);
			}
		} else {				
			// Output is finished before the close: a plain socket is flushed and half-closed, so
			// the client sees end of stream, while an SSL socket is only flushed.
			finishResponse();
	
			Runnable closerRunnable = new SocketCloser(server, handler, socket); 
	
			// A persistent server delays the close by shutdownDelay ms on its scheduled executor;
			// otherwise the closer runs on this thread.
			if (server.persistent) {
				server.closeExecutor.schedule(closerRunnable, server.shutdownDelay, TimeUnit.MILLISECONDS);
			} else {
				closerRunnable.run();
			}
		}
	}
	
	/**
	 * Returns the remote port, or 0 when there is no socket.
	 */
	private int getSocketPort(Socket socket) {
		if (socket == null) {
			return 0;
		}
		return socket.getPort();
	}

	/**
	 * Picks the largest unit the value exceeds. For example, 2,500,000 ns gives "2.500 ms", while
	 * exactly 1,000,000,000 ns is not above the first bound and gives "1000.000 ms".
	 */
	private String elapsedTimeString() {
		long nanos = elapsedNanos();
		
		if (nanos > 1000000000l) {
			return String.format("%.3f s", (double) nanos / 1000000000.0d);
		}
		
		if (nanos > 1000000l) {
			return String.format("%.3f ms", (double) nanos / 1000000.0d);
		}
		
		if (nanos > 1000l) {
			return String.format("%.3f us", (double) nanos / 1000.0d);
		}
		
		return nanos + " ns";
	}
	
	private long elapsedNanos() {
		long now = System.nanoTime();
		long interval = now - startTime;
		return interval;
	}

	private void finishResponse() {
		// SSLSocket does not support shutdownOutput, so an SSL connection is only flushed.
		if (server.sslEnabled) {
			flushOutput();
		} else {
			flushAndShutdownOutput();
		}
	}

	private void flushOutput() {
		try {
			OutputStream os = socket.getOutputStream();

			os.flush();
		} catch (Exception ex) {
			handler.handleError(ex);
		}
	}

	// Flushes the output, then half-closes the output side of the socket.
	private void flushAndShutdownOutput() {
		try {
			OutputStream os = socket.getOutputStream();

			os.flush();
		} catch (Exception e) {
			handler.handleError(e);
		}
		
		// The half-close is attempted even if the flush failed, and each failure is reported to
		// the handler separately.
		try {
			socket.shutdownOutput();
		} catch (Exception ex) {
			handler.handleError(ex);
		}
	}
}
