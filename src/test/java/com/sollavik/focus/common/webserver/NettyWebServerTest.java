package com.sollavik.focus.common.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.TestHttp;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.DestinationList;
import com.sollavik.focus.common.pii.AttributeGroupException;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.pii.PIIItem;
import com.sollavik.focus.common.pii.PiiUtility;
import com.sollavik.focus.common.user.UserList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IPP and FAPI requests sent over a real socket on 127.0.0.1 to a director's NettyWebServer, and
 * jobs sent to its IppServer and LpdServer, with one file:// printer "Lobby" configured and the
 * jobs kept in a temporary print-job directory.
 */
public class NettyWebServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;
    private NettyWebServer server;

    @Before
    public void start() throws Exception {
        System.setProperty("vm.name", "DirectorCore");
        // Only the first test in the JVM creates the data folder with an empty
        // Director.properties; later tests keep whatever path the property already holds.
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
        // The settings program writes a printer number for each printer, empty when it has none.
        settings.setStringAt(ConfigSettings.printerNumber, "", 0);
        settings.setStringAt(ConfigSettings.printerName, "file://" + tmp.newFolder("out").getPath(), 0);
        settings.setStringAt(ConfigSettings.printerFormatsSupported, "", 0);
        // The reload comes after all the printer settings, so the list holds the Lobby printer
        // before the server takes requests.
        DestinationList.getInstance().reload();

        port = TestProgramData.freePort();
        // Stored in the field because every helper builds its URL and printer-uri from it.
        server = TestHttp.startWebServer(port);
    }

    @After
    public void stop() {
        server.cancel();
    }

    /**
     * Builds an IPP 1.1 request (version 0x0101) whose operation attributes sit in group 1:
     * charset, natural language, printer-uri and the user "alice". The printer-uri is built from
     * the current port, so it follows the field when a test switches to another server.
     */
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
        // The document bytes follow the encoded IPP request in the same POST body, as IPP carries
        // document data after the attribute groups.
        HttpURLConnection conn = TestHttp.post("http://127.0.0.1:" + port + "/Lobby", "application/ipp", null, request.getIPPFormattedData(),
                document);
        // The HTTP status is 200 even when the IPP operation fails; the IPP outcome is in
        // getStatus, which callers check, and the matching request ID shows the reply answers this
        // request.
        assertEquals(200, conn.getResponseCode());
        IPPTransport response = new IPPTransport(false, TestHttp.readReply(conn));
        assertEquals(request.getRequestID(), response.getRequestID());
        return response;
    }

    private static String value(IPPTransport response, int group, String name) throws Exception {
        PIIItem[] items = response.getAttributeValue((byte) group, name);
        // Takes only the first value of the named attribute in that group, or null when it is
        // absent; group 2 holds job attributes.
        return (items == null) ? null : items[0].getFormattedAttributeValue("utf-8");
    }

    @Test
    public void printJobIsListedByGetJobs() throws Exception {
        // Operation 2 is Print-Job, sent with request ID 7 and a small PostScript document.
        IPPTransport printJob = request(2, 7);
        printJob.setAttributeValue((byte) 1, "job-name", (byte) 66, "quarterly report", false);
        printJob.setAttributeValue((byte) 1, "document-format", (byte) 73, "application/octet-stream", false);
        IPPTransport printed = send(printJob, "%!PS\nshowpage\n".getBytes("US-ASCII"));
        assertEquals(0, printed.getStatus());
        // The job-id arrives as bytes in the job group, and byteArray2int turns them into the int
        // that Get-Jobs must report.
        PIIItem[] jobId = printed.getAttributeValue((byte) 2, "job-id");
        assertNotNull(jobId);
        int id = PiiUtility.byteArray2int((byte[]) jobId[0].getData());

        // Operation 10 is Get-Jobs; the check compares only the first job-id that
        // getAttributeValue returns for group 2.
        IPPTransport getJobs = request(10, 8);
        IPPTransport jobs = send(getJobs, new byte[0]);
        assertEquals(0, jobs.getStatus());
        assertEquals(id, PiiUtility.byteArray2int((byte[]) jobs.getAttributeValue((byte) 2, "job-id")[0].getData()));
        assertEquals("quarterly report", value(jobs, 2, "job-name"));
    }

    /**
     * The same Print-Job as above, for tests that only need a job to exist; every call uses
     * request ID 1.
     */
    private int printJob(String name) throws Exception {
        IPPTransport printJob = request(2, 1);
        printJob.setAttributeValue((byte) 1, "job-name", (byte) 66, name, false);
        printJob.setAttributeValue((byte) 1, "document-format", (byte) 73, "application/octet-stream", false);
        IPPTransport printed = send(printJob, "%!PS\nshowpage\n".getBytes("US-ASCII"));
        assertEquals(0, printed.getStatus());
        return PiiUtility.byteArray2int((byte[]) printed.getAttributeValue((byte) 2, "job-id")[0].getData());
    }

    /** Sends a job operation (Hold-Job, Release-Job, ...) for the given job and returns its status. */
    private int jobOperation(int operation, int jobId) throws Exception {
        // The request ID 20 + operation differs by operation, e.g. 32 for Hold-Job (12), and send
        // checks that the reply carries it back.
        IPPTransport request = request(operation, 20 + operation);
        request.setAttributeValue((byte) 1, "job-id", (byte) 33, PiiUtility.int2ByteArray(jobId), false);
        return send(request, new byte[0]).getStatus();
    }

    @Test
    public void printUriFetchesFileAndHttpDocuments() throws Exception {
        File document = tmp.newFile("memo.ps");
        Files.write(document.toPath(), "%!PS\nshowpage\n".getBytes("US-ASCII"));
        // Port 0 lets the JDK server pick a free port, which is read back through getAddress to
        // build the http URI.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/memo.ps", new HttpHandler() {
            // Reads the file on every request, so the HTTP case serves exactly the bytes of the
            // file: case.
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = Files.readAllBytes(document.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        site.start();
        try {
            // Operation 3 is Print-URI: the same memo.ps is fetched once through a file: URI and
            // once over HTTP, with request IDs 30 and 31.
            String[] uris = { document.toURI().toString(), "http://127.0.0.1:" + site.getAddress().getPort() + "/memo.ps" };
            for (int i = 0; i < uris.length; i++) {
                IPPTransport printUri = request(3, 30 + i);
                printUri.setAttributeValue((byte) 1, "document-uri", (byte) 69, uris[i], false);
                IPPTransport printed = send(printUri, new byte[0]);
                assertEquals(uris[i], 0, printed.getStatus());
                int id = PiiUtility.byteArray2int((byte[]) printed.getAttributeValue((byte) 2, "job-id")[0].getData());
                // No job-name is sent, so in both cases the job is expected to be named after the
                // document's last path segment, "memo.ps".
                assertEquals(uris[i], "memo.ps", value(jobAttributes(id), 2, "job-name"));
            }
        } finally {
            // stop(0) shuts the helper site down at once, even when an assertion has failed.
            site.stop(0);
        }
    }

    /** The IDs of the jobs that Get-Jobs lists, one attribute group a job. */
    private List<Integer> listedJobIds() throws Exception {
        IPPTransport jobs = send(request(10, 41), new byte[0]);
        assertEquals(0, jobs.getStatus());
        List<Integer> ids = new ArrayList<Integer>();
        try {
            // The loop has no end condition: it reads job groups 0, 1, 2 and so on until
            // getAttributeValue throws AttributeGroupException, so a reply listing three jobs
            // yields three IDs.
            for (int group = 0;; group++) {
                ids.add(PiiUtility.byteArray2int((byte[]) jobs.getAttributeValue((byte) 2, group, "job-id")[0].getData()));
            }
        } catch (AttributeGroupException noMoreJobs) {
            return ids;
        }
    }

    @Test
    public void validateJobCreatesNoJob() throws Exception {
        // The full job lists before and after are compared, so any job that Validate-Job
        // (operation 4) created would show up as an extra ID.
        List<Integer> jobs = listedJobIds();
        IPPTransport validate = request(4, 40);
        validate.setAttributeValue((byte) 1, "document-format", (byte) 73, "application/octet-stream", false);
        assertEquals(0, send(validate, new byte[0]).getStatus());
        assertEquals(jobs, listedJobIds());
    }

    private IPPTransport jobAttributes(int id) throws Exception {
        // Operation 9 is Get-Job-Attributes; a non-zero status fails the test here, so callers
        // always receive a job that was found.
        IPPTransport request = request(9, 50);
        request.setAttributeValue((byte) 1, "job-id", (byte) 33, PiiUtility.int2ByteArray(id), false);
        IPPTransport job = send(request, new byte[0]);
        assertEquals(0, job.getStatus());
        return job;
    }

    @Test
    public void jobAndPrinterAttributesAreReported() throws Exception {
        assertEquals("payroll", value(jobAttributes(printJob("payroll")), 2, "job-name"));

        IPPTransport printer = send(request(11, 51), new byte[0]);
        assertEquals(0, printer.getStatus());
        // printer-state is read from group 4, the printer attributes, where IPP uses 3 for an idle
        // printer.
        assertEquals(3, PiiUtility.byteArray2int((byte[]) printer.getAttributeValue((byte) 4, "printer-state")[0].getData()));
        assertNotNull(printer.getAttributeValue((byte) 4, "printer-name"));
    }

    @Test
    public void heldJobIsReleasedAndCancelled() throws Exception {
        // Hold-Job (12), Release-Job (13) and Cancel-Job (8) must each succeed, in that order, on
        // the freshly printed job.
        int id = printJob("draft");
        assertEquals(0, jobOperation(12, id));
        assertEquals(0, jobOperation(13, id));
        assertEquals(0, jobOperation(8, id));
        // A cancelled job can be neither cancelled again nor held, and an unknown job is gone.
        assertEquals(0x0404, jobOperation(8, id));
        assertEquals(0x0404, jobOperation(12, id));
        // An ID 1000 above the new job is expected to match no job at all.
        assertEquals(0x0407, jobOperation(12, id + 1000));
    }

    /** Starts a server that binds its port on its own listener thread, and waits until it listens. */
    private void startAndAwait(WebServerBase other) throws Exception {
        // The probe connection closes at once through try-with-resources; a try is made every 100
        // ms, and after 101 refused tries, about ten seconds, the last ConnectException is thrown.
        other.execute();
        for (int i = 0;; i++) {
            try (Socket probe = new Socket("127.0.0.1", other.port)) {
                return;
            } catch (java.net.ConnectException notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The other IPP server class, on its own port, refuses unknown clients until the settings allow them. */
    @Test
    public void ippServerTakesPrintJobAndListsIt() throws Exception {
        // Reassigning port makes request, send, printJob and listedJobIds talk to this IppServer
        // rather than the NettyWebServer for the rest of the test.
        port = TestProgramData.freePort();
        IppServer ippServer = new IppServer(port, false, false, false);
        startAndAwait(ippServer);
        ConfigSettings settings = ConfigManager.getStore();
        try {
            // By default this server takes jobs only from the vendor's own clients.
            assertEquals(0x0501, send(request(2, 61), new byte[0]).getStatus());
            settings.setBooleanValue(ConfigSettings.acceptJobsFromPWCOnly, false);
            int id = printJob("ledger");
            List<Integer> listed = listedJobIds();
            assertTrue(id + " in " + listed, listed.contains(id));
            // Two Get-Jobs requests sent together on one connection are both answered.
            byte[] getJobs = request(10, 42).getIPPFormattedData();
            // Both requests share these headers, with Content-Length set to the IPP body's size;
            // the second adds Connection: close, so the server ends the connection and readLine
            // reaches null.
            String head = "POST /Lobby HTTP/1.1\r\nContent-Type: application/ipp\r\nContent-Length: " + getJobs.length + "\r\n";
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            for (String last : new String[] { "\r\n", "Connection: close\r\n\r\n" }) {
                both.write((head + last).getBytes("US-ASCII"));
                both.write(getJobs);
            }
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(20000);
                socket.getOutputStream().write(both.toByteArray());
                BufferedReader replies = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                int answered = 0;
                for (String line; (line = replies.readLine()) != null;) {
                    // A reply's status line follows the binary IPP body of the one before it.
                    answered += line.endsWith("HTTP/1.1 200 OK") ? 1 : 0;
                }
                assertEquals(2, answered);
            }
        } finally {
            // Restores true so later tests sharing the same settings store see the restriction
            // again.
            settings.setBooleanValue(ConfigSettings.acceptJobsFromPWCOnly, true);
            ippServer.cancel();
        }
    }

    /**
     * POSTs a FAPI form and returns the HTTP status followed by the body, or for a refused
     * request by the challenge (WWW-Authenticate) that came with it.
     */
    private String fapi(String form, String authorization) throws Exception {
        HttpURLConnection conn = TestHttp.post("http://127.0.0.1:" + port + "/", "application/x-www-form-urlencoded", authorization,
                form.getBytes("UTF-8"));
        int status = conn.getResponseCode();
        // For a status of 400 or more the WWW-Authenticate header is returned instead of the body;
        // when that header is absent, string concatenation gives the text "null".
        if (status >= 400) {
            return status + " " + conn.getHeaderField("WWW-Authenticate");
        }
        return status + " " + new String(TestHttp.readReply(conn), "UTF-8");
    }

    /** Turns the Focus API on with one API Integration user, "api" with password "secret". */
    private void enableFapi(String authentication) throws Exception {
        ConfigSettings settings = ConfigManager.getStore();
        settings.setBooleanValue(ConfigSettings.enableFAPIServer, true);
        settings.setStringValue(ConfigSettings.fapiServerAuthenticationType, authentication);
        UserList.saveUserList(new String[] { "api" }, new String[] { "API Integration" }, new String[] { "secret" });
    }

    /** The functions that FapiRequestsTest does not already run through the handler. */
    @Test
    public void eachFapiFunctionIsDispatched() throws Exception {
        // Authentication type NONE, yet every call below still passes userName and password in the
        // form.
        enableFapi("NONE");
        int id = printJob("fapi");
        // Each row holds the function name, extra form fields and a regular expression that must
        // occur in the reply; rows run in order, so DeleteJob comes after GetJobs has listed the
        // job.
        String[][] calls = {
            { "GetJobs", "&printerURI=Lobby", "<JobInfo index=\"0\"" },
            { "NotifyPeer", "", "<NotifyPeer [^>]*returnCode=\"0\"" },
            // Without the job list (fapiString) there is nothing to replicate.
            { "ReplicateJobs", "", "<ReplicateJobs [^>]*returnCode=\"FCS9007\"" },
            { "ClusterResynch", "", "<ClusterResynch [^>]*returnCode=\"0\"" },
            { "DeleteJob", "&printerURI=Lobby&jobID=" + id, "<DeleteJob [^>]*returnCode=\"0\"" },
            // Client registration and peer messages are the listener's; a director refuses them.
            { "RegisterClient", "", "<BadRequest " },
            { "DeRegisterClient", "", "<BadRequest " },
            { "AlertPeer", "", "<BadRequest " },
            { "ReplicateClient", "", "<BadRequest " },
            { "FetchJob", "", "returnCode=\"FCS9013\"" },
            { "NoSuchFunction", "", "<UnknownRequest " },
        };
        for (String[] call : calls) {
            String response = fapi("fcsAPIfunc=" + call[0] + "&userName=api&password=secret" + call[1], null);
            // find rather than matches, because the pattern may sit anywhere after the "200 "
            // prefix that fapi adds.
            assertTrue(call[0] + ": " + response, Pattern.compile(call[2]).matcher(response).find());
        }
        // After DeleteJob, Get-Job-Attributes for the same ID gives 0x0407, the code expected
        // earlier for an ID with no job.
        assertEquals(0x0407, jobOperation(9, id));
    }

    @Test
    public void fapiBasicAuthenticationRefusesBadCredentials() throws Exception {
        enableFapi("Basic");
        String form = "fcsAPIfunc=GetServerStatus";
        // Sends no credentials, then a wrong password, then the right one; the first must draw a
        // Basic challenge and the third the GetServerStatus reply.
        assertTrue(fapi(form, null).startsWith("401 Basic realm="));
        assertTrue(fapi(form, "Basic " + Base64.getEncoder().encodeToString("api:wrong".getBytes("UTF-8"))).startsWith("401 "));
        assertTrue(fapi(form, "Basic " + Base64.getEncoder().encodeToString("api:secret".getBytes("UTF-8"))).contains("<GetServerStatus "));
    }

    private static String md5(String text) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with leading
        // zeros, so a digest starting with byte 0x0f still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void fapiDigestAuthenticationAnswersTheChallenge() throws Exception {
        enableFapi("Digest");
        String form = "fcsAPIfunc=GetServerStatus";
        String challenge = fapi(form, null);
        assertTrue(challenge, challenge.startsWith("401 Digest "));
        // Each pattern spans the whole challenge text, so replaceAll leaves only the captured
        // value, e.g. realm="x" becomes x.
        String realm = challenge.replaceAll(".*realm=\"([^\"]*)\".*", "$1");
        String nonce = challenge.replaceAll(".*nonce=\"([^\"]*)\".*", "$1");
        // The last try answers with a nonce that the server never gave out: refused, even with the right password.
        String[][] tries = { { "wrong", nonce, "00000001", "401 " }, { "secret", nonce, "00000002", "200 " },
            { "secret", "0123456789abcdef0123456789abcdef", "00000001", "401 " } };
        for (String[] attempt : tries) {
            // The HTTP Digest answer for qop=auth:
            // MD5(MD5(user:realm:password):nonce:nc:cnonce:auth:MD5(POST:/)), with cnonce
            // "c0ffee"; the right password is sent with nc 00000002, the next count on that nonce
            // after the failed try.
            String answer = md5(md5("api:" + realm + ":" + attempt[0]) + ":" + attempt[1] + ":" + attempt[2] + ":c0ffee:auth:"
                + md5("POST:/"));
            String authorization = "Digest username=\"api\", realm=\"" + realm + "\", nonce=\"" + attempt[1] + "\", uri=\"/\", qop=auth, nc="
                + attempt[2] + ", cnonce=\"c0ffee\", response=\"" + answer + "\"";
            assertTrue(attempt[0] + " " + attempt[1], fapi(form, authorization).startsWith(attempt[3]));
        }
    }

    /** Sends one LPD command line and checks the one-byte acknowledgement. */
    private static void lpd(Socket socket, String command, byte[] content) throws Exception {
        socket.getOutputStream().write(command.getBytes("US-ASCII"));
        // A zero byte is LPD's positive acknowledgement; file content is followed by one zero byte
        // and then acknowledged again.
        assertEquals(command, 0, socket.getInputStream().read());
        if (content != null) {
            socket.getOutputStream().write(content);
            socket.getOutputStream().write(0);
            assertEquals(command, 0, socket.getInputStream().read());
        }
    }

    @Test
    public void lpdReceivesJobIntoItsQueue() throws Exception {
        port = TestProgramData.freePort();
        // Like the IppServer test, this switches port to the LpdServer's own listener.
        LpdServer lpdServer = new LpdServer(port);
        startAndAwait(lpdServer);
        try {
            // LPD control-file lines: H gives the host, P the user, N the source name and l the
            // data file to print as is; the P user is what the queue listing shows later.
            byte[] control = "H127.0.0.1\nPcarol@example.com\nNnotes.txt\nldfA001host\n".getBytes("US-ASCII");
            byte[] data = "%!PS\nshowpage\n".getBytes("US-ASCII");
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(20000);
                // A leading 002 byte with a queue name opens a receive-job session for Lobby;
                // inside it, 002 sends the control file and 003 the data file, each with its byte
                // count and file name.
                lpd(socket, "\002Lobby\n", null);
                lpd(socket, "\002" + control.length + " cfA001host\n", control);
                lpd(socket, "\003" + data.length + " dfA001host\n", data);
            }
            // This job's data file comes before its control file, as the protocol allows.
            byte[] dataFirst = "H127.0.0.1\nPerin@example.com\nNfirst.ps\nldfA002host\n".getBytes("US-ASCII");
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(20000);
                lpd(socket, "\002Lobby\n", null);
                lpd(socket, "\003" + data.length + " dfA002host\n", data);
                lpd(socket, "\002" + dataFirst.length + " cfA002host\n", dataFirst);
            }
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(20000);
                // At the top level, 003 asks for Lobby's short queue state; the space before the
                // newline ends an empty list of users or jobs.
                socket.getOutputStream().write("\003Lobby \n".getBytes("US-ASCII"));
                BufferedReader state = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                assertEquals("Lobby is ready", state.readLine());
                // One line a job in the queue; the state is sent once, and then the connection ends.
                boolean listed = false;
                boolean dataFirstListed = false;
                for (String line; (line = state.readLine()) != null;) {
                    assertNotEquals("Lobby is ready", line);
                    listed |= line.matches("\\d+ carol@example.com \\w+");
                    dataFirstListed |= line.matches("\\d+ erin@example.com \\w+");
                }
                assertTrue(listed);
                assertTrue(dataFirstListed);
            }
            // A state request that the client cuts short, without its list, is still answered.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(5000);
                // The command has no newline at all; shutdownOutput makes the server reach end of
                // stream inside the command, and the shorter timeout keeps a stalled server from
                // holding the test for long.
                socket.getOutputStream().write("\003Lobby".getBytes("US-ASCII"));
                socket.shutdownOutput();
                assertEquals("Lobby is ready", new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine());
            }
            // An unknown queue is refused at once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(20000);
                socket.getOutputStream().write("\002Cellar\n".getBytes("US-ASCII"));
                // A reply byte of 1 instead of 0 is a negative acknowledgement, sent before any
                // file is offered.
                assertEquals(1, socket.getInputStream().read());
            }
        } finally {
            lpdServer.cancel();
        }
    }

    /** A data file sent with a zero count, up to the end of the connection, is stored byte for byte. */
    @Test
    public void lpdStoresDataFileWithoutCountUnchanged() throws Exception {
        port = TestProgramData.freePort();
        LpdServer lpdServer = new LpdServer(port);
        startAndAwait(lpdServer);
        try {
            byte[] control = "H127.0.0.1\nPdave@example.com\nNlabel.pcl\nldfA002host\n".getBytes("US-ASCII");
            // The data includes ESC and bytes above 0x7f, so any character decoding or newline
            // conversion would change what is stored.
            byte[] data = { 0x1b, 'E', (byte) 0x80, (byte) 0xe9, (byte) 0xff, '\n' };
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(20000);
                lpd(socket, "\002Lobby\n", null);
                lpd(socket, "\002" + control.length + " cfA002host\n", control);
                // A count of 0 means the data runs to the end of the connection, so no trailing
                // zero byte is sent: the data is written raw, output is shut down, and the single
                // 0 that is read back is the server's acknowledgement.
                lpd(socket, "\003" + "0 dfA002host\n", null);
                socket.getOutputStream().write(data);
                socket.shutdownOutput();
                assertEquals(0, socket.getInputStream().read());
            }
            boolean stored = false;
            // Every file in the job directory is compared byte for byte, so the test does not
            // depend on the name the server gives the stored file.
            for (File file : new File(ServerSettings.getPrintJobDirectory()).listFiles()) {
                stored |= file.isFile() && Arrays.equals(data, Files.readAllBytes(file.toPath()));
            }
            assertTrue(stored);
        } finally {
            lpdServer.cancel();
        }
    }

    @Test
    public void unsupportedOperationIsRefused() throws Exception {
        // 0x0010 is Pause-Printer, which this server does not implement.
        IPPTransport response = send(request(0x10, 9), new byte[0]);
        assertEquals(0x0501, response.getStatus());
    }
}
