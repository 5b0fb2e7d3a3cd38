/*
 * Opens the generator form through main, finds it among the showing frames, and changes it only on
 * the event thread. Before each Go click, answerDialogs starts a Swing Timer that fires every 100
 * ms, finds showing dialogs and answers them. Because the timer runs on the event thread during a
 * modal dialog's loop, a Go click inside invokeAndWait can return. The answerer records the
 * messages it closes, in order, for the assertions. After each test, closeForm stops the answerer
 * and the form's own timer and disposes the form.
 */
package com.sollavik.focus.tools.configAuth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavik.focus.common.crypto.AuthEncoder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Drives the config file generator form as main builds it; needs a display (xvfb-run in CI).
 * The modal dialogs are answered by a Swing timer, as a user would: the output folder chooser
 * gets the test folder, and each message or confirm box is closed with OK/Yes.
 */
public class ConfigAuthTest
{
    /**
     * A new folder for each test, which holds the upgrade file and the output folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Covers the start too, so a start that hangs fails the test. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private ConfigAuth form;
    private Timer answerer;
    /** Messages of the option panes the answerer closed, in order. */
    private final List<String> messages = new ArrayList<String>();

    @Before
    public void openForm() throws Exception
    {
        // invokeAndWait then runs the lookup after the events main has queued; if no showing
        // ConfigAuth frame is found, form stays null and the test fails at its first use.
        ConfigAuth.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            for( Frame frame : Frame.getFrames() )
            {
                // Frames disposed by earlier tests are not showing, so only this test's form
                // matches.
                if( frame instanceof ConfigAuth && frame.isShowing() )
                {
                    form = (ConfigAuth) frame;
                }
            }
        });
    }

    @After
    public void closeForm() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // Null when a test never started the answerer.
            if( answerer != null )
            {
                answerer.stop();
            }
            // Stopped so the form's timer does not keep firing after the form is disposed.
            form.updateGUITimer.stop();
            form.dispose();
        });
    }

    @Test
    public void goWritesConfigFileAndCopiesUpgrade() throws Exception
    {
        final File upgrade = tmp.newFile("upgrade.bin");
        // Known bytes, so the copy in the output folder can be compared byte for byte.
        byte[] upgradeBytes = { 1, 2, 3, 4, 5 };
        Files.write(upgrade.toPath(), upgradeBytes);
        File outputDir = tmp.newFolder("out");
        SwingUtilities.invokeAndWait(() -> {
            form.hardwareIDField.setText("00112233AABB");
            form.adminPasswordField.setText("secret1");
            form.newAdminPasswordField.setText("secret22");
            // Each checkbox is off at start and doClick turns it on.
            form.setClockCheckBox.doClick();
            form.fixedIPEnabledCheckBox.doClick();
            form.fixedIPAddressField.setText("192.168.1.10");
            form.fixedIPNetmaskField.setText("255.255.255.0");
            form.fixedIPGatewayField.setText("192.168.1.1");
            form.fixedIPDNS1Field.setText("192.168.1.2");
            form.fixedIPDomainField.setText("example.local");
            form.wpadEnabledCheckBox.doClick();
            form.proxyAddressField.setText("127.0.0.1");
            form.proxyPortField.setText("3128");
            form.proxyUserNameField.setText("proxyuser");
            form.proxyPasswordField.setText("proxypw");
            form.upgradeEnabledCheckBox.doClick();
            form.upgradeFileField.setText(upgrade.getPath());
        });
        // Go is enabled only when the fields are valid, so this checks that the inputs above pass.
        assertTrue(form.goButton.isEnabled());

        // Started before the click, because Go opens the folder chooser and message boxes modally.
        answerDialogs(outputDir);
        SwingUtilities.invokeAndWait(() -> form.goButton.doClick());

        List<String> lines = Files.readAllLines(new File(outputDir, "config").toPath());
        assertTrue(form.setClockCheckBox.isShowing() && form.configAuthField.isShowing());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("SetHWClock=")));
        // The hardware ID is lowercased before encoding: "00112233AABB" with "secret1" becomes
        // "00112233aabb:secret1".
        assertEquals(AuthEncoder.encode("00112233aabb:secret1"), form.configAuthField.getText());
        assertTrue(lines.contains("LocalConfigAuth=" + form.configAuthField.getText()));
        assertTrue(lines.contains("FixedIPAddressEnabled=true"));
        assertTrue(lines.contains("FixedIPGateway=192.168.1.1"));
        assertTrue(lines.contains("HTTPProxyURL=127.0.0.1"));
        assertTrue(lines.contains("HTTPProxyPort=3128"));
        assertTrue(lines.contains("SuperAdminPassword=secret22"));
        // The file's name is written without its path, and the file itself is copied into the
        // output folder.
        assertTrue(lines.contains("UpgradeFileName=upgrade.bin"));
        assertArrayEquals(upgradeBytes, Files.readAllBytes(new File(outputDir, "upgrade.bin").toPath()));
        // Earlier messages may come first, so only the last one is checked.
        assertEquals("Local Config File successfully created!", messages.get(messages.size() - 1));

        // With fixed IP turned off, the next Go (overwrite confirmed) comments its lines out.
        SwingUtilities.invokeAndWait(() -> {
            // The answerer is still running, so the chooser and the overwrite confirmation of this
            // second Go are answered too.
            form.fixedIPEnabledCheckBox.doClick();
            form.goButton.doClick();
        });
        lines = Files.readAllLines(new File(outputDir, "config").toPath());
        assertTrue(lines.contains("FixedIPAddressEnabled=false"));
        assertTrue(lines.contains("#FixedIPGateway=192.168.1.1"));
    }

    @Test
    public void refusesBadHardwareIdShortPasswordAndForeignGateway() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // A 10-digit hardware ID keeps Go disabled; the 12-digit one below passes.
            form.hardwareIDField.setText("0011223344");
            form.adminPasswordField.setText("secret1");
        });
        assertFalse(form.goButton.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            form.hardwareIDField.setText("00112233AABB");
            // A 5-character password keeps Go disabled, while "secret1" with 7 characters passes.
            form.adminPasswordField.setText("short");
        });
        assertFalse(form.goButton.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            form.adminPasswordField.setText("secret1");
            form.fixedIPEnabledCheckBox.doClick();
            form.fixedIPAddressField.setText("192.168.1.10");
            form.fixedIPNetmaskField.setText("255.255.255.0");
            form.fixedIPGatewayField.setText("10.0.0.1");
            form.fixedIPDNS1Field.setText("192.168.1.2");
        });
        assertTrue(form.goButton.isEnabled());

        File outputDir = tmp.newFolder("out");
        answerDialogs(outputDir);
        SwingUtilities.invokeAndWait(() -> form.goButton.doClick());

        // Exactly one message, naming the gateway, and no config file means the refusal happened
        // before anything was written.
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("Gateway"));
        assertFalse(new File(outputDir, "config").exists());
    }

    /**
     * Starts a timer that answers every modal dialog the form opens: a file chooser gets
     * outputDir, an option pane is closed with OK/Yes and its message recorded.
     */
    private void answerDialogs(final File outputDir)
    {
        // A Swing Timer repeats by default, so it keeps answering until closeForm stops it.
        answerer = new Timer(100, e -> {
            for( Window window : Window.getWindows() )
            {
                // Only showing JDialogs are searched; other windows, including the form, are
                // skipped.
                if( !(window instanceof JDialog) || !window.isShowing() )
                {
                    continue;
                }
                JFileChooser chooser = find(JFileChooser.class, (JDialog) window);
                JOptionPane pane = find(JOptionPane.class, (JDialog) window);
                // The chooser is checked first; approveSelection closes it with outputDir as the
                // chosen folder.
                if( chooser != null )
                {
                    chooser.setSelectedFile(outputDir);
                    chooser.approveSelection();
                }
                else if( pane != null )
                {
                    messages.add(String.valueOf(pane.getMessage()));
                    // YES_OPTION and OK_OPTION are both 0, so this closes message boxes and
                    // confirms overwrite prompts alike.
                    pane.setValue(JOptionPane.YES_OPTION);
                }
            }
        });
        answerer.start();
    }

    /**
     * A depth-first search that checks each child before its descendants, returns the first match
     * in component order, and returns null when there is none.
     */
    private static <T extends Component> T find(Class<T> type, Container container)
    {
        for( Component child : container.getComponents() )
        {
            if( type.isInstance(child) )
            {
                return type.cast(child);
            }
            if( child instanceof Container )
            {
                T found = find(type, (Container) child);
                if( found != null )
                {
                    return found;
                }
            }
        }
        return null;
    }
}
