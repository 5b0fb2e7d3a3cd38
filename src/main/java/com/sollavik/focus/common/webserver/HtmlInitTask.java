package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.webserver.webroot.HTMLDynamicGenerate;

/**
 * Calls HTMLDynamicGenerate.getInstance() away from the request threads.
 */
class HtmlInitTask implements Runnable {
	final RemoteQueueMonitorServer server;
	
	HtmlInitTask(RemoteQueueMonitorServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		HTMLDynamicGenerate.getInstance(); // This call results in the several data structures being built.
	}
}
