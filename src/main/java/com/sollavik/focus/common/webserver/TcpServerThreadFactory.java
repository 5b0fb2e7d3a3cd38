/*
 * Creates worker threads named after the server port plus a running counter; for example, the
 * first thread for port 8080 is named tcp-server-port-8080-thread-0.
 */
package com.sollavik.focus.common.webserver;

import java.util.concurrent.ThreadFactory;

class TcpServerThreadFactory implements ThreadFactory {
	private long threadCounter;

	final WebServerBase server;

	TcpServerThreadFactory(WebServerBase svr) {
		server = svr;
		threadCounter = 0;
	}

	public Thread newThread(Runnable r) {
		Thread newThread = new Thread(r);
		newThread.setName("tcp-server-port-" + server.port + "-thread-" + threadCounter++);

		return newThread;
	}
}
