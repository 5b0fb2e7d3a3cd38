package com.sollavik.focus.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigManager2;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.webserver.ipp.IPPOperation;
import com.sollavik.focus.stubs.hub.HubStub;
import com.sollavik.focus.stubs.pms.PmsStubServer;
import com.sollavik.focus.stubs.printer.PrinterStub;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Client notification: the server as StartDirector starts it registers with the hub stand-in,
 * and a job the hub then announces is collected from it and printed to the printer stand-in; the
 * PMS stand-in is told of a printed job that carries PMS data.
 */
public class StartDirectorHubTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static HubStub hub;
    private static PrinterStub printer;
    private static PmsStubServer pms;

    @BeforeClass
    public static void startServer() throws Exception {
        // Both system properties are set before StartDirector.main runs, and Director.properties
        // is written into the same data folder.
        File data = tmp.newFolder("data");
        System.setProperty("vm.name", "DirectorCore");
        System.setProperty("working.directory.path", data.getPath());

        hub = new HubStub(0);
        hub.start();
        printer = new PrinterStub(0, 0, 0);
        printer.start();
        pms = new PmsStubServer(0);
        pms.start();

        // Builds on the shared base settings for this data folder and a separate job folder; the
        // trailing digit of each key indexes the printer or remote listener it belongs to.
        Map<String, String> settings = TestProgramData.serverSettings(data, tmp.newFolder("jobs"));
        settings.put("NumOfPrinters", "1");
        settings.put("PrinterURL0", "RawDesk");
        settings.put("PrinterName0", "tcp://127.0.0.1:" + printer.getRawPort());
        settings.put("NumOfRemoteListeners", "1");
        settings.put("EnableClientNotification0", "true");
        settings.put("RemoteComm0", "true");
        settings.put("ProxyServerIP0", "127.0.0.1");
        settings.put("DirectPort0", Integer.toString(hub.getPort()));
        settings.put("ProxyUsesSSL0", "false");
        settings.put("Password0", "secret");
        settings.put("CheckJobsServiceEnabled0", "false");
        settings.put("CheckJobsServicePort0", "631");
        settings.put("EnablePMSNotification", "true");
        settings.put("PMSNotificationURL", "http://127.0.0.1:" + pms.getPort() + "/BlindJobNotice");
        ConfigManager2.createFile(new File(data, "Director.properties").getPath(), settings);

        // The tests below keep polling the server after main returns, so the server must keep
        // running once main has started it.
        StartDirector.main(new String[0]);
    }

    @AfterClass
    public static void stopStandIns() {
        hub.stop();
        printer.stop();
        pms.stop();
    }

    @Test
    public void announcedJobIsCollectedAndPrinted() throws Exception {
        // Registration happens asynchronously after start, so the hub's request log is polled for
        // up to 20 seconds before the assertion.
        long deadline = System.currentTimeMillis() + 20000;
        while (!hub.getRequests().contains("RegisterClient") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(hub.getRequests().contains("RegisterClient"));

        // a stored job under the id that the counter would give bare
        JobManager.getInstance().addJob(DirectorPJAFileWriterTest.job(777, "RawDesk", "alice", DocumentInfo.STATUS_HELD), true, false);
        // Set after the job is stored, so the next id drawn is 777. The hub's job is stored as 777
        // with the offset digits appended, so the held job at plain 777 must keep the name doc777.
        ConfigManager.getStore().setInt(ConfigSettings.nextJobID, 777);
        byte[] document = "job from the hub\n".getBytes("US-ASCII");
        // This job carries no PMS data (null), so it should raise no PMS notice.
        hub.addJob("RawDesk", "hub memo", "bob", document, null);

        boolean printed = false;
        deadline = System.currentTimeMillis() + 30000;
        while (!printed && System.currentTimeMillis() < deadline) {
            // Each pass asks for one job more than already received and gives up after 500 ms. It
            // then scans every job received so far for these exact bytes, until the 30-second
            // deadline.
            for (PrinterStub.Job job : printer.waitForJobs(printer.getJobs().size() + 1, 500)) {
                printed |= Arrays.equals(document, job.data);
            }
        }
        assertTrue(printed);
        // The document reached the printer only through the hub, so the server must have asked the
        // hub both for its job list and for the job's data.
        assertTrue(hub.getRequests().contains("GetJobs"));
        assertTrue(hub.getRequests().contains("GetJobData"));
        assertEquals("doc777", JobManager.getInstance().getJob(new JobIdQuery(777)).documentName);
        assertEquals("hub memo", JobManager.getInstance().getJob(new JobIdQuery(Integer.parseInt("777" + IPPOperation.getJobIdOffset()))).documentName);
    }

    @Test
    public void pmsReceiverIsToldOfAPrintedJobWithPmsData() throws Exception {
        // Carries the PMS data room=101, which the notice carries URL-encoded as room%3D101.
        hub.addJob("RawDesk", "room charge", "carol", "pms job\n".getBytes("US-ASCII"), "room=101");
        long deadline = System.currentTimeMillis() + 30000;
        while (pms.getNotices().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Exactly one notice is expected, because the other test's hub job carried no PMS data,
        // whichever test runs first.
        assertEquals(1, pms.getNotices().size());
        assertTrue(pms.getNotices().get(0).contains("sessionMetaData=room%3D101"));
    }
}
