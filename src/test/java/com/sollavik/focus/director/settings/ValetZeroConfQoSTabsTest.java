/*
 * Each test selects one tab in the settings dialog of the shared server, which is started with the
 * ZeroConf tab on. It changes the tab on the event thread and presses OK. A save is checked by the
 * dialog closing and by reading the value back, from a freshly loaded DirectorSettings or through
 * serverSetting. A refusal is checked by the last message and by the dialog still showing.
 */
package com.sollavik.focus.director.settings;

import static com.sollavik.focus.director.settings.SettingsDriver.button;
import static com.sollavik.focus.director.settings.SettingsDriver.messages;
import static com.sollavik.focus.director.settings.SettingsDriver.onEdt;
import static com.sollavik.focus.director.settings.SettingsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.config.ConfigSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Print Valet tab adds a port (a serial/USB one is refused, none being available here; an
 * Ethernet one is taken) and saves it; the ZeroConf tab saves what it advertises; the QoS tab
 * refuses a malformed server URL and saves a good one.
 */
public class ValetZeroConfQoSTabsTest extends AdvancedTabsTestBase
{
	@BeforeClass
	public static void start() throws Exception
	{
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("EnableZeroConfTab", "true");
		startServer(settings);
	}

	@Test(timeout = 180000)
	public void printValetPortIsAddedAndSaved() throws Exception
	{
		final PrintValetTab tab = PrintValetTab.getInstance();
		select(tab);
		// The handler presses OK first with the dialog's initial choice, which the test expects to
		// be refused because no serial/USB port exists here; it then switches to Ethernet and
		// presses OK again.
		SettingsDriver.whenShown(PrintValetDialog.class, valet -> {
			button(valet, text("OKButtonLabel")).doClick();
			valet.ethernetRadioButton.doClick();
			valet.ethernetTextField.setText("127.0.0.1:9100");
			button(valet, text("OKButtonLabel")).doClick();
		});
		onEdt(button(tab, text("AddButtonLabel"))::doClick);
		// The refusal is expected as the first message of the test.
		assertEquals(text("InvalidPrintValetPortErr"), messages.get(0));
		pressOk();
		assertFalse(settingsShowing());

		// A newly loaded DirectorSettings reads what OK saved, not the tab's state in memory.
		DirectorSettings saved = new DirectorSettings();
		saved.load();
		List<PrinterPortConfig> ports = saved.printValetList;
		assertEquals(1, ports.size());
		assertEquals("127.0.0.1:9100", ports.get(0).portName);
		assertTrue(ports.get(0).enabled);
	}

	@Test(timeout = 180000)
	public void zeroConfAdvertisedNameIsSaved() throws Exception
	{
		final ZeroConfTab tab = ZeroConfTab.getInstance();
		select(tab);
		// The service name field stays disabled until advertising is checked.
		assertFalse(tab.zeroConfServiceNameTextField.isEnabled());
		onEdt(() -> tab.enableZeroConfAdvertizingCheckBox.doClick());
		assertTrue(tab.zeroConfServiceNameTextField.isEnabled());
		onEdt(() -> {
			// The padding is there to show trimming: "  Front Desk  " is saved as "Front Desk".
			tab.zeroConfServiceNameTextField.setText("  Front Desk  ");
			tab.zeroConfNoteTextField.setText("Lobby");
			// Not advertised from this test: that would leave 127.0.0.1.
			tab.enableZeroConfAdvertizingCheckBox.doClick();
		});
		pressOk();
		assertFalse(settingsShowing());
		assertEquals("Front Desk", serverSetting(ConfigSettings.zeroConfServiceName));
		assertEquals("Lobby", serverSetting(ConfigSettings.zeroConfNote));
	}

	@Test(timeout = 180000)
	public void qosServerUrlIsCheckedAndSaved() throws Exception
	{
		final QoSTab tab = QoSTab.getInstance();
		select(tab);
		onEdt(() -> {
			if (!tab.enableQoSCheckBox.isSelected())
			{
				tab.enableQoSCheckBox.doClick();
			}
			tab.customQoSURLRadioButton.doClick();
			// A URL with no scheme is refused on OK; the other fields stay set, so only the URL
			// changes at the second OK.
			tab.customURLField.setText("no scheme here");
			tab.qosUpdateIntervalField.setIntValue(30);
		});
		pressOk();
		assertEquals(text("BadQoSURLErr"), lastMessage());
		assertTrue(settingsShowing());

		onEdt(() -> tab.customURLField.setText("http://127.0.0.1:8089/qos"));
		pressOk();
		assertFalse(settingsShowing());
		assertEquals("http://127.0.0.1:8089/qos", serverSetting(ConfigSettings.qoSURL));
		// The interval is saved as text, so 30 reads back as "30".
		assertEquals("30", serverSetting(ConfigSettings.qoSUpdateInterval));
	}
}
