/*
 * Starts the real server once through SettingsTestServer, with polling off, a maximum job size of
 * 48, PMS notification off and the UI language tab on. Before each test it opens the settings
 * dialog through SettingsDriver. Swing work runs inside onEdt on the event thread. Saved values
 * are checked from the test thread by polling Director.properties or the log files.
 * SettingsDriver.messages collects the text of each option pane answered, which is how warnings
 * and refusals are checked. Each test closes the dialog before it ends.
 */
package com.sollavik.focus.director.settings;

import static com.sollavik.focus.director.settings.SettingsDriver.button;
import static com.sollavik.focus.director.settings.SettingsDriver.messages;
import static com.sollavik.focus.director.settings.SettingsDriver.onEdt;
import static com.sollavik.focus.director.settings.SettingsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.PropertiesReader;
import com.sollavik.focus.common.ui.NewIntegerRangeSpinner;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.director.servicecontrol.DirectorServiceControl;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings program against a running server: it opens from DirectorServiceControl with every
 * tab showing the server's saved settings; OK saves the edits to the server and makes it apply
 * them over RMI; Cancel puts the saved settings back; a value out of range or a required field
 * left empty is refused with its message. Needs a display (xvfb-run).
 */
public class DirectorSettingsDialogTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File data;
	private static SettingsTestServer server;
	/**
	 * Replaced on every open, including the reopen inside cancelPutsTheSavedSettingsBack.
	 */
	private static DirectorSettingsDialog dialog;

	@BeforeClass
	public static void startServer() throws Exception
	{
		data = tmp.newFolder("data");
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("AutomaticPollingEnabled", "false");
		settings.put("MaximumJobSize", "48");
		settings.put("EnablePMSNotification", "false");
		settings.put("EnableUILanguageTab", "true");
		server = SettingsTestServer.start(data, settings);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		server.stop();
	}

	@Before
	public void openDialog() throws Exception
	{
		dialog = SettingsDriver.open();
		// Cleared after opening, so only messages raised by the test itself are counted.
		messages.clear();
	}

	/** The server's saved value of a setting, once the file holds the expected one (or 10 s). */
	private static String saved(String name, String expected) throws Exception
	{
		// Rereads the whole file up to 100 times, 100 ms apart. String.valueOf turns a missing key
		// into "null" so the comparison cannot throw. The last value read is returned even if it
		// never matched, so the caller's assertion shows what the file held.
		String value = null;
		for (int i = 0; i < 100; i++)
		{
			value = new PropertiesReader(new File(data, "Director.properties")).read().get(name);
			if (String.valueOf(value).equals(expected))
			{
				break;
			}
			Thread.sleep(100);
		}
		return value;
	}

	/** Whether a file of the server's log folder holds the text, within 10 s. */
	private static boolean serverLogged(String text) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (File file : data.listFiles())
			{
				// ISO-8859-1 maps every byte to a character, so any log file decodes without
				// error.
				if (file.isFile() && new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains(text))
				{
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test(timeout = 60000)
	public void opensWithEveryTabShowingTheSavedSettings() throws Exception
	{
		onEdt(() -> {
			assertTrue(DirectorServiceControl.getInstance().isShowing());
			assertTrue(dialog.isShowing());
			// Four tabs, one of them the UI language tab that setup switched on.
			assertEquals(4, dialog.tabbedPane.getTabCount());
			// No printers are in the settings, so the printer table is empty.
			assertEquals(0, PrinterListTab.getInstance().printerInfoTable.getRowCount());
			assertEquals("Default", ImportSettingsTab.getInstance().personalityTextField.getText());
			// 48 comes from the MaximumJobSize written in setup.
			assertEquals(48, PrintProcessingTab.getInstance().maxJobSizeSpinner.getIntValue());
			assertEquals(LocaleUtils.getDisplayName2("en_US"), UILanguageTab.getInstance().uiLanguageComboBox.getSelectedItem());
			// Nothing was edited: Cancel closes without asking to discard anything.
			button(dialog, text("CancelButtonLabel")).doClick();
			assertFalse(dialog.isShowing());
		});
		assertTrue(messages.toString(), messages.isEmpty());
	}

	@Test(timeout = 60000)
	public void okSavesTheSettingsAndTheServerAppliesThem() throws Exception
	{
		onEdt(() -> {
			PrintProcessingTab.getInstance().maxJobSizeSpinner.setIntValue(64);
			button(dialog, text("OKButtonLabel")).doClick();
		});
		// The licence check stays in force: without a valid serial number the user is warned.
		assertEquals(messages.toString(), AppEnvironment.getErrorMessage("SerialNumberValidationErr").toString(), messages.get(0));
		// The licence warning is the only message, and OK still closes the dialog.
		assertEquals(messages.toString(), 1, messages.size());
		assertFalse(dialog.isShowing());
		assertEquals("64", saved("MaximumJobSize", "64"));
		// The log line shows the server applied the new settings, not only that the file was
		// written.
		assertTrue(serverLogged("Applying the settings to the servers."));
	}

	@Test(timeout = 60000)
	public void cancelPutsTheSavedSettingsBack() throws Exception
	{
		final int before = PrintProcessingTab.getInstance().maxJobSizeSpinner.getIntValue();
		onEdt(() -> {
			PrintProcessingTab.getInstance().maxJobSizeSpinner.setIntValue(before + 1);
			button(dialog, text("CancelButtonLabel")).doClick();
			assertFalse(dialog.isShowing());
		});
		// After an edit, Cancel asks to discard changes, and the file keeps the old value.
		assertEquals(text("DiscardChangePrompt"), messages.get(0));
		assertEquals(Integer.toString(before), saved("MaximumJobSize", Integer.toString(before)));
		// Reopening reloads the tabs from the server, so the spinner shows the saved value again.
		dialog = SettingsDriver.open();
		assertEquals(before, PrintProcessingTab.getInstance().maxJobSizeSpinner.getIntValue());
		onEdt(() -> button(dialog, text("CancelButtonLabel")).doClick());
	}

	@Test(timeout = 60000)
	public void valueOutOfRangeOrEmptyRequiredFieldIsRefused() throws Exception
	{
		final NewIntegerRangeSpinner spinner = PrintProcessingTab.getInstance().maxJobSizeSpinner;
		final int before = spinner.getIntValue();
		onEdt(() -> {
			// Types 600 and fires focus-lost on each listener by hand, since the field never
			// really gains focus. The spinner is then expected to show MaxJobSizeLimitErr and
			// restore its old value.
			JFormattedTextField field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
			field.setText("600");
			for (FocusListener listener : field.getFocusListeners())
			{
				listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
		});
		assertEquals(text("MaxJobSizeLimitErr"), messages.get(0));
		assertEquals(before, spinner.getIntValue());

		onEdt(() -> {
			// Finds the PMS panel on the log tab by its titled border. It ticks the panel's first
			// checkbox, then empties the first text field that the tick has enabled, before
			// pressing OK.
			JPanel pms = SettingsDriver.find(JPanel.class, DirectorLogTab.getInstance(), p -> p.getBorder() instanceof TitledBorder
				&& text("PMSNotificationTitle").equals(((TitledBorder) p.getBorder()).getTitle()));
			SettingsDriver.find(JCheckBox.class, pms, c -> true).doClick();
			SettingsDriver.find(JTextField.class, pms, f -> f.isEnabled()).setText("");
			button(dialog, text("OKButtonLabel")).doClick();
			// A refused OK leaves the dialog open.
			assertTrue(dialog.isShowing());
		});
		// The second message, because the range error above was the first.
		assertEquals(text("BadPMSNotificationURLErr"), messages.get(1));
		// The refused edit never reached the file, which still reads false.
		assertEquals("false", saved("EnablePMSNotification", "false"));
		onEdt(() -> button(dialog, text("CancelButtonLabel")).doClick());
	}
}
