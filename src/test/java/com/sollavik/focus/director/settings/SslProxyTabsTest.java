/*
 * Drives the SSL and Proxy settings tabs through the settings dialog that the shared base starts,
 * with a small HTTP proxy started once for the class. The proxy's thread records the first line of
 * each request in a synchronized list, and the proxy test reads that list after the tab's test
 * button returns. Each modal dialog is answered by a handler registered with whenShown before the
 * click that opens it, and each click runs on the event thread through onEdt. The SSL test must
 * run its steps in order: the keystore must exist before OK is pressed, first with the right key
 * passphrase and then with the wrong one.
 */
package com.sollavik.focus.director.settings;

import static com.sollavik.focus.director.settings.SettingsDriver.button;
import static com.sollavik.focus.director.settings.SettingsDriver.onEdt;
import static com.sollavik.focus.director.settings.SettingsDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.ui.CertInfoDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SSL tab makes a certificate into a new keystore, which the check on OK then accepts, and
 * refuses with the wrong key passphrase; the Proxy tab tests a proxy (a small HTTP server on
 * 127.0.0.1 that answers every request) and reports discovery failing where no WPAD server is.
 */
public class SslProxyTabsTest extends AdvancedTabsTestBase
{
	private static ServerSocket proxy;
	/**
	 * Synchronized because the answering thread adds to it while the test thread reads it and
	 * prints it in assertion messages.
	 */
	private static final List<String> proxied = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception
	{
		// The proxy: it notes each request line and answers 200 with no body.
		proxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// Serves one connection at a time; closing the socket in stopProxy makes accept throw, the
		// catch swallows that, and the loop condition then ends the thread.
		Thread answering = new Thread(() -> {
			while (!proxy.isClosed())
			{
				try (Socket client = proxy.accept())
				{
					proxied.add(new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII")).readLine());
					// Content-Length 0 tells the client there is no body to wait for;
					// try-with-resources then closes the connection.
					client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
				}
				catch (IOException e)
				{
					// closed
				}
			}
		});
		// A daemon thread, so that a thread still blocked in accept does not keep the VM alive.
		answering.setDaemon(true);
		answering.start();
		// An empty map starts the settings server with no extra settings.
		startServer(new HashMap<String, String>());
	}

	@AfterClass
	public static void stopProxy() throws IOException
	{
		proxy.close();
	}

	@Test(timeout = 180000)
	public void certificateIsGeneratedAndChecked() throws Exception
	{
		final DirectorSSLTab tab = DirectorSSLTab.getInstance();
		select(tab);
		onEdt(() -> {
			// doClick toggles the box rather than setting it; the proxy test checks isSelected
			// first, but this one does not.
			tab.enableSSLRQMPortCheckBox.doClick();
			tab.keyStoreFileTextField.setText("test.jks");
			tab.storePassPhrasePasswordField.setText("storepass");
			tab.keyNameTextField.setText("focus");
			tab.keyPassPhrasePasswordField.setText("keypass1");
		});
		// Registered before the generate click below, which opens the certificate dialog; the
		// handler fills the five name fields with "Test" and presses OK.
		SettingsDriver.whenShown(CertInfoDialog.class, info -> {
			for (String name : new String[] { "cnTextField", "ouTextField", "oTextField", "lTextField", "stTextField" })
			{
				try
				{
					((JTextField) field(info, name)).setText("Test");
				}
				catch (Exception e)
				{
					// A field that cannot be read fails the test instead of leaving a name empty.
					throw new AssertionError(e);
				}
			}
			button(info, text("OKButtonLabel")).doClick();
		});
		onEdt(tab.generateNewButton::doClick);
		// The keystore file must exist in the server's folder, not only be reported as created.
		assertEquals(text("SSLCertificateCreatedOK"), lastMessage());
		assertTrue(new File(folder, "test.jks").isFile());

		// The check on OK accepts the new keystore and goes on to the restart, declined here.
		SettingsDriver.answer = message -> message.equals(text("DirectorCoreMustRestartPrompt")) ? JOptionPane.NO_OPTION : JOptionPane.YES_OPTION;
		// YES answers every other prompt, so only the restart prompt is declined and it is the
		// last message.
		pressOk();
		assertEquals(text("DirectorCoreMustRestartPrompt"), lastMessage());

		// Only the key passphrase changes; the keystore and store passphrase are the ones that
		// just passed.
		onEdt(() -> tab.keyPassPhrasePasswordField.setText("wrongpass"));
		pressOk();
		assertTrue(lastMessage(), lastMessage().startsWith(text("SSLConfigErr")));
		// A refused check leaves the settings dialog open.
		assertTrue(settingsShowing());
	}

	@Test(timeout = 180000)
	public void proxyIsTestedAndDiscoveryReportsItsOutcome() throws Exception
	{
		final DirectorProxyTab tab = DirectorProxyTab.getInstance();
		// These three are read by name through field, whereas the SSL tab's fields are used
		// directly.
		final JCheckBox enable = field(tab, "enableProxyCheckBox");
		final JTextField address = field(tab, "proxyURLField");
		final JTextField port = field(tab, "proxyPortField");
		select(tab);
		onEdt(() -> {
			// Clicked only when cleared, so a box that is already on is not switched off.
			if (!enable.isSelected())
			{
				enable.doClick();
			}
			tab.enableManualConfigRadioButton.doClick();
			address.setText("127.0.0.1");
			port.setText(Integer.toString(proxy.getLocalPort()));
		});
		// Collects the distinct texts of the result dialog's text fields.
		final List<String> results = new ArrayList<String>();
		SettingsDriver.whenShown(ProxyTestResultsDialog.class, dialog -> {
			for (JTextField value = SettingsDriver.find(JTextField.class, dialog, f -> !results.contains(f.getText())); value != null;
				value = SettingsDriver.find(JTextField.class, dialog, f -> !results.contains(f.getText())))
			{
				results.add(value.getText());
			}
			button(dialog, text("OKButtonLabel")).doClick();
		});
		// The results handler runs while this click's dialog is showing, so results is full when
		// the click returns.
		onEdt(((JButton) field(tab, "testButton"))::doClick);
		assertTrue(results.toString(), results.contains(text("ProxyResolutionOKText")));
		assertTrue(results.toString(), results.contains("127.0.0.1"));
		assertTrue(results.toString(), results.contains("200"));
		// The absolute URL in the request line shows that the test request went through the stub
		// proxy.
		assertTrue(proxied.toString(), proxied.contains("GET http://www.vendor.example HTTP/1.1"));

		// This host has no domain, so discovery finds no WPAD server to ask.
		onEdt(() -> tab.enableWPADRadioButton.doClick());
		// Choosing WPAD is what enables Discover Now.
		assertTrue(tab.discoverNowButton.isEnabled());
		onEdt(tab.discoverNowButton::doClick);
		assertEquals(text("CommunicationViaWPAD_FAILED"), lastMessage());
		// The proxied list still holds the earlier test request, so it must not be empty.
		assertFalse(proxied.isEmpty());
	}
}
