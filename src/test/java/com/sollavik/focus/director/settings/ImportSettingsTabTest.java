package com.sollavik.focus.director.settings;

import static com.sollavik.focus.director.settings.SettingsDriver.button;
import static com.sollavik.focus.director.settings.SettingsDriver.messages;
import static com.sollavik.focus.director.settings.SettingsDriver.onEdt;
import static com.sollavik.focus.director.settings.SettingsDriver.text;
import static com.sollavik.focus.director.settings.SettingsDriver.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.stubs.portal.PortalStubServer;
import com.sollavik.focus.stubs.pts.PtsStubServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The Import tab against a running server and the portal stand-in: the member's customization is
 * imported (serial number, personality, printers), not with a wrong password, and a reset to
 * defaults takes it all back.
 * Needs a display (xvfb-run).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImportSettingsTabTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SettingsTestServer server;
	private static PortalStubServer portal;
	private static PtsStubServer pts;
	private static DirectorSettingsDialog dialog;

	@BeforeClass
	public static void startServers() throws Exception
	{
		Map<String, String> members = Collections.singletonMap("member@example.com", "secret");
		portal = new PortalStubServer(0, members);
		portal.addPortal("member@example.com", "Library", "Library (English)", "en_US", true);
		portal.addServer("Library (English)", "Front desk", "STUB-0001", "Corporate");
		portal.addPrinter("STUB-0001", "101", "Lobby", "LPT1");
		portal.start();
		pts = new PtsStubServer(0, members);
		pts.start();

		Map<String, String> settings = new HashMap<String, String>();
		settings.put("AutomaticPollingEnabled", "false");
		settings.put("QueueMonitorConfigURL", "http://127.0.0.1:" + portal.getPort() + "/system/portals/pds.xml.jsp");
		String ptsUrl = "http://127.0.0.1:" + pts.getPort() + "/";
		// Each setting is the path name followed by URL, for example ImprintURL pointing at the
		// PTS base plus Imprint.
		for (String url : new String[] { "Imprint", "PrintLog", "PDSConfig", "Validate", "ServerReport" })
		{
			settings.put(url + "URL", ptsUrl + url);
		}
		settings.put("BindPrinterURL", ptsUrl + "PTSServerConfig");
		settings.put("AuthorizeURL", ptsUrl + "Author");
		server = SettingsTestServer.start(tmp.newFolder("data"), settings);
		// Opened once and shared, so the reset test sees what the import test left in the dialog.
		dialog = SettingsDriver.open();
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		server.stop();
		pts.stop();
		portal.stop();
	}

	/** Answers the next sign-in prompt with the member's name and this password. */
	private static void signIn(String password)
	{
		// Registers a handler that fills in and confirms the membership dialog when it appears. It
		// must be set before the import click, since the click opens the prompt.
		whenShown(MembershipInfoDialog.class, d -> {
			d.membershipIDTextField.setText("member@example.com");
			d.passwordField.setText(password);
			button(d, text("OKButtonLabel")).doClick();
		});
	}

	@Test(timeout = 60000)
	public void a_importsTheCustomizationFromThePortal() throws Exception
	{
		// The portal refuses a wrong password, and nothing is imported.
		messages.clear();
		signIn("not-the-password");
		onEdt(() -> {
			dialog.selectTab(ImportSettingsTab.getInstance());
			ImportSettingsTab.getInstance().importButton.doClick();
		});
		// Only the failure message appears, and the serial number stays NONE.
		assertEquals(Arrays.asList(text("ImportXMLFileFailed")), messages);
		assertEquals("NONE", dialog.collectSettings().directorSerialNumber);

		messages.clear();
		signIn("secret");
		// The Import tab is still selected from the failed attempt above.
		onEdt(() -> ImportSettingsTab.getInstance().importButton.doClick());
		assertEquals(Arrays.asList(text("ImportXMLFileOK")), messages);
		onEdt(() -> {
			assertEquals("STUB-0001", dialog.collectSettings().directorSerialNumber);
			assertEquals("Corporate", ImportSettingsTab.getInstance().personalityTextField.getText());
			// The first printer row comes from the portal's single printer.
			assertEquals("Lobby", PrinterListTab.getInstance().getPrinters().get(0).sollavikName);
		});
	}

	@Test(timeout = 60000)
	public void b_resetPutsTheDefaultsBack() throws Exception
	{
		messages.clear();
		onEdt(() -> {
			dialog.selectTab(ImportSettingsTab.getInstance());
			ImportSettingsTab.getInstance().resetButton.doClick();
		});
		// Reset first asks for confirmation, then reports success; both messages are recorded in
		// that order.
		assertEquals(Arrays.asList(text("ResetXMLFilePrompt"), text("ResetXMLFileOK")), messages);
		onEdt(() -> {
			assertEquals("NONE", dialog.collectSettings().directorSerialNumber);
			// After the reset the serial is NONE again, the personality reads None and there are
			// no printers.
			assertEquals("None", ImportSettingsTab.getInstance().personalityTextField.getText());
			assertTrue(PrinterListTab.getInstance().getPrinters().isEmpty());
		});
	}
}
