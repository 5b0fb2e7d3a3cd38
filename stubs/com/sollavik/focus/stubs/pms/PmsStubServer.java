// Stand-in for the PMS receiver (the property management system that takes job notices), which is outside this suite; a plain HTTP server on 127.0.0.1.
package com.sollavik.focus.stubs.pms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A PMS receiver on 127.0.0.1: it keeps the body of each notice posted to it and answers "OK".
 * <p>
 * Run: java com.sollavik.focus.stubs.pms.PmsStubServer PORT
 */
public class PmsStubServer {
	private final HttpServer server;
	private final List<String> notices = new ArrayList<String>();

	public PmsStubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				synchronized (notices) {
					notices.add(body.toString("UTF-8").trim());
					notices.notifyAll();
				}
				byte[] out = "OK".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, out.length);
				OutputStream os = exchange.getResponseBody();
				os.write(out);
				os.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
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
