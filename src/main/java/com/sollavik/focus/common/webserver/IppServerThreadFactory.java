/*
 * Creates daemon threads for the server's handler pool, each named from the server's port and a
 * running count.
 */
package com.sollavik.focus.common.webserver;

import java.util.concurrent.ThreadFactory;

class IppServerThreadFactory implements ThreadFactory {

	private long threadCounter;

	final NettyWebServer server;

	IppServerThreadFactory(final NettyWebServer server) {
		this.server = server;
		this.threadCounter = 0; 
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		// Port 8080 gives IppServer4(8080)-thread-0, then -thread-1.
		t.setName("IppServer4(" + this.server.port + ")-thread-" + this.threadCounter++);
		t.setDaemon(true);
		return t;
	}

}
