/*
 * Drives the director settings dialog on the Swing event thread through its Listener Communication
 * and Print Processing tabs. Helpers from AdvancedTabsTestBase and SettingsDriver select a tab,
 * press OK, read the messages shown and read back what the server saved. One hub stub is started
 * for the class before the server, and the server starts with the XMPP listener panel turned on.
 * Dialogs opened by a button are filled in by a handler that whenShown registers before that
 * button is clicked. The tabs come from getInstance, so a state left by one test can still be
 * there in the next.
 */
package com.sollavik.focus.director.settings;

import static com.sollavik.focus.director.settings.SettingsDriver.button;
import static com.sollavik.focus.director.settings.SettingsDriver.messages;
import static com.sollavik.focus.director.settings.SettingsDriver.onEdt;
import static com.sollavik.focus.director.settings.SettingsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.TestProgramData;
import com.sollavik.focus.common.TestProsody;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.stubs.hub.HubStub;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Listener Communication tab: a port out of range or left empty is refused and a good one
 * saved to the server; a hub is added through the Remote Listener dialog after its two tests pass
 * against the hub stand-in; its XMPP test logs in to a prosody of its own. The Print Processing tab saves its settings to the server.
 */
public class ListenerProcessingTabsTest extends AdvancedTabsTestBase
{
	/**
	 * Shared by every test; its port is read back with getPort rather than fixed.
	 */
	private static HubStub hub;

	@BeforeClass
	public static void start() throws Exception
	{
		hub = new HubStub(0);
		hub.start();
		Map<String, String> settings = new HashMap<String, String>();
		// Turns on the XMPP listener panel that xmppTestLogsInToProsody works with.
		settings.put("EnableXMPPListenerPanel", "true");
		startServer(settings);
	}

	@AfterClass
	public static void stopHub()
	{
		hub.stop();
	}

	@Test(timeout = 180000)
	public void portOutOfRangeOrEmptyIsRefusedAndAPortIsSaved() throws Exception
	{
		final ListenerCommunicationTab tab = ListenerCommunicationTab.getInstance();
		// A free port, so the saved value does not clash with one already in use on the machine.
		final String port = Integer.toString(TestProgramData.freePort());
		select(tab);
		onEdt(() -> {
			// doClick flips a checkbox, so each box is clicked only when it is not ticked yet.
			// This leaves it ticked whatever an earlier test left behind.
			if (!tab.localCommCheckBox.isSelected())
			{
				tab.localCommCheckBox.doClick();
			}
			if (!tab.additional1PortCheckBox.isSelected())
			{
				tab.additional1PortCheckBox.doClick();
			}
			// 70000 is above 65535, the highest TCP port.
			tab.additional1PortTextField.setText("70000");
			// The user leaves the field.
			for (FocusListener listener : tab.additional1PortTextField.getFocusListeners())
			{
				// No real focus change happens here, so focusLost is called directly on each
				// listener to run the field's check.
				listener.focusLost(new FocusEvent(tab.additional1PortTextField, FocusEvent.FOCUS_LOST));
			}
		});
		assertEquals(text("BadPortErr"), messages.get(0));
		// The refused value is cleared, so the field is empty when OK is pressed next.
		assertEquals("", tab.additional1PortTextField.getText());
		pressOk();
		// With the field now empty, OK shows BadPortErr again and the dialog stays open.
		assertEquals(text("BadPortErr"), messages.get(1));
		assertTrue(settingsShowing());

		// A valid port lets OK close the dialog and saves both the port and its active flag.
		onEdt(() -> tab.additional1PortTextField.setText(port));
		pressOk();
		assertFalse(settingsShowing());
		assertEquals(port, serverSetting(ConfigSettings.port1));
		assertEquals("true", serverSetting(ConfigSettings.port1Active));
	}

	@Test(timeout = 180000)
	public void hubIsTestedThenAdded() throws Exception
	{
		final ListenerCommunicationTab tab = ListenerCommunicationTab.getInstance();
		select(tab);
		// Registered before the Add click that opens the dialog, so the dialog is filled in as
		// soon as it appears.
		SettingsDriver.whenShown(RemoteListenerDialog.class, hubDialog -> {
			hubDialog.ipRadioButton.doClick();
			// The hub's address is typed as four octets, which the table later shows as 127.0.0.1.
			hubDialog.ip1TextField.setText("127");
			hubDialog.ip2TextField.setText("0");
			hubDialog.ip3TextField.setText("0");
			hubDialog.ip4TextField.setText("1");
			hubDialog.defaultDirectPortCheckBox.doClick();
			hubDialog.directPortTextField.setText(Integer.toString(hub.getPort()));
			hubDialog.useSSLCheckBox.doClick();
			hubDialog.remoteListenerPasswordField.setText("secret");
			if (!hubDialog.enableCheckJobsCheckbox.isSelected())
			{
				hubDialog.enableCheckJobsCheckbox.doClick();
			}
			hubDialog.checkJobsPortUseDefaultCheckbox.doClick();
			hubDialog.checkJobsPortTextField.setText(Integer.toString(hub.getPort()));
			// The two test buttons make the hub record GetJobs and CheckJobs, and each shows one
			// of the OK messages checked below, in this order.
			hubDialog.testRemoteListenerButton.doClick();
			hubDialog.testCheckJobsButton.doClick();
			button(hubDialog, text("OKButtonLabel")).doClick();
		});
		onEdt(button(tab, text("AddButtonLabel"))::doClick);

		assertEquals(text("ListenerCommunicationOK"), messages.get(0));
		assertEquals(text("CheckJobsCommunicationOK"), messages.get(1));
		assertTrue(hub.getRequests().contains("GetJobs"));
		assertTrue(hub.getRequests().contains("CheckJobs"));
		List<RemoteListenerSettings> listeners = tab.remoteListenerTableModel.getListeners();
		assertEquals(1, listeners.size());
		assertEquals("127.0.0.1", listeners.get(0).hostAddress);
		assertEquals(hub.getPort(), listeners.get(0).hostPort);
		assertEquals(Boolean.TRUE, tab.remoteListenerTable.getValueAt(0, 3));
	}

	@Test(timeout = 180000)
	public void emptyHubPortIsRefusedWithTheWarning() throws Exception
	{
		final ListenerCommunicationTab tab = ListenerCommunicationTab.getInstance();
		// Counted first because hubIsTestedThenAdded may already have put a hub on this shared
		// tab.
		final int before = tab.remoteListenerTableModel.getListeners().size();
		select(tab);
		SettingsDriver.whenShown(RemoteListenerDialog.class, hubDialog -> {
			try
			{
				hubDialog.ipRadioButton.doClick();
				hubDialog.ip1TextField.setText("127");
				hubDialog.ip2TextField.setText("0");
				hubDialog.ip3TextField.setText("0");
				hubDialog.ip4TextField.setText("1");
				hubDialog.defaultDirectPortCheckBox.doClick();
				hubDialog.directPortTextField.setText("");
				hubDialog.remoteListenerPasswordField.setText("secret");
				// An empty direct port makes OK refuse the dialog with BadPortErr.
				button(hubDialog, text("OKButtonLabel")).doClick();
			}
			finally
			{
				// Cancel closes the dialog even when OK fails, so the Add click can return.
				button(hubDialog, text("CancelButtonLabel")).doClick();
			}
		});
		onEdt(button(tab, text("AddButtonLabel"))::doClick);

		// lastMessage is read because earlier tests may have left messages before this one.
		assertEquals(text("BadPortErr"), lastMessage());
		assertEquals(before, tab.remoteListenerTableModel.getListeners().size());
	}

	@Test(timeout = 180000)
	public void xmppTestLogsInToProsody() throws Exception
	{
		// A prosody server of the test's own in a temporary folder, stopped in finally even when
		// the check fails.
		TestProsody prosody = TestProsody.start(tmp.newFolder("prosody"));
		int port = prosody.port;
		try
		{
			final ListenerCommunicationTab tab = ListenerCommunicationTab.getInstance();
			select(tab);
			onEdt(() -> {
				tab.enableXMPPListenerCheckBox.doClick();
				tab.xmppServerNameField.setText("127.0.0.1");
				tab.xmppServerPortField.setIntValue(port);
				tab.xmppPasswordField.setText("xmpppass");
			});
			onEdt(button(tab, text("XMPPTestButtonLabel"))::doClick);
			assertEquals(text("XMPPTestConnectionOK"), lastMessage());
		}
		finally
		{
			prosody.stop();
		}
	}

	@Test(timeout = 180000)
	public void printProcessingSettingsAreSaved() throws Exception
	{
		final PrintProcessingTab tab = PrintProcessingTab.getInstance();
		select(tab);
		onEdt(() -> {
			tab.historySpinner.setIntValue(12);
			// A single click must leave retry enabled, since the server is expected to store
			// "true".
			tab.enableFailedJobRetryCheckBox.doClick();
			tab.failedJobRetryLimitSpinner.setIntValue(7);
		});
		pressOk();

		assertFalse(settingsShowing());
		// The spinner values reach the server as strings: 12 hours of history and a retry limit of
		// 7.
		assertEquals("12", serverSetting(ConfigSettings.hoursToKeepPrintJobHistory));
		assertEquals("true", serverSetting(ConfigSettings.enableFailedJobRetry));
		assertEquals("7", serverSetting(ConfigSettings.failedJobRetryLimit));
	}
}
