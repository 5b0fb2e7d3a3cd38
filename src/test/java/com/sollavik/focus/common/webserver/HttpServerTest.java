/*
 * Starts a web server on a free port through HttpServerManager, fetches the bundled http_404.html
 * as a static file, requests a missing path, and then sends two pipelined GETs on a raw socket.
 * The page's bytes, read from the classpath beside HttpServer, are the expected body for both the
 * 200 and the 404 reply. The server is stopped in finally, so a failed assertion does not leave
 * the port bound.
 */
package com.sollavik.focus.common.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sollavik.focus.common.TestProgramData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Static files and the 404 page served by an HttpServer on 127.0.0.1, started through the
 * HttpServerManager as the program starts it.
 */
public class HttpServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads to end of stream and then closes it; on a socket stream this waits until the server
     * closes the connection.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void servesWebRootFilesAndThe404Page() throws Exception {
        TestProgramData.install(tmp.getRoot());
        int port = TestProgramData.freePort();
        HttpServerManager.getInstance().startServer(port);
        try {
            byte[] page = read(HttpServer.class.getResourceAsStream("webroot/http_404.html"));

            HttpURLConnection found = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/http_404.html").openConnection();
            assertEquals(200, found.getResponseCode());
            assertEquals("text/html", found.getContentType());
            assertArrayEquals(page, read(found.getInputStream()));

            HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/no/such.html").openConnection();
            assertEquals(404, missing.getResponseCode());
            // An error reply's body comes from getErrorStream, because HttpURLConnection's
            // getInputStream throws for a 404.
            assertArrayEquals(page, read(missing.getErrorStream()));

            // Two requests sent together on one kept-alive connection are both answered.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(20000);
                String get = "GET /http_404.html HTTP/1.1\r\n";
                socket.getOutputStream().write((get + "Connection: keep-alive\r\n\r\n" + get + "\r\n").getBytes("US-ASCII"));
                // This read only returns once the server closes the connection after its replies;
                // if that does not happen within 20 seconds, the read fails with a timeout.
                String replies = new String(read(socket.getInputStream()), "ISO-8859-1");
                // Splitting "A HTTP/1.1 200 OK B HTTP/1.1 200 OK" gives three parts, so the count
                // is 2; the limit -1 keeps the trailing empty part that appears when the text ends
                // in the marker, which would otherwise be dropped and undercount.
                assertEquals(replies, 2, replies.split("HTTP/1.1 200 OK", -1).length - 1);
            }
        } finally {
            HttpServerManager.getInstance().stopServer(port);
        }
    }
}
