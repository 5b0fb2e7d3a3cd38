/*
 * Names each created thread after the server's port and a counter that rises per call, e.g. port
 * 8080 gives "tcp-server-port-8080-close-socket-thread-0", then "-1".
 */
package com.sollavik.focus.common.webserver;

import java.util.concurrent.ThreadFactory;

class CloseSocketThreadFactory implements ThreadFactory {
	private long threadCounter;
	final WebServerBase server;
	
	CloseSocketThreadFactory(WebServerBase server) {
		this.server = server;
		threadCounter = 0L;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setName("tcp-server-port-" + server.port + "-close-socket-thread-" + threadCounter++);
		return t;
	}
}
