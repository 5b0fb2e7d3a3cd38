// Stand-in for the PMS receiver (the property management system that takes job notices), which is outside this suite; a plain HTTP server on 127.0.0.1.
package com.sollavik.focus.stubs.pms;

import com.sollavik.focus.stubs.StubServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A PMS receiver on 127.0.0.1: it keeps the body of each notice posted to it and answers "OK".
 * <p>
 * Run: java com.sollavik.focus.stubs.pms.PmsStubServer PORT
 */
public class PmsStubServer extends StubServer {
	private final List<String> notices = new ArrayList<String>();

	public PmsStubServer(int port) throws IOException {
		super(port);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String body = StubServer.readBody(exchange);
		synchronized (notices) {
			notices.add(body);
		}
		StubServer.reply(exchange, 200, null, "OK".getBytes("UTF-8"));
	}

	/** The notices received so far, each the posted form body. */
	public List<String> getNotices() {
		synchronized (notices) {
			return new ArrayList<String>(notices);
		}
	}

	public static void main(String[] args) throws IOException {
		PmsStubServer stub = new PmsStubServer(Integer.parseInt(args[0]));
		stub.start();
		System.out.println("PMS stand-in listening on 127.0.0.1:" + stub.getPort());
	}
}
