package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.util.ConfigKey;

import java.awt.Component;
import java.io.File;
import java.util.Map;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * What the advanced-tab tests share: the real server (SettingsTestServer) on a temporary folder,
 * with this VM as the settings program, whose dialog SettingsDriver opens before each test on the
 * Advanced tab and which is closed after it; OK pressed and a setting read back from the server.
 */
public abstract class AdvancedTabsTestBase
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	protected static File folder;
	private static SettingsTestServer server;

	/**
	 * Starts the server on these settings, with automatic polling off (with it on and no hub, OK
	 * first asks to turn it off).
	 */
	protected static void startServer(Map<String, String> settings) throws Exception
	{
		// putIfAbsent lets a subclass still switch automatic polling on.
		settings.putIfAbsent("AutomaticPollingEnabled", "false");
		// TemporaryFolder.newFolder throws if "data" already exists, so startServer can run only
		// once per class.
		folder = tmp.newFolder("data");
		server = SettingsTestServer.start(folder, settings);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// The server is null if startServer failed or was never called.
		if (server != null)
		{
			server.stop();
		}
	}

	@Before
	public void openSettings() throws Exception
	{
		// Cleared before each test, so lastMessage only sees messages from this test.
		SettingsDriver.messages.clear();
		SettingsDriver.open();
		SettingsDriver.onEdt(() -> DirectorSettingsDialog.getInstance().tabbedPane.setSelectedComponent(AdvancedSettingsTab.getInstance()));
	}

	/**
	 * Closed without Cancel, whose restart of ZeroConf browsing looks a name up beyond 127.0.0.1
	 * (reported); nothing a test leaves unsaved is on the server.
	 */
	@After
	public void closeSettings() throws Exception
	{
		// Any confirmation shown on closing is answered Yes, so unsaved edits are dropped without
		// blocking the test.
		SettingsDriver.answer = message -> JOptionPane.YES_OPTION;
		SettingsDriver.onEdt(() -> {
			// A test may already have closed the dialog with OK.
			if (settingsShowing())
			{
				DirectorSettingsDialog.getInstance().close();
			}
		});
	}

	/** Shows the advanced tab given. */
	protected static void select(Component tab) throws Exception
	{
		SettingsDriver.onEdt(() -> AdvancedSettingsTab.getInstance().tabbedPane.setSelectedComponent(tab));
	}

	/** Presses the dialog's OK: it checks the tabs, saves the settings to the server and closes. */
	protected static void pressOk() throws Exception
	{
		SettingsDriver.onEdt(() -> DirectorSettingsDialog.getInstance().applyChanges());
	}

	protected static boolean settingsShowing()
	{
		return SettingsDriver.showing(DirectorSettingsDialog.class) != null;
	}

	/** A setting as the running server now holds it. */
	protected static String serverSetting(ConfigKey key)
	{
		return ConfigManager.getStore().getString(key);
	}

	/** The last message of an option pane answered. */
	protected static String lastMessage()
	{
		return SettingsDriver.messages.isEmpty() ? null : SettingsDriver.messages.get(SettingsDriver.messages.size() - 1);
	}

	/** A control the tab keeps in a private field. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object object, String name) throws Exception
	{
		Class<?> type = object.getClass();
		// The search walks up from the tab's class until a class declares the field. If none does,
		// it stops at Object and getDeclaredField throws NoSuchFieldException.
		while (type.getSuperclass() != null && !java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name)))
		{
			type = type.getSuperclass();
		}
		java.lang.reflect.Field field = type.getDeclaredField(name);
		// Needed because the controls are private fields.
		field.setAccessible(true);
		return (T) field.get(object);
	}
}
