package com.sollavik.focus.common.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIItem;
import com.sollavik.focus.common.pii.PiiUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IPP jobs sent over a real socket on 127.0.0.1 to a director's NettyWebServer, with one
 * file:// printer "Lobby" configured and the jobs kept in a temporary print-job directory.
 */
public class NettyWebServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;
    private NettyWebServer server;

    @Before
    public void start() throws Exception {
        System.setProperty("vm.name", "DirectorCore");
        if (System.getProperty("working.directory.path") == null) {
            File data = tmp.newFolder("data");
            new File(data, "Director.properties").createNewFile();
            System.setProperty("working.directory.path", data.getPath());
        }
        ConfigSettings settings = ConfigManager.getStore();
        settings.setStringValue(ConfigSettings.printJobDir, tmp.newFolder("jobs").getPath());
        settings.setBooleanValue(ConfigSettings.spoolLocally, true);
        settings.setBooleanValue(ConfigSettings.localComm, true);
        settings.setInt(ConfigSettings.numOfPrinters, 1);
        settings.setStringAt(ConfigSettings.printerURL, "Lobby", 0);
        settings.setStringAt(ConfigSettings.printerName, "file://" + tmp.newFolder("out").getPath(), 0);
        settings.setStringAt(ConfigSettings.printerFormatsSupported, "", 0);

        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new NettyWebServer(port, false, false, false);
        Clock.getInstance().setTask(port, server);
        server.execute();
    }

    @After
    public void stop() {
        server.cancel();
    }

    private IPPTransport request(int operation, int requestId) {
        IPPTransport request = new IPPTransport(true);
        request.setVersion((short) 0x0101);
        request.setOperationID((short) operation);
        request.setRequestID(requestId);
        request.setAttributeValue((byte) 1, "attributes-charset", (byte) 71, "utf-8", false);
        request.setAttributeValue((byte) 1, "attributes-natural-language", (byte) 72, "en-us", false);
        request.setAttributeValue((byte) 1, "printer-uri", (byte) 69, "ipp://127.0.0.1:" + port + "/Lobby", false);
        request.setAttributeValue((byte) 1, "requesting-user-name", (byte) 66, "alice", false);
        return request;
    }

    /** POSTs the request (and any document data after it) and parses the IPP response. */
    private IPPTransport send(IPPTransport request, byte[] document) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/Lobby").openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/ipp");
        conn.setReadTimeout(20000);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request.getIPPFormattedData());
            out.write(document);
        }
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        IPPTransport response = new IPPTransport(false, body.toByteArray());
        assertEquals(request.getRequestID(), response.getRequestID());
        return response;
    }

    private static String value(IPPTransport response, int group, String name) throws Exception {
        PIIItem[] items = response.getAttributeValue((byte) group, name);
        return (items == null) ? null : items[0].getFormattedAttributeValue("utf-8");
    }

    @Test
    public void printJobIsListedByGetJobs() throws Exception {
        IPPTransport printJob = request(2, 7);
        printJob.setAttributeValue((byte) 1, "job-name", (byte) 66, "quarterly report", false);
        printJob.setAttributeValue((byte) 1, "document-format", (byte) 73, "application/octet-stream", false);
        IPPTransport printed = send(printJob, "%!PS\nshowpage\n".getBytes("US-ASCII"));
        assertEquals(0, printed.getStatus());
        PIIItem[] jobId = printed.getAttributeValue((byte) 2, "job-id");
        assertNotNull(jobId);
        int id = PiiUtility.byteArray2int((byte[]) jobId[0].getData());

        IPPTransport getJobs = request(10, 8);
        IPPTransport jobs = send(getJobs, new byte[0]);
        assertEquals(0, jobs.getStatus());
        assertEquals(id, PiiUtility.byteArray2int((byte[]) jobs.getAttributeValue((byte) 2, "job-id")[0].getData()));
        assertEquals("quarterly report", value(jobs, 2, "job-name"));
    }

    @Test
    public void unsupportedOperationIsRefused() throws Exception {
        // 0x0010 is Pause-Printer, which this server does not implement.
        IPPTransport response = send(request(0x10, 9), new byte[0]);
        assertEquals(0x0501, response.getStatus());
    }
}
