/*
 * Before each test the JVM runs as DirectorCore with a fresh print-job folder, local spooling, a
 * single admin user, and two jobs in the store that PJAFileWriterLocator returns: 101 for alice,
 * received, and 102 for bob, pending. Director commands are built with asAdmin and answer through
 * getCommandResponse; peer commands are built with asPeer, run with process, and answer through
 * getResponse. A reply is checked for returnCode="0" or for the XML attributes of an error's
 * config object, and the job's state is then read back from the store by id. vm.name is saved
 * before each test and restored after it, because both the setup and asPeer change it.
 */
package com.sollavik.focus.common.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.JobManager;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobIdQuery;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.webserver.ClientReplicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FAPI job commands run on a director against its job store, with real jobs in a temporary
 * print-job directory.
 */
public class JobCommandsTest {

    /**
     * The jobs built by job all have sollavikID Lobby, the same name as this URI's last path
     * segment.
     */
    private static final String PRINTER = "ipp://127.0.0.1/printers/Lobby";

    /**
     * A class rule, because TestProgramData.install keeps whichever program-data folder the JVM
     * chose first.
     */
    @ClassRule
    public static TemporaryFolder programData = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File jobDir;
    private String vmName;
    private JobManager store;

    @BeforeClass
    public static void installSettings() throws Exception {
        TestProgramData.install(programData.getRoot());
    }

    @Before
    public void configure() throws Exception {
        // May be null, in which case restore clears the property instead of setting it.
        vmName = System.getProperty("vm.name");
        System.setProperty("vm.name", "DirectorCore");
        jobDir = tmp.newFolder("jobs");
        ConfigSettings settings = ConfigManager.getStore();
        // jobDir comes from the per-test rule, so job files from one test never reach the next.
        settings.setStringValue(ConfigSettings.printJobDir, jobDir.getPath());
        settings.setBooleanValue(ConfigSettings.spoolLocally, true);
        // With admin/secret as the only user, "secret" passes and "wrong" gets
        // FAPIPermissionDenied.
        UserList.saveUserList(new String[] { "admin" }, new String[] { "Administrator" }, new String[] { "secret" });

        store = PJAFileWriterLocator.getPJAFileWriter();
        // Runs after the settings change and before any job is added; the .PJA check in
        // notifyPeerAddsAndRemovesAJob shows the store then writes into jobDir.
        store.processConfigChange();
        // The tests depend on these states: hold and delete act on 101, cancel on 102, and the
        // denied hold expects 101 to remain received.
        store.addJob(job(101, "alice", DocumentInfo.STATUS_RECEIVED), true, false);
        store.addJob(job(102, "bob", DocumentInfo.STATUS_PENDING), true, false);
    }

    @After
    public void restore() {
        if (vmName == null) {
            System.clearProperty("vm.name");
        } else {
            System.setProperty("vm.name", vmName);
        }
    }

    /**
     * The status constants are Short objects, which is why the assertions compare with
     * shortValue().
     */
    private static DocumentInfo job(int id, String owner, Short status) {
        DocumentInfo job = new DocumentInfo();
        job.jobId = id;
        job.sollavikID = "Lobby";
        job.userEmail = owner;
        job.documentName = "doc" + id;
        job.status = status;
        return job;
    }

    /**
     * Both credential slots get the same admin login, so one wrong password makes both of them
     * wrong.
     */
    private static <T extends FocusCommand> T asAdmin(T command, String password) {
        command.setCredentials(new Credentials("admin", password));
        command.setEndUserCredentials(new Credentials("admin", password));
        return command;
    }

    /**
     * An error reply is matched as a substring against these attributes.
     */
    private static String error(String key) {
        return AppEnvironment.getConfigObject(key).getXmlAttributes();
    }

    @Test
    public void holdJobHoldsAQueuedJob() {
        String reply = asAdmin(new HoldJobCommand(PRINTER, 101), "secret").getCommandResponse();
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        assertEquals(DocumentInfo.STATUS_HELD.shortValue(), store.getJob(new JobIdQuery(101)).status);
    }

    @Test
    public void cancelJobCancelsAndRefusesAFinishedJob() {
        String reply = asAdmin(new CancelJobCommand(PRINTER, 102), "secret").getCommandResponse();
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        assertEquals(DocumentInfo.STATUS_CANCELLED.shortValue(), store.getJob(new JobIdQuery(102)).status);

        // 102 is already cancelled by now, so a second cancel must be refused with
        // FAPIJobStatePreventsAction.
        reply = asAdmin(new CancelJobCommand(PRINTER, 102), "secret").getCommandResponse();
        assertTrue(reply, reply.contains(error("FAPIJobStatePreventsAction")));
    }

    @Test
    public void deleteJobRemovesRecordAndFiles() throws Exception {
        DocumentInfo job = store.getJob(new JobIdQuery(101));
        // The data file is created so that its removal can be checked; the .PJA file already
        // exists from addJob.
        assertTrue(job.getDataFile().createNewFile());
        String reply = asAdmin(new DeleteJobCommand(PRINTER, 101), "secret").getCommandResponse();
        assertTrue(reply, reply.contains("returnCode=\"0\""));
        assertNull(store.getJob(new JobIdQuery(101)));
        assertFalse(job.getDataFile().exists());
        assertFalse(job.getPjaFile().exists());
    }

    @Test
    public void getJobsListsJobsOfTheOwner() {
        GetJobsCommand all = asAdmin(new GetJobsCommand(), "secret");
        all.setPrinterURIs(new String[] { "*" });
        // Splitting on the marker gives one piece more than the number of entries, so 3 means both
        // jobs and 2 means only bob's.
        assertEquals(3, all.getCommandResponse().split("<JobInfo index=").length);

        GetJobsCommand mine = asAdmin(new GetJobsCommand(), "secret");
        mine.setPrinterURIs(new String[] { "*" });
        mine.setJobOwner("bob");
        String reply = mine.getCommandResponse();
        assertEquals(2, reply.split("<JobInfo index=").length);
        assertTrue(reply, reply.contains("doc102"));
    }

    @Test
    public void notifyPeerAddsAndRemovesAJob() {
        NotifyPeerCommand add = asAdmin(new NotifyPeerCommand(), "secret");
        add.setDocumentInfo(job(103, "carol", DocumentInfo.STATUS_RECEIVED));
        assertTrue(add.getCommandResponse().contains("returnCode=\"0\""));
        assertEquals("carol", store.getJob(new JobIdQuery(103)).userEmail);
        // The file name is the job id zero-padded to ten digits plus .PJA, so job 103 gives
        // 0000000103.PJA.
        assertTrue(new File(jobDir, "0000000103.PJA").exists());

        NotifyPeerCommand remove = asAdmin(new NotifyPeerCommand(), "secret");
        // The same id sent with STATUS_REMOVED deletes the record instead of adding one.
        remove.setDocumentInfo(job(103, "carol", DocumentInfo.STATUS_REMOVED));
        assertTrue(remove.getCommandResponse().contains("returnCode=\"0\""));
        assertNull(store.getJob(new JobIdQuery(103)));
    }

    @Test
    public void printerListWithATrailingSemicolonAndSpace() {
        // From "/Lobby; " the leading slash and the trailing "; " are dropped, leaving Lobby as
        // the first URI.
        String[] uris = JobsCommand.getPrinterURIs("/Lobby; ");
        assertEquals("Lobby", uris[0]);
    }

    @Test
    public void unknownJobAndBadCredentialsGetErrorReplies() {
        // Job 999 was never added, so the lookup fails before any state change.
        String reply = asAdmin(new HoldJobCommand(PRINTER, 999), "secret").getCommandResponse();
        assertTrue(reply, reply.contains(error("FAPIJobNotFound")));

        reply = asAdmin(new HoldJobCommand(PRINTER, 101), "wrong").getCommandResponse();
        assertTrue(reply, reply.contains(error("FAPIPermissionDenied")));
        // The denied hold must leave 101 unchanged.
        assertEquals(DocumentInfo.STATUS_RECEIVED.shortValue(), store.getJob(new JobIdQuery(101)).status);
    }

    /**
     * Builds a peer command as the listener's replication runnables do, with the peer ID and the
     * given password, and runs it as a listener. The tree has no listener job store, so the
     * director's store stands in for it.
     */
    private static <T extends FocusCommand> T asPeer(T command, String password) {
        // The @After method puts vm.name back after the test.
        System.setProperty("vm.name", "ListenerCore");
        // The peer password in the store is what the command's password is checked against, so
        // "peerpw" passes and "wrong" is refused.
        ConfigManager.getStore().setStringValue(ConfigSettings.password, "peerpw");
        command.setCredentials(new Credentials(FocusCommand.getPeerID(), password));
        return command;
    }

    @Test
    public void replicateJobTakesAPrintedJobAndARemoval() throws Exception {
        DocumentInfo local = store.getJob(new JobIdQuery(101));
        // The data file is created so the test can see that a printed replication deletes it.
        assertTrue(local.getDataFile().createNewFile());
        ReplicateJobCommand printed = asPeer(new ReplicateJobCommand(), "peerpw");
        printed.setDocumentInfo(job(101, "alice", DocumentInfo.d_FOCUS_PRINTED));
        printed.process();
        assertTrue(printed.getResponse(), printed.getResponse().contains("returnCode=\"0\""));
        assertEquals(DocumentInfo.d_FOCUS_PRINTED.shortValue(), store.getJob(new JobIdQuery(101)).status);
        // Being replicated as printed removes the local data file as well as updating the status.
        assertFalse(local.getDataFile().exists());

        ReplicateJobCommand removal = asPeer(new ReplicateJobCommand(), "peerpw");
        removal.setDocumentInfo(job(102, "bob", DocumentInfo.STATUS_REMOVED));
        removal.process();
        assertNull(store.getJob(new JobIdQuery(102)));

        // Job 104 was never in the store, so checking it afterwards shows that the refusal added
        // nothing.
        ReplicateJobCommand refused = asPeer(new ReplicateJobCommand(), "wrong");
        refused.setDocumentInfo(job(104, "dave", DocumentInfo.d_FOCUS_PRINTED));
        refused.process();
        assertTrue(refused.getResponse(), refused.getResponse().contains(error("FAPIPermissionDenied")));
        assertNull(store.getJob(new JobIdQuery(104)));
    }

    @Test
    public void replicateJobKeepsTheColourMode() {
        DocumentInfo mono = job(106, "frank", DocumentInfo.d_FOCUS_PRINTED);
        // A colour mode that the job helper does not set, so it only arrives if replication
        // carries it through.
        mono.colourMode = "monochrome";
        ReplicateJobCommand command = asPeer(new ReplicateJobCommand(), "peerpw");
        command.setDocumentInfo(mono);
        command.process();
        assertTrue(command.getResponse(), command.getResponse().contains("returnCode=\"0\""));
        assertEquals("monochrome", store.getJob(new JobIdQuery(106)).colourMode);
    }

    @Test
    public void replicateJobsAddsFinishedJobsAndRemovesOthers() {
        ReplicateJobsCommand command = asPeer(new ReplicateJobsCommand(), "peerpw");
        // One list can hold both cases: 105 is added as printed and 101 is removed.
        command.setDocumentInfoList(new ArrayList<DocumentInfo>(Arrays.asList(
                job(105, "erin", DocumentInfo.d_FOCUS_PRINTED), job(101, "alice", DocumentInfo.STATUS_REMOVED))));
        command.process();
        assertTrue(command.getResponse(), command.getResponse().contains("returnCode=\"0\""));
        assertEquals("erin", store.getJob(new JobIdQuery(105)).userEmail);
        assertNull(store.getJob(new JobIdQuery(101)));
        // After process returns, the command no longer reports itself as running.
        assertFalse(command.isRunning());
    }

    @Test
    public void replicateClientKeepsTheSerialCheckAndAlertPeerRemovesADirector() {
        ReplicateClientCommand add = asPeer(new ReplicateClientCommand(), "peerpw");
        add.setClientID("1111-2222-3333");
        add.setPrinterURI("Lobby");
        add.setAction(ReplicateClientCommand.ACTION_ADD);
        // The reply is a success, yet no director must be recorded under this client ID
        // afterwards.
        assertEquals("return_code=0", add.getCommandResponse());
        assertNull(ClientReplicator.getInstance().getDirector("1111-2222-3333"));

        // D1 is registered directly with an empty destination list so that the remove commands
        // below have something to act on.
        ClientReplicator.getInstance().registerDirector("D1", new ArrayList<com.sollavik.focus.common.destination.Destination>(), 5);
        AlertPeerCommand refused = asPeer(new AlertPeerCommand(), "wrong");
        refused.setClientID("D1");
        refused.setAction(ReplicateClientCommand.ACTION_REMOVE);
        // This refusal is the plain value of the error object, not its XML attributes, and D1 must
        // still be registered.
        assertEquals(AppEnvironment.getConfigObject("FAPIPermissionDenied").getValue(), refused.getCommandResponse());
        assertTrue(ClientReplicator.getInstance().getDirector("D1") != null);

        AlertPeerCommand remove = asPeer(new AlertPeerCommand(), "peerpw");
        remove.setClientID("D1");
        remove.setAction(ReplicateClientCommand.ACTION_REMOVE);
        // With the right password, the remove succeeds and D1 is gone.
        assertEquals("return_code=0", remove.getCommandResponse());
        assertNull(ClientReplicator.getInstance().getDirector("D1"));
    }
}
