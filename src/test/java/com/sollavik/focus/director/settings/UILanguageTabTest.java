/*
 * Starts a settings test server with the UI language tab on and polling off, and opens the
 * settings dialog. A SecurityManager whose checkExit records the status and throws keeps
 * System.exit from ending the VM. The language choice and OK click are queued on the event thread,
 * so the test thread stays free to poll with await until an exit status is recorded. It then
 * checks the stop prompt among the recorded messages and reads UserLocaleCode back from
 * RMIAccess.properties in the data folder.
 */
package com.sollavik.focus.director.settings;

import static com.sollavik.focus.director.settings.SettingsDriver.button;
import static com.sollavik.focus.director.settings.SettingsDriver.messages;
import static com.sollavik.focus.director.settings.SettingsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.config.PropertiesReader;
import com.sollavik.focus.common.util.LocaleUtils;

import java.io.File;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UI language: a language chosen on its tab is saved by OK, after the user agrees that the
 * settings program stops to show it; the program then ends. The end is caught here so that the
 * test VM lives on. Needs a display (xvfb-run).
 */
public class UILanguageTabTest
{
	/**
	 * A class rule, because the data folder is made in BeforeClass and must outlive the single
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File data;
	private static SettingsTestServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		data = tmp.newFolder("data");
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("EnableUILanguageTab", "true");
		settings.put("AutomaticPollingEnabled", "false");
		server = SettingsTestServer.start(data, settings);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// The empty checkPermission below grants everything, including this reset; the manager
		// stays installed from the test until here.
		System.setSecurityManager(null);
		server.stop();
	}

	@Test(timeout = 60000)
	public void chosenLanguageIsSavedAndTheProgramStopsToShowIt() throws Exception
	{
		final DirectorSettingsDialog dialog = SettingsDriver.open();
		// A one-element array so the anonymous class can write it; -1 means no exit was seen yet.
		final int[] exitStatus = { -1 };
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				exitStatus[0] = status;
				// Throwing stops System.exit from ending the test VM.
				throw new SecurityException("exit");
			}
		});
		// Cleared so that only messages from the click below are checked.
		messages.clear();
		// Queued with invokeLater rather than run with invokeAndWait: the click leads to a prompt
		// and an exit call, so the test does not wait for it and polls for the status below.
		SwingUtilities.invokeLater(() -> {
			dialog.tabbedPane.setSelectedComponent(UILanguageTab.getInstance());
			UILanguageTab.getInstance().uiLanguageComboBox.setSelectedItem(LocaleUtils.getDisplayName2("de_DE"));
			button(dialog, text("OKButtonLabel")).doClick();
		});
		assertTrue(messages.toString(), SettingsDriver.await(() -> exitStatus[0] != -1, 30));

		// Status 0 is what the program passed to System.exit.
		assertEquals(0, exitStatus[0]);
		assertTrue(messages.toString(), messages.contains(text("DirectorUIMustStopPrompt")));
		// The saved locale is read from the file, not from the dialog.
		assertEquals("de_DE", new PropertiesReader(new File(data, "RMIAccess.properties")).read().get("UserLocaleCode"));
	}
}
