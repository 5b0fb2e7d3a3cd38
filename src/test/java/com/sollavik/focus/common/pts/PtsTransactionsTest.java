/*
 * Before each test, starts a PTS stub server on a free local port, with one account, member/pw,
 * and points every PTS URL in the shared settings store at it. Each test runs a transaction
 * against the stub, then checks the transaction's results, the store and what the stub recorded:
 * bindings, print logs, reports. The store lives for the whole class, so startPts rewrites the
 * URLs and the client id each time, while each new stub starts with no bindings.
 */
package com.sollavik.focus.common.pts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.CredentialValidationCache;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.destination.Printer;
import com.sollavik.focus.common.destination.PrinterList;
import com.sollavik.focus.common.task.AsynchronousTask;
import com.sollavik.focus.exceptions.PTSException;
import com.sollavik.focus.stubs.pts.PtsStubServer;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PTS transactions against the PTS stand-in on 127.0.0.1.
 */
public class PtsTransactionsTest {
	@ClassRule
	public static TemporaryFolder programData = new TemporaryFolder();

	private PtsStubServer pts;
	private String base;

	@BeforeClass
	public static void installSettings() throws Exception {
		TestProgramData.install(programData.getRoot());
	}

	@Before
	public void startPts() throws Exception {
		// Port 0 lets the system choose a free port, and getPort reads back the one in use.
		pts = new PtsStubServer(0, Collections.singletonMap("member", "pw"));
		pts.start();
		base = "http://127.0.0.1:" + pts.getPort() + "/";
		ConfigSettings store = ConfigManager.getStore();
		store.setStringValue(ConfigSettings.imprintURL, base + "Imprint");
		store.setStringValue(ConfigSettings.authorizeURL, base + "Author");
		store.setStringValue(ConfigSettings.bindPrinterURL, base + "PTSServerConfig");
		store.setStringValue(ConfigSettings.pdsConfigURL, base + "api/PDSConfig");
		store.setStringValue(ConfigSettings.printLogURL, base + "PrintLog");
		// Resetting the client id lets ptidFetchImprintsFirstAndChecksCredentials see it replaced
		// by the fetch.
		store.setStringValue(ConfigSettings.clientSWUID, "NULL");
	}

	@After
	public void stopPts() {
		pts.stop();
	}

	/**
	 * Always signs in as member, so only the password decides whether the stub accepts the call.
	 */
	private static BindPrinterTransaction bind(String alias, String action, String password) {
		BindPrinterTransaction bind = new BindPrinterTransaction();
		bind.setPrinterId(alias);
		bind.setAction(action);
		bind.setCredentials(new Credentials("member", password));
		return bind;
	}

	@Test
	public void ptidFetchImprintsFirstAndChecksCredentials() throws Exception {
		PtidFetcher fetcher = new PtidFetcher(new Credentials("member", "pw"));
		fetcher.fetch();
		assertTrue(fetcher.getPtid(), fetcher.getPtid().startsWith("PT"));
		// After the fetch the store's client id starts with UID-, not the NULL set in startPts.
		assertTrue(ConfigManager.getStore().getString(ConfigSettings.clientSWUID).startsWith("UID-"));

		try {
			new PtidFetcher(new Credentials("member", "wrong")).fetch();
			fail("bad credentials accepted");
		} catch (PTSException e) {
			// A rejected password surfaces as a PTSException whose message starts with PTS ERROR:
			// and a space.
			assertTrue(e.getMessage(), e.getMessage().startsWith("PTS ERROR: "));
		}
		assertTrue(CredentialValidationCache.getInstance().validate(new Credentials("member", "pw")));
		assertFalse(CredentialValidationCache.getInstance().validate(new Credentials("member", "nope")));
	}

	@Test
	public void bindAddModifyDelete() throws Exception {
		try {
			bind("Lobby", "ADD", "wrong").execute();
			fail("bad credentials accepted");
		} catch (PTSException e) {
			// expected
		}
		BindPrinterTransaction add = bind("Lobby", "ADD", "pw");
		add.execute();
		assertEquals("Lobby", add.getSollavikName());
		// The number the transaction returns is the one the stub stored for that alias.
		assertEquals(pts.getBindings().get("Lobby"), add.getSollavikNumber());

		// With no credentials, the printer is found by its IPP address, and its details should
		// report the number bound above.
		PtidFetcher fetcher = new PtidFetcher(null, "ipp://127.0.0.1/printers/Lobby");
		fetcher.execute();
		assertEquals(add.getSollavikNumber(), fetcher.getPrinterDetails().get("print_alias_num"));

		bind("Lobby", "MODIFY", "pw").execute();
		bind("Lobby", "DELETE", "pw").execute();
		// After DELETE the stub holds no binding, so the MODIFY below has nothing to act on and
		// must fail.
		assertTrue(pts.getBindings().isEmpty());
		try {
			bind("Lobby", "MODIFY", "pw").execute();
			fail("unbound printer modified");
		} catch (PTSException e) {
			// expected
		}
	}

	@Test
	public void serverBindingHasNoPrinter() throws Exception {
		// The settings dialog's OK publishes the server's own settings: MODIFY with no printer.
		BindPrinterTransaction server = bind("", "MODIFY", "pw");
		// An empty alias with the SERVER install method is accepted, with return code 0.
		server.setInstallMethod("SERVER");
		server.execute();
		assertEquals("0", server.getReturnCode());
	}

	@Test
	public void configPullAndTheRefusedSerial() throws Exception {
		bind("Lobby", "ADD", "pw").execute();
		// The pull is expected to replace this serial in the store with NONE.
		ConfigManager.getStore().setStringValue(ConfigSettings.directorSerialNumber, "3333-4444-5555");
		PdsConfigTransaction pull = new PdsConfigTransaction();
		pull.doTransaction();
		// Reply parameters carry an index suffix, so printerName0 is the first printer.
		assertEquals("Lobby", pull.getResponseParams().get("printerName0"));
		assertEquals("NONE", ConfigManager.getStore().getString(ConfigSettings.directorSerialNumber));
	}

	@Test
	public void configPullGivesEachPrinterWithoutADeviceAValidAddress() throws Exception {
		bind("Lobby", "ADD", "pw").execute();
		bind("Desk", "ADD", "pw").execute();
		// The pull is expected to save the printers, with their devices, where
		// PrinterList.loadPrinterList reads them.
		new PdsConfigTransaction().doTransaction();
		String desk = null;
		for (Printer printer : PrinterList.loadPrinterList()) {
			if ("Desk".equals(printer.sollavikName)) {
				desk = printer.device;
			}
		}
		// The second printer of the reply, at index 1, gets the second generated address.
		assertEquals("tcp://10.0.0.1", desk);
	}

	@Test
	public void printLogReachesThePts() throws Exception {
		PtidFetcher fetcher = new PtidFetcher(new Credentials("member", "pw"));
		fetcher.fetch();
		DocumentInfo job = new DocumentInfo();
		job.jobId = 7;
		job.PTID = fetcher.getPtid();
		// Calling run directly does the work on this thread, so the status is final once run
		// returns.
		PrintLogTask log = new PrintLogTask(job, null);
		log.run();
		assertEquals(AsynchronousTask.STATUS_DONE, log.getStatus());
		// The stub records each print log's parameters, and job_id holds the job id as text.
		assertEquals("7", pts.getPrintLogs().get(0).get("job_id"));
	}

	@Test
	public void serverReportReachesThePts() throws Exception {
		// The report is the director's status report, read through its settings, which need a
		// print-job folder and the RMIAccess.properties that a starting director writes.
		System.setProperty("vm.name", "DirectorCore");
		// createNewFile returns false when the file already exists, so a leftover file does no
		// harm.
		new File(AppEnvironment.getProgramDataDirectory(), "RMIAccess.properties").createNewFile();
		ConfigManager.getStore().setStringValue(ConfigSettings.printJobDir, programData.newFolder("jobs").getPath());
		ConfigManager.getStore().setStringValue(ConfigSettings.serverReportURL, base + "PTSServerReport");
		try {
			ReportTask report = new ReportTask(null);
			report.run();
			// The status message becomes the failure text, showing why the report did not finish.
			assertEquals(report.getStatusMessage(), AsynchronousTask.STATUS_DONE, report.getStatus());
			assertEquals(1, pts.getReports().size());
			assertTrue(pts.getReports().get(0).length() > 0);
		} finally {
			// Clearing the property in finally keeps it from reaching later tests, even when an
			// assertion fails.
			System.clearProperty("vm.name");
		}
	}
}
