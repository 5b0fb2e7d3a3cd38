package com.sollavik.focus.common.webserver;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

/**
 * Responses written by HttpUtil for a client that asked for a content encoding.
 */
public class HttpUtilTest {

    /** A client that prefers deflate gets a body that decodes as the Content-Encoding header says. */
    @Test
    public void bodyDecodesAsItsContentEncodingHeaderSays() throws Exception {
        StringBuilder html = new StringBuilder("<html><body><table>");
        for (int i = 0; i < 20; i++) {
            html.append("<tr><td>job ").append(i).append("</td></tr>");
        }
        byte[] page = html.append("</table></body></html>").toString().getBytes("US-ASCII");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 1 is the index that acceptEncodingIndex gives for "Accept-Encoding: deflate"
        HttpUtil.writeResponse(true, "HTTP/1.1", "200", false, false, page, out, 1, "text/html");

        byte[] reply = out.toByteArray();
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets into reply.
        String text = new String(reply, "ISO-8859-1");
        // The header ends at the first blank line. The + 4 skips the CRLF CRLF itself.
        int end = text.indexOf("\r\n\r\n") + 4;
        InputStream body = new ByteArrayInputStream(Arrays.copyOfRange(reply, end, reply.length));
        // Header names are matched case-insensitively.
        String header = text.substring(0, end).toLowerCase();
        // The body is inflated only if the header announces deflate, so an uncompressed reply also
        // passes as long as its header says so.
        if (header.contains("content-encoding: deflate")) {
            body = new InflaterInputStream(body);
        }
        assertArrayEquals(page, HttpUtil.readFully(body));
    }
}
