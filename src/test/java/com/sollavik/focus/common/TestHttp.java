package com.sollavik.focus.common;

import com.sollavik.focus.common.webserver.Clock;
import com.sollavik.focus.common.webserver.NettyWebServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP POST that the tests send to the servers they start on 127.0.0.1, the reading of its
 * reply, and the start of a director's web server for them.
 */
public final class TestHttp {

    private TestHttp() {
    }

    /**
     * Starts a director's web server (without SSL) on the port, registered with the Clock as the
     * program registers it.
     */
    public static NettyWebServer startWebServer(int port) {
        // Started without SSL, as the method comment states.
        NettyWebServer server = new NettyWebServer(port, false, false, false);
        // Registered with the Clock under its port, as the program does.
        Clock.getInstance().setTask(port, server);
        server.execute();
        return server;
    }

    /**
     * POSTs the body parts, one after the other, to the URL with the given Content-Type and, when
     * authorization is not null, that Authorization header; returns the connection, whose reply
     * is then read.
     */
    public static HttpURLConnection post(String url, String contentType, String authorization, byte[]... body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Must be set before getOutputStream, or no body can be written.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", contentType);
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        }
        // A server that never replies fails the test after 20 seconds instead of hanging it. No
        // connect timeout is set.
        conn.setReadTimeout(20000);
        // Closing the stream ends the body. The reply is not read here; the caller reads it, for
        // example with readReply.
        try (OutputStream out = conn.getOutputStream()) {
            for (byte[] part : body) {
                out.write(part);
            }
        }
        return conn;
    }

    /** The whole body of the connection's reply. */
    public static byte[] readReply(HttpURLConnection conn) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws on an HTTP error status, so error replies end as exceptions, not
        // bodies.
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Stops at end of stream (-1). A read into a non-empty buffer never returns 0.
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        return body.toByteArray();
    }
}
