// Part of the stand-ins: the base of their HTTP servers on 127.0.0.1 and the serving code they share (reading a request's form, writing a reply).
package com.sollavik.focus.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stand-ins that are one HTTP server on 127.0.0.1 handing every request to their
 * handle method, and the serving code all the stand-ins share: such a server, the reading of a
 * request's form parameters and the writing of a reply.
 */
public abstract class StubServer implements HttpHandler {

	protected final HttpServer server;

	/**
	 * @param port the port to listen on, 0 for any free one
	 */
	protected StubServer(int port) throws IOException {
		server = serve(port, this);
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

	/**
	 * An HTTP server on 127.0.0.1 (not yet started) that hands every request to the handler.
	 *
	 * @param port the port to listen on, 0 for any free one
	 */
	public static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", handler);
		return server;
	}

	/** Everything left in the stream. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** The request body as UTF-8 text, trimmed (the suite's HTTP client ends a form body with CRLF). */
	public static String readBody(HttpExchange exchange) throws IOException {
		return new String(readAll(exchange.getRequestBody()), "UTF-8").trim();
	}

	/** The request's form parameters: those of its body, or of its query when the body is empty. */
	public static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String body = readBody(exchange);
		if (body.length() == 0 && exchange.getRequestURI().getRawQuery() != null) {
			body = exchange.getRequestURI().getRawQuery();
		}
		return parseParams(body);
	}

	/** The URL-decoded name=value pairs of a form body joined by '&'. */
	public static Map<String, String> parseParams(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	/**
	 * Writes the reply and ends the exchange; an empty reply is sent with no body.
	 *
	 * @param contentType the Content-Type header, or null for none
	 */
	public static void reply(HttpExchange exchange, int status, String contentType, byte[] reply) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream os = exchange.getResponseBody();
		os.write(reply);
		os.close();
	}

	/** The members named by the command-line arguments from the second on, each USER:PASSWORD. */
	public static Map<String, String> members(String[] args) {
		Map<String, String> members = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			members.put(args[i].substring(0, colon), args[i].substring(colon + 1));
		}
		return members;
	}
}
