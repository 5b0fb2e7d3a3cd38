/*
 * Runs FAPI requests end to end. Each test seeds jobs straight into the job store, posts a
 * form-encoded fcsAPIfunc request to a NettyWebServer on a free local port, and then checks both
 * the XML reply and the job's status read back from the store. The class-level setup sets vm.name
 * to DirectorCore and installs program data once. The per-test setup points the store at fresh
 * temporary folders, configures one printer, Lobby, and saves a single admin user. The server is
 * started last, after those settings are written. Errors are matched against the XML attributes of
 * the configured error entries rather than against fixed text.
 */
package com.sollavik.focus.common.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.TestHttp;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.commands.HoldJobCommand;
import com.sollavik.focus.common.commands.NotifyPeerCommand;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.user.UserList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FAPI requests sent over a real socket on 127.0.0.1 to a director's NettyWebServer, whose
 * FocusRequestHandler builds each command and runs it against the job store.
 */
public class FapiRequestsTest {

    /**
     * Credential suffix appended to most requests; it matches the only user saved in start(), so
     * these requests pass the permission checks.
     */
    private static final String ADMIN = "&userName=admin&password=secret";

    /**
     * Shared by every test in the class, because installSettings writes program data into it only
     * once.
     */
    @ClassRule
    public static TemporaryFolder programData = new TemporaryFolder();

    /**
     * A new folder for each test, so every test gets empty job and output directories.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int port;
    private NettyWebServer server;
    /**
     * The store the server answers from; tests add jobs to it directly and read statuses back from
     * it.
     */
    private JobManager store;

    @BeforeClass
    public static void installSettings() throws Exception {
        System.setProperty("vm.name", "DirectorCore");
        TestProgramData.install(programData.getRoot());
    }

    @Before
    public void start() throws Exception {
        ConfigSettings settings = ConfigManager.getStore();
        // Each test spools into its own empty jobs folder, so job ids reused across tests cannot
        // meet old jobs.
        settings.setStringValue(ConfigSettings.printJobDir, tmp.newFolder("jobs").getPath());
        settings.setBooleanValue(ConfigSettings.spoolLocally, true);
        settings.setBooleanValue(ConfigSettings.enableFAPIServer, true);
        settings.setBooleanValue(ConfigSettings.localComm, true);
        settings.setInt(ConfigSettings.numOfPrinters, 1);
        settings.setStringAt(ConfigSettings.printerURL, "Lobby", 0);
        settings.setStringAt(ConfigSettings.printerName, "file://" + tmp.newFolder("out").getPath(), 0);
        // One user, admin, with the Administrator role and password secret, which is what ADMIN
        // sends.
        UserList.saveUserList(new String[] { "admin" }, new String[] { "Administrator" }, new String[] { "secret" });
        store = PJAFileWriterLocator.getPJAFileWriter();
        // Called after all the settings above are written and before any test adds a job.
        store.processConfigChange();

        // A fresh port for each test; stop() cancels the server afterwards, so the next test can
        // start its own.
        port = TestProgramData.freePort();
        server = TestHttp.startWebServer(port);
    }

    @After
    public void stop() {
        server.cancel();
    }

    /**
     * Adds a job for Lobby owned by alice, with the release code stored in deliverToID, and
     * returns it so a test can reach its data file.
     */
    private DocumentInfo job(int id, Short status, String releaseCode) {
        DocumentInfo job = new DocumentInfo();
        job.jobId = id;
        job.sollavikID = "Lobby";
        job.userEmail = "alice";
        job.deliverToID = releaseCode;
        job.documentName = "doc" + id;
        job.status = status;
        store.addJob(job, true, false);
        return job;
    }

    /** POSTs a FAPI request form and returns the reply body. */
    private String fapi(String form) throws Exception {
        // The body is fcsAPIfunc= followed by the caller's text as given, not URL-encoded. The
        // function name therefore comes first and any further fields follow as &name=value.
        HttpURLConnection conn = TestHttp.post("http://127.0.0.1:" + port + "/", "application/x-www-form-urlencoded", null,
                ("fcsAPIfunc=" + form).getBytes("UTF-8"));
        // Refused requests also answer 200, because their failures are reported inside the XML
        // body, so every call must pass this check.
        assertEquals(200, conn.getResponseCode());
        return new String(TestHttp.readReply(conn), "UTF-8");
    }

    /**
     * Returns the XML attribute text of the named error entry; a reply that carries that error
     * contains this text.
     */
    private static String error(String key) {
        return AppEnvironment.getConfigObject(key).getXmlAttributes();
    }

    private short status(int id) {
        return store.getJob(new JobIdQuery(id)).status;
    }

    @Test
    public void checkJobsCountsThePendingJobsOfThePrinter() throws Exception {
        // Only pending jobs are counted. Job 1 is pending and job 2 is only received, so the reply
        // must end with num_jobs=1.
        job(1, DocumentInfo.STATUS_PENDING, "");
        job(2, DocumentInfo.STATUS_RECEIVED, "");
        String reply = fapi("CheckJobs&printerURI=Lobby" + ADMIN);
        assertTrue(reply, reply.endsWith("num_jobs=1"));
    }

    @Test
    public void getJobAndItsDataByReleaseCode() throws Exception {
        DocumentInfo job = job(3, DocumentInfo.STATUS_PENDING, "R42");
        // Writes print data so that GetJobData has bytes to return.
        try (OutputStream out = new FileOutputStream(job.getDataFile())) {
            out.write("%!PS job three".getBytes("US-ASCII"));
        }
        // No user credentials are sent; the matching release code R42 is enough for success, while
        // R43 is refused with the permission-denied error.
        String reply = fapi("GetJob&jobID=3&releaseCode=R42");
        assertTrue(reply, reply.contains("returnCode=\"0\"") && reply.contains("doc3"));
        reply = fapi("GetJob&jobID=3&releaseCode=R43");
        assertTrue(reply, reply.contains(error("FAPIPermissionDenied")));

        // GetJobData answers with the raw data file rather than XML, so the reply must equal the
        // written bytes exactly.
        assertEquals("%!PS job three", fapi("GetJobData&jobID=3&releaseCode=R42"));
        reply = fapi("GetJobData&jobID=3&releaseCode=R43");
        assertTrue(reply, reply.contains(error("FAPIPermissionDenied")));
    }

    @Test
    public void releaseJobHandsAHeldJobToTheDispatcher() throws Exception {
        job(4, DocumentInfo.STATUS_HELD, "");
        job(5, DocumentInfo.STATUS_HELD, "");
        String reply = fapi("ReleaseJob&jobID=4" + ADMIN);
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        // After a release the status may be either of two codes, so both are accepted.
        short released = status(4);
        assertTrue("status " + released, released == DocumentInfo.ATTR_CODE_4.shortValue()
                || released == DocumentInfo.ATTR_CODE_12.shortValue());

        // Releasing with outputPort=null discards job 5 instead of printing it. A second release
        // of the discarded job is then refused with the job-state error.
        reply = fapi("ReleaseJob&jobID=5&outputPort=null" + ADMIN);
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        assertEquals(DocumentInfo.STATUS_DISCARDED.shortValue(), status(5));
        reply = fapi("ReleaseJob&jobID=5" + ADMIN);
        assertTrue(reply, reply.contains(error("FAPIJobStatePreventsAction")));
    }

    @Test
    public void holdUpdateAndCancelJobThroughTheRequestHandler() throws Exception {
        job(6, DocumentInfo.STATUS_RECEIVED, "");
        // Holding a received job moves it to HELD.
        String reply = fapi("HoldJob&jobID=6" + ADMIN);
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        assertEquals(DocumentInfo.STATUS_HELD.shortValue(), status(6));

        // UpdateJob sets printCount and stores integratorData under the extension
        // pon-ext-integratorData.
        reply = fapi("UpdateJob&jobID=6&printCount=1&integratorData=abc" + ADMIN);
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        DocumentInfo updated = store.getJob(new JobIdQuery(6));
        assertEquals(1, updated.printCount);
        assertEquals("abc", updated.getExtension("pon-ext-integratorData"));
        // The second update, with printCount 1 again and no integratorData, is refused as an
        // invalid attribute value.
        reply = fapi("UpdateJob&jobID=6&printCount=1" + ADMIN);
        assertTrue(reply, reply.contains(error("FAPIInvalidAttributeValueFound")));

        job(8, DocumentInfo.STATUS_PENDING, "");
        // The reply element is named after the function, and the pending job ends up CANCELLED.
        reply = fapi("CancelJob&jobID=8" + ADMIN);
        assertTrue(reply, reply.contains("<CancelJob ") && reply.contains("returnCode=\"0\""));
        assertEquals(DocumentInfo.STATUS_CANCELLED.shortValue(), status(8));

        // A job id that is not a number, x6, gets return code FCS9005, and the message ends by
        // naming the jobID field.
        reply = fapi("HoldJob&jobID=x6" + ADMIN);
        assertTrue(reply, reply.contains(" returnCode=\"FCS9005\" ") && reply.endsWith(" - jobID.\" />"));
    }

    /** A password with '&' and '+' reaches the server as typed. */
    @Test
    public void holdJobRequestKeepsAPasswordWithAmpersandAndPlus() throws Exception {
        // Gives admin a password containing '&' and '+'. In a raw form body these would split a
        // field or decode as a space.
        UserList.saveUserList(new String[] { "admin" }, new String[] { "Administrator" }, new String[] { "pa&ss+1" });
        job(10, DocumentInfo.STATUS_RECEIVED, "");
        HoldJobCommand hold = new HoldJobCommand("Lobby", 10);
        hold.setCredentials(new Credentials("admin", "pa&ss+1"));
        // Sends the request string built by HoldJobCommand; fapi() adds fcsAPIfunc= back, so that
        // prefix is cut off first. The hold only succeeds if the command encodes the password so
        // that it decodes intact.
        String reply = fapi(hold.getRequestString().substring("fcsAPIfunc=".length()));
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        assertEquals(DocumentInfo.STATUS_HELD.shortValue(), status(10));
    }

    /** A peer's notice carries the IPP code in job_state and the sender's own status in job_state_internal. */
    @Test
    public void notifyPeerKeepsTheSendersJobState() throws Exception {
        // Job 9 is never added to the store here; after the notice, the store holds it with the
        // sender's RECEIVED status.
        DocumentInfo sent = new DocumentInfo();
        sent.jobId = 9;
        sent.sollavikID = "Lobby";
        sent.status = DocumentInfo.STATUS_RECEIVED;
        NotifyPeerCommand notice = new NotifyPeerCommand();
        notice.setDocumentInfo(sent);
        notice.setCredentials(new Credentials("admin", "secret"));
        String reply = fapi(notice.getRequestString().substring("fcsAPIfunc=".length()));
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        assertEquals(DocumentInfo.STATUS_RECEIVED.shortValue(), status(9));
    }

    /** The jobs of a ReplicateJobs request come as an XML body, which is read as it was sent. */
    @Test
    public void replicateJobsTakesAnXmlBodyWithAPercentSign() throws Exception {
        // The job name holds "% c", which is not a valid percent escape, so the body has to be
        // read as sent rather than form-decoded.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n<ReplicateJobs>\r\n"
                + "<PrintJob index=\"0\" >\r\n<jobName>100% cotton</jobName>\r\n</PrintJob>\r\n</ReplicateJobs>\r\n";
        // The function name and credentials travel in the query string, because the body is XML
        // sent as text/xml.
        HttpURLConnection conn = TestHttp.post("http://127.0.0.1:" + port + "/?fcsAPIfunc=ReplicateJobs" + ADMIN, "text/xml", null,
                xml.getBytes("UTF-8"));
        String reply = new String(TestHttp.readReply(conn), "UTF-8");
        assertTrue(reply, reply.contains("<ReplicateJobs ") && reply.contains("returnCode=\"0\""));
    }

    @Test
    public void serverStatusAndResynchTimestampNeedTheAdministrator() throws Exception {
        job(7, DocumentInfo.STATUS_PENDING, "");
        // Job 7 is the only job in this test's store, so totalJobCount is 1.
        String reply = fapi("GetServerStatus" + ADMIN);
        assertTrue(reply, reply.contains("<totalJobCount>1</totalJobCount>"));
        reply = fapi("GetServerStatus&userName=admin&password=wrong");
        assertTrue(reply, reply.contains(error("FAPIPermissionDenied")));

        // In a fresh store the resynch timestamp is 0. With a wrong password, both this request
        // and GetServerStatus are refused.
        reply = fapi("GetResynchTimestamp" + ADMIN);
        assertTrue(reply, reply.contains("returnCode=\"0\"") && reply.contains("<timestamp>0</timestamp>"));
        reply = fapi("GetResynchTimestamp&userName=admin&password=wrong");
        assertTrue(reply, reply.contains(error("FAPIPermissionDenied")));
    }
}
