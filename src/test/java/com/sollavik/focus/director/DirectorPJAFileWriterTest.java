/*
 * Tests the director's job store against real PJA files in a print-job directory that each test
 * points at a fresh temporary folder. Jobs are built by the job helper, added, changed, removed,
 * filtered by pending status and resynched across the cluster. The first test makes a second store
 * over the same folder, so jobs one instance wrote must come back after its resynchJobList.
 * Program data is installed once per class, while the job folder and local spooling are set again
 * before every test.
 */
package com.sollavik.focus.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.jobs.JobIdQuery;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The director's job store keeps jobs as PJA files in the print-job directory and reloads them.
 */
public class DirectorPJAFileWriterTest {

    /**
     * Created once for the whole class and filled with test program data in installSettings before
     * any test runs.
     */
    @ClassRule
    public static TemporaryFolder programData = new TemporaryFolder();

    /**
     * A new folder per test, so each test starts with an empty job directory and no PJA files
     * carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File jobDir;

    @BeforeClass
    public static void installSettings() throws Exception {
        TestProgramData.install(programData.getRoot());
    }

    @Before
    public void configure() throws Exception {
        jobDir = tmp.newFolder("jobs");
        ConfigSettings store = ConfigManager.getStore();
        // Set before each test body creates its store, so every store in the test works in this
        // test's own folder.
        store.setStringValue(ConfigSettings.printJobDir, jobDir.getPath());
        store.setBooleanValue(ConfigSettings.spoolLocally, true);
    }

    /**
     * Name and PTID come from the id, so id 5 gives documentName "doc5" and PTID "PT5".
     */
    static DocumentInfo job(int id, String printer, String owner, Short status) {
        DocumentInfo job = new DocumentInfo();
        job.jobId = id;
        job.sollavikID = printer;
        job.userEmail = owner;
        job.documentName = "doc" + id;
        job.PTID = "PT" + id;
        job.status = status;
        return job;
    }

    @Test
    public void jobsArePersistedAndReloadedAtStart() {
        DirectorPJAFileWriter store = new DirectorPJAFileWriter();
        // Every store here is resynched before use, as the restarted one below is, which is how it
        // picks up jobs already on disk.
        store.resynchJobList();
        store.addJob(job(10001, "Lobby", "alice", DocumentInfo.STATUS_RECEIVED), true, false);
        DocumentInfo memo = job(10002, "Lobby", "bob", DocumentInfo.STATUS_RECEIVED);
        // A Windows path with backslashes must come back unchanged after the store writes it and
        // reads it again.
        memo.documentName = "C:\\users\\bob\\memo.txt";
        store.addJob(memo, true, false);
        // The file name is the job id padded with zeros to ten digits, so 10001 becomes
        // 0000010001.PJA.
        assertTrue(new File(jobDir, "0000010001.PJA").exists());
        assertTrue(store.changeStatus(10002, DocumentInfo.STATUS_HELD));
        // An id that no stored job has gives false, not an error.
        assertFalse(store.changeStatus(99999, DocumentInfo.STATUS_HELD));

        // A second instance over the same folder acts as a restart and sees only what the first
        // store wrote to disk.
        DirectorPJAFileWriter restarted = new DirectorPJAFileWriter();
        restarted.resynchJobList();
        assertEquals(2, restarted.getJobCount());
        DocumentInfo reloaded = restarted.getJob(new JobIdQuery(10002));
        assertEquals("bob", reloaded.userEmail);
        assertEquals("PT10002", reloaded.PTID);
        assertEquals("C:\\users\\bob\\memo.txt", reloaded.documentName);
        // The held status set through changeStatus reaches the file and survives the reload.
        assertEquals(DocumentInfo.STATUS_HELD.shortValue(), reloaded.status);

        // Removal deletes the job's file as well, and removing the same id a second time gives
        // false.
        assertTrue(restarted.removeJob(10001, true, false));
        assertFalse(new File(jobDir, "0000010001.PJA").exists());
        assertNull(restarted.getJob(new JobIdQuery(10001)));
        assertFalse(restarted.removeJob(10001, true, false));
    }

    @Test
    public void jobsMarkedForRemovalAreOnlyListedWithPending() {
        DirectorPJAFileWriter store = new DirectorPJAFileWriter();
        store.resynchJobList();
        store.addJob(job(1, "Lobby", "alice", DocumentInfo.STATUS_RECEIVED), false, false);
        // A job with STATUS_DELETE is left out of getJobs(false) and getJobCount(false) but still
        // listed by getJobs(true).
        store.addJob(job(2, "Lobby", "alice", DocumentInfo.STATUS_DELETE), false, false);
        assertEquals(1, store.getJobs(false).size());
        assertEquals(2, store.getJobs(true).size());
        assertEquals(1, store.getJobCount(false));
    }

    @Test
    public void resynchClusterKeepsOneOfTheSameJob() {
        DirectorPJAFileWriter store = new DirectorPJAFileWriter();
        store.resynchJobList();
        DocumentInfo first = job(5, "Lobby", "alice", DocumentInfo.STATUS_RECEIVED);
        DocumentInfo copy = job(6, "Lobby", "alice", DocumentInfo.STATUS_RECEIVED);
        // Both jobs share one PTID. Job 6 is added before job 5, so the job kept by resynchCluster
        // is not simply the first one added.
        copy.PTID = first.PTID;
        store.addJob(copy, true, false);
        store.addJob(first, true, false);
        store.resynchCluster(false, true);
        assertEquals(1, store.getJobCount());
        assertEquals(5, store.getJobs(true).get(0).jobId);
    }
}
