package com.sollavik.focus.director;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.commands.ReleaseJobCommand;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigManager2;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.pii.IPPTransport;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.director.rmi.Director;
import com.sollavik.focus.stubs.printer.PrinterStub;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server as StartDirector starts it, in a temporary program-data folder with free ports: it
 * listens on its IPP, queue-monitor, LPD and IPC ports, and a job sent to it by IPP Print-Job is
 * printed, with automatic polling, to the printer stand-in by IPP, LPR and raw TCP, and to a
 * file:// folder; a held job is printed once ReleaseJob releases it.
 */
public class StartDirectorTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static PrinterStub printer;
    /**
     * These three ports are chosen by freePort before the settings are written. listensOnItsPorts
     * connects to each of them.
     */
    private static int ippPort;
    private static int ipcPort;
    private static int queueMonitorPort;
    /**
     * Only FileDesk writes into this folder, which is why the file test can require exactly one
     * file.
     */
    private static File outFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = tmp.newFolder("data");
        outFolder = tmp.newFolder("out");
        System.setProperty("vm.name", "DirectorCore");
        System.setProperty("working.directory.path", data.getPath());

        printer = new PrinterStub(0, 0, 0);
        printer.start();
        ippPort = TestProgramData.freePort();
        ipcPort = TestProgramData.freePort();
        queueMonitorPort = TestProgramData.freePort();

        Map<String, String> settings = new HashMap<String, String>();
        settings.put("IPCPort", Integer.toString(ipcPort));
        // ippPort is written as DefaultPort, where printJob sends its requests, and
        // queueMonitorPort as LocalPort.
        settings.put("DefaultPortEnabled", "true");
        settings.put("DefaultPort", Integer.toString(ippPort));
        settings.put("LocalPort", Integer.toString(queueMonitorPort));
        settings.put("PrintJobDir", tmp.newFolder("jobs").getPath());
        settings.put("LogDirectory", data.getPath());
        settings.put("LocalComm", "true");
        settings.put("PollingRate", "1");
        settings.put("LPDPortEnabled", "true");
        // This count must match the five rows below. Row i becomes PrinterURLi, the name that IPP
        // requests use in their path, and PrinterNamei, the device address.
        settings.put("NumOfPrinters", "5");
        // LpdLoop's address is this server's own LPD port, with queue RawDesk, so a job sent to it
        // comes back in by LPR and goes out raw.
        String[][] printers = {
            { "IppDesk", "ipp://127.0.0.1:" + printer.getIppPort() + "/printers/desk" },
            { "LprDesk", "lpr://127.0.0.1:" + printer.getLprPort() + "/desk" },
            { "RawDesk", "tcp://127.0.0.1:" + printer.getRawPort() },
            { "FileDesk", "file://" + outFolder.getPath() },
            { "LpdLoop", "lpr://127.0.0.1:" + StartDirector.LPD_PORT + "/RawDesk" } };
        for (int i = 0; i < printers.length; i++) {
            settings.put("PrinterURL" + i, printers[i][0]);
            settings.put("PrinterName" + i, printers[i][1]);
        }
        // The file is written before main, so the server starts on these settings.
        ConfigManager2.createFile(new File(data, "Director.properties").getPath(), settings);

        StartDirector.main(new String[0]);
    }

    @AfterClass
    public static void stopPrinter() {
        printer.stop();
    }

    /** Sends an IPP Print-Job for the given printer to the server; returns the IPP status. */
    private static int printJob(String printerName, byte[] document) throws Exception {
        IPPTransport request = new IPPTransport(true);
        // Version 0x0101 and operation 2 make this an IPP 1.1 Print-Job; the request id is echoed
        // in the reply.
        request.setVersion((short) 0x0101);
        request.setOperationID((short) 2);
        request.setRequestID(1);
        // Each attribute goes in the operation-attributes group (1) with the value tag of its
        // syntax: charset, natural language, URI, name and MIME type. Charset and language come
        // first, as IPP requires.
        request.setAttributeValue((byte) 1, "attributes-charset", (byte) 71, "utf-8", false);
        request.setAttributeValue((byte) 1, "attributes-natural-language", (byte) 72, "en-us", false);
        // The printer is named by its PrinterURL value, and the HTTP URL below uses the same path.
        request.setAttributeValue((byte) 1, "printer-uri", (byte) 69, "ipp://127.0.0.1:" + ippPort + "/" + printerName, false);
        request.setAttributeValue((byte) 1, "requesting-user-name", (byte) 66, "alice", false);
        request.setAttributeValue((byte) 1, "job-name", (byte) 66, "memo", false);
        request.setAttributeValue((byte) 1, "document-format", (byte) 73, "application/octet-stream", false);

        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + ippPort + "/" + printerName).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/ipp");
        conn.setReadTimeout(20000);
        // The document bytes follow the encoded attributes in the same request body.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request.getIPPFormattedData());
            out.write(document);
        }
        // HTTP 200 shows only that the exchange succeeded; the IPP status is parsed from the body
        // and returned, and 0 means successful-ok.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            byte[] reply = new byte[8192];
            int length = 0;
            // The loop ends at end of stream (-1) or once the buffer is full, since a read of zero
            // length returns 0.
            for (int n; (n = in.read(reply, length, reply.length - length)) > 0;) {
                length += n;
            }
            // The bytes are trimmed to the length actually read, so the parser sees only the
            // reply.
            byte[] body = new byte[length];
            System.arraycopy(reply, 0, body, 0, length);
            return new IPPTransport(false, body).getStatus();
        }
    }

    /** Waits for the printer to receive the document by the given protocol. */
    private static PrinterStub.Job awaitJob(String protocol, byte[] document) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Each pass waits up to 500 ms for one more job, then checks all jobs received so far,
            // from any test, for a match on both protocol and bytes. After 20 seconds it throws
            // AssertionError.
            for (PrinterStub.Job job : printer.waitForJobs(printer.getJobs().size() + 1, 500)) {
                if (job.protocol.equals(protocol) && Arrays.equals(document, job.data)) {
                    return job;
                }
            }
        }
        throw new AssertionError("The document did not reach the printer by " + protocol);
    }

    @Test
    public void listensOnItsPorts() throws Exception {
        // A connect throws if nothing listens, which fails the test. LPD_PORT is fixed by
        // StartDirector rather than picked free.
        new Socket("127.0.0.1", ippPort).close();
        new Socket("127.0.0.1", ipcPort).close();
        new Socket("127.0.0.1", queueMonitorPort).close();
        new Socket("127.0.0.1", StartDirector.LPD_PORT).close();
    }

    @Test
    public void ippJobIsPrintedToEachKindOfDevice() throws Exception {
        byte[] document = "%!PS\n(hello) show showpage\n".getBytes("US-ASCII");
        // Status 0 means the server accepted the job, not that it has printed; the awaits below
        // check printing.
        assertEquals(0, printJob("IppDesk", document));
        assertEquals(0, printJob("LprDesk", document));
        assertEquals(0, printJob("RawDesk", document));
        assertEquals(0, printJob("FileDesk", document));

        awaitJob("ipp", document);
        assertEquals("desk", awaitJob("lpr", document).name);
        awaitJob("raw", document);

        // The file device is checked on disk: wait until the folder lists a file, then require
        // exactly one, holding the same bytes.
        long deadline = System.currentTimeMillis() + 20000;
        File[] written = outFolder.listFiles();
        while (written.length == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            written = outFolder.listFiles();
        }
        assertEquals(1, written.length);
        assertArrayEquals(document, java.nio.file.Files.readAllBytes(written[0].toPath()));
    }

    /** LpdLoop sends its jobs by LPR to this server's own LPD queue RawDesk, which prints them raw. */
    @Test
    public void lpdJobIsPrinted() throws Exception {
        byte[] document = "through LPD\n".getBytes("US-ASCII");
        assertEquals(0, printJob("LpdLoop", document));
        awaitJob("raw", document);
    }

    @Test
    public void printedJobsAreListedOverRmiWithTheirPrintCount() throws Exception {
        byte[] document = "plain text\n".getBytes("US-ASCII");
        assertEquals(0, printJob("RawDesk", document));
        long deadline = System.currentTimeMillis() + 20000;
        boolean printed = false;
        while (!printed && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            // The RMI document list is polled every 200 ms. Any RawDesk entry with a print count
            // of 1 and the printed status satisfies the check.
            for (DocumentInfo job : Director.getInstance().getDocumentList()) {
                printed |= "RawDesk".equals(job.sollavikID) && job.printCount == 1
                    && job.status == DocumentInfo.d_FOCUS_PRINTED.shortValue();
            }
        }
        assertTrue(printed);
    }

    @Test
    public void releaseJobPrintsAHeldJob() throws Exception {
        // Saves an admin account whose name and password match the credentials the release command
        // sends below.
        UserList.saveUserList(new String[] { "admin" }, new String[] { "Administrator" }, new String[] { "secret" });
        DocumentInfo job = new DocumentInfo();
        job.jobId = 900;
        job.sollavikID = "RawDesk";
        job.userEmail = "alice";
        job.documentName = "held memo";
        job.status = DocumentInfo.STATUS_HELD;
        byte[] document = "held until released\n".getBytes("US-ASCII");
        // The document is written to the job's data file before the job is added, so the data is
        // already there when the job is released.
        java.nio.file.Files.write(job.getDataFile().toPath(), document);
        JobManager.getInstance().addJob(job, true, false);

        // Names the RawDesk printer by URI and the held job by its id, 900.
        ReleaseJobCommand release = new ReleaseJobCommand("ipp://127.0.0.1/printers/RawDesk", Integer.valueOf(900));
        release.setCredentials(new Credentials("admin", "secret"));
        release.setEndUserCredentials(new Credentials("admin", "secret"));
        String reply = release.getCommandResponse();
        // The reply is passed as the failure message, so a refused release shows the server's
        // answer.
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        awaitJob("raw", document);
    }

    /** Jobs are stored under the counter followed by the offset digit; a counter set back skips the ids in use. */
    @Test
    public void newJobSkipsTheIdsOfStoredJobs() throws Exception {
        // Trace: stored jobs take 5550 and 5560, and the counter is set back to 555. Counter
        // values 555 and 556 would give 5550 and 5560, both in use, so the new job lands on 557,
        // that is 5570. The stored 5550 keeps the name doc5550.
        for (int id : new int[] { 5550, 5560 }) {
            JobManager.getInstance().addJob(DirectorPJAFileWriterTest.job(id, "RawDesk", "alice", DocumentInfo.STATUS_HELD), true, false);
        }
        ConfigManager.getStore().setInt(ConfigSettings.nextJobID, 555);
        assertEquals(0, printJob("RawDesk", "after a restart\n".getBytes("US-ASCII")));
        assertEquals("doc5550", JobManager.getInstance().getJob(new JobIdQuery(5550)).documentName);
        assertEquals("memo", JobManager.getInstance().getJob(new JobIdQuery(5570)).documentName);
    }

    @Test
    public void licenseTestAnswersNotLicensed() {
        // Expected to return false with the settings written in setup.
        assertFalse(StartDirector.testLicense());
    }
}
