package com.sollavik.focus.director.settings;

import static com.sollavik.focus.director.settings.SettingsDriver.button;
import static com.sollavik.focus.director.settings.SettingsDriver.messages;
import static com.sollavik.focus.director.settings.SettingsDriver.onEdt;
import static com.sollavik.focus.director.settings.SettingsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.user.UserList;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.stubs.pms.PmsStubServer;
import com.sollavik.focus.stubs.pts.PtsStubServer;

import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Security tab (administrator verified through the PTS stand-in, an RSA key pair made from
 * typed-in randomness, the GUI password), the Logging tab with its PMS test against the PMS
 * stand-in, and the Users tab, whose Add the licence check refuses while edit and delete work.
 */
public class SecurityLoggingUsersTabsTest extends AdvancedTabsTestBase
{
	private static PtsStubServer pts;
	private static PmsStubServer pms;

	@BeforeClass
	public static void start() throws Exception
	{
		// The administrator check uses exactly this account.
		pts = new PtsStubServer(0, Collections.singletonMap("member@example.com", "memberpw"));
		pts.start();
		// Its port is read back with getPort to build the Logging tab's PMS address.
		pms = new PmsStubServer(0);
		pms.start();
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("EnableCredentialsPanel", "true");
		settings.put("ImprintURL", "http://127.0.0.1:" + pts.getPort() + "/Imprint");
		settings.put("AuthorizeURL", "http://127.0.0.1:" + pts.getPort() + "/Author");
		// The users test edits row 0 and deletes row 1, leaving exactly one of these two.
		settings.put("NumOfUsers", "2");
		settings.put("UserID0", "alice");
		settings.put("UserPassword0", "alicepw");
		settings.put("UserClassName0", "Administrator");
		settings.put("UserID1", "bob");
		settings.put("UserPassword1", "bobpw");
		settings.put("UserClassName1", "Operator");
		startServer(settings);
	}

	@AfterClass
	public static void stopStandIns()
	{
		pts.stop();
		pms.stop();
	}

	@Test(timeout = 180000)
	public void administratorIsVerifiedThroughPts() throws Exception
	{
		final SecurityTab tab = SecurityTab.getInstance();
		select(tab);
		onEdt(() -> {
			tab.administratorIDField.setText("member@example.com");
			tab.administratorPassword1Field.setText("memberpw");
			tab.administratorPassword2Field.setText("memberpw");
		});
		// The button is looked up on the test thread when the method reference is made; only
		// doClick runs on the event thread.
		onEdt(button(tab, text("VerifyCredentialsLabel"))::doClick);
		assertEquals("Administrator credentials verified OK!", lastMessage());

		onEdt(() -> {
			tab.administratorPassword1Field.setText("wrongpw");
			tab.administratorPassword2Field.setText("wrongpw");
		});
		onEdt(button(tab, text("VerifyCredentialsLabel"))::doClick);
		// The first verification gave the OK message; the second, with a wrong password, added one
		// more message that is not OK.
		assertEquals(2, messages.size());
		assertNotEquals("Administrator credentials verified OK!", lastMessage());
	}

	@Test(timeout = 180000)
	public void rsaKeyPairIsMadeFromTypedRandomnessAndSaved() throws Exception
	{
		final SecurityTab tab = SecurityTab.getInstance();
		select(tab);
		// Types 'a' to 'z' in turn, up to 5000 keys, stopping as soon as the collector closes
		// itself.
		SettingsDriver.whenShown(CollectRandom.class, collect -> {
			final CollectRandomCanvas canvas = collect.canvas;
			for (int i = 0; i < 5000 && collect.isShowing(); i++)
			{
				canvas.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, (char) ('a' + i % 26)));
			}
		});
		// Key pairs are made for a policy that encrypts.
		onEdt(() -> tab.setEncryptionPolicy(LocaleUtils.getSecurityPolicyText("Optionally")));
		onEdt(button(tab, text("CreateButtonLabel"))::doClick);
		JTextField timestamp = field(tab, "rsaKeyPairTimestampField");
		// The timestamp field reads None while no key pair exists.
		assertNotEquals("None", timestamp.getText());

		pressOk();
		assertFalse(settingsShowing());
		// Both settings read NULL on the server while no key pair is saved.
		assertNotEquals("NULL", serverSetting(ConfigSettings.rsaPublicKey));
		assertNotEquals("NULL", serverSetting(ConfigSettings.rsaKeyPairTimestamp));
	}

	@Test(timeout = 180000)
	public void guiPasswordIsCheckedSavedAndThenAsked() throws Exception
	{
		final SecurityTab tab = SecurityTab.getInstance();
		select(tab);
		final JPasswordField password = field(tab, "GUIPasswordField");
		final JPasswordField password2 = field(tab, "GUIPassword2Field");
		onEdt(() -> {
			// doClick toggles the box; the next assert confirms it ended up selected.
			tab.getGUIPasswordCheckBox().doClick();
			password.setText("abc");
			password2.setText("abc");
		});
		assertTrue(tab.getGUIPasswordCheckBox().isSelected());
		// The three-character password is refused, and the settings dialog stays open.
		pressOk();
		assertEquals(text("GUIPasswordTooShortErr"), lastMessage());
		assertTrue(settingsShowing());

		onEdt(() -> {
			password.setText("guipass1");
			password2.setText("guipass1");
		});
		pressOk();
		assertFalse(settingsShowing());
		assertEquals("true", serverSetting(ConfigSettings.requireGUIPassword));
		assertEquals("guipass1", serverSetting(ConfigSettings.guiPassword));

		// The settings program now asks for it before it opens the settings again.
		final boolean[] asked = new boolean[1];
		// The handler takes the password prompt before the driver's timer can answer it, so the
		// prompt adds nothing to messages. Setting OK on its option pane closes it.
		SettingsDriver.whenShown(JDialog.class, prompt -> {
			JPasswordField typed = SettingsDriver.find(JPasswordField.class, prompt, f -> true);
			asked[0] = typed != null;
			typed.setText("guipass1");
			SettingsDriver.find(JOptionPane.class, prompt, p -> true).setValue(Integer.valueOf(JOptionPane.OK_OPTION));
		});
		openSettings();
		assertTrue(asked[0]);
		assertTrue(settingsShowing());
		// Unchecking and saving leaves requireGUIPassword false, which the last assert checks.
		onEdt(() -> SecurityTab.getInstance().getGUIPasswordCheckBox().doClick());
		pressOk();
		assertEquals("false", serverSetting(ConfigSettings.requireGUIPassword));
	}

	@Test(timeout = 180000)
	public void confirmingTheMissingKeyPairWarningStillChecksTheGuiPassword() throws Exception
	{
		final SecurityTab tab = SecurityTab.getInstance();
		select(tab);
		final JPasswordField password = field(tab, "GUIPasswordField");
		final JPasswordField password2 = field(tab, "GUIPassword2Field");
		onEdt(() -> {
			// With no key pair and an encrypting policy, OK raises the mismatch warning. The box
			// is clicked only if unselected, because doClick toggles it and its state depends on
			// earlier tests.
			tab.deleteRSAKeyPair();
			tab.setEncryptionPolicy(LocaleUtils.getSecurityPolicyText("Optionally"));
			if (!tab.getGUIPasswordCheckBox().isSelected())
			{
				tab.getGUIPasswordCheckBox().doClick();
			}
			password.setText("abc");
			password2.setText("abc");
		});
		pressOk();
		// The driver answers the mismatch warning Yes, and the too-short password is still caught
		// after it.
		assertTrue(messages.contains(text("RSAPolicyKeypairMismatchErr")));
		assertEquals(text("GUIPasswordTooShortErr"), lastMessage());
		assertTrue(settingsShowing());
	}

	@Test(timeout = 180000)
	public void loggingIsSavedAndPmsTestReachesTheReceiver() throws Exception
	{
		final DirectorLogTab tab = DirectorLogTab.getInstance();
		final String printLogs = tmp.newFolder("printlogs").getPath();
		select(tab);
		onEdt(() -> {
			try
			{
				((JCheckBox) field(tab, "enablePMSCheckBox")).doClick();
				((JTextField) field(tab, "addressTextField")).setText("127.0.0.1:" + pms.getPort() + "/BlindJobNotice");
				((JCheckBox) field(tab, "enablePrintLogCheckBox")).doClick();
				((JTextField) field(tab, "printLogDirectoryTextField")).setText(printLogs);
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
		// This button is found by the literal label Test, not by a bundle key.
		onEdt(button(tab, "Test")::doClick);
		assertTrue(lastMessage(), lastMessage().startsWith("The PMSNotificationTask completed successfully."));
		assertEquals(1, pms.getNotices().size());

		JComboBox<?> level = field(tab, "levelComboBox");
		// Picks the last log level; its display text is kept to compare with the saved value
		// mapped through getLogLevelText.
		onEdt(() -> level.setSelectedIndex(level.getItemCount() - 1));
		final String levelText = String.valueOf(level.getSelectedItem());
		pressOk();
		assertFalse(settingsShowing());
		assertEquals("true", serverSetting(ConfigSettings.enablePMSNotification));
		assertEquals("http://127.0.0.1:" + pms.getPort() + "/BlindJobNotice", serverSetting(ConfigSettings.pmsNotificationURL));
		assertEquals("true", serverSetting(ConfigSettings.enablePrintLogging));
		assertEquals(printLogs, serverSetting(ConfigSettings.printLoggingDirectory));
		assertEquals(levelText, LocaleUtils.getLogLevelText(serverSetting(ConfigSettings.logLevel)));
	}

	@Test(timeout = 180000)
	public void usersAreEditedAndDeletedButAddIsRefusedWithoutLicence() throws Exception
	{
		final UserListTab tab = UserListTab.getInstance();
		select(tab);
		onEdt(button(tab, text("AddButtonLabel"))::doClick);
		// Refused without a valid licence, as with printers.
		assertEquals(text("InvalidSerialNumberNoAddUserWarning"), lastMessage());

		onEdt(() -> tab.userInfoTable.setRowSelectionInterval(0, 0));
		final String edited = String.valueOf(tab.userInfoTable.getValueAt(0, 0));
		// Gives the user in row 0 a new password and confirms with OK.
		SettingsDriver.whenShown(UserInfoDialog.class, userDialog -> {
			userDialog.passwordField.setText("newpw");
			button(userDialog, text("OKButtonLabel")).doClick();
		});
		onEdt(button(tab, text("EditButtonLabel"))::doClick);
		onEdt(() -> tab.userInfoTable.setRowSelectionInterval(1, 1));
		final String deleted = String.valueOf(tab.userInfoTable.getValueAt(1, 0));
		onEdt(button(tab, text("DeleteButtonLabel"))::doClick);
		pressOk();

		assertFalse(settingsShowing());
		// Read back from the saved user list: the edited user has the new password, and the
		// deleted one is gone.
		UserList users = new UserList();
		assertEquals(1, users.getUsers().size());
		assertEquals("newpw", users.getUser(edited).password);
		assertEquals(null, users.getUser(deleted));
	}
}
