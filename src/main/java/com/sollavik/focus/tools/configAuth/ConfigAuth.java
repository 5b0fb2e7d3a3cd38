/*
 * Builds a Swing window that collects device settings and writes them to a file named config in a
 * directory the user picks. The settings are a hardware ID, admin passwords, display and SSH
 * flags, the clock, the log level, fixed IP, HTTP proxy and an optional upgrade file, which is
 * copied next to the config file. The constructor stacks five panels. Each panel builder creates
 * its fields and attaches listener objects that are handed this frame, and the update methods
 * switch fields on and off and gate the Go button from the checkbox and text state.
 * writeConfigFile produces the output, starting with an auth value encoded from the lowercased
 * hardware ID and the admin password. A one-second Swing timer calls back into actionPerformed to
 * show the current UTC time.
 */
package com.sollavik.focus.tools.configAuth;

import com.sollavik.focus.common.crypto.AuthEncoder;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.AddressValidator;
import com.sollavik.focus.common.util.DelimitedTokenizer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

/**
 * The frame is both the window and the ActionListener for the clock timer. Every other control
 * gets a separate listener object that is handed this frame, and the frame's package-private
 * update, validate and write methods are what those objects can reach.
 */
public class ConfigAuth extends JFrame implements ActionListener
{
    public static final long serialVersionUID = 1;
    /**
     * Components are created in the panel builders, not here, so every field below stays null
     * until initLayout has run; any method that reads them must not be called before that.
     */
    JTextField hardwareIDField = null;
    JTextField adminPasswordField = null;
    JTextField newAdminPasswordField = null;
    JTextField configAuthField = null;
    JTextField configFileNameField = null;
    JCheckBox setClockCheckBox = null;
    JTextField timeField = null;
    /**
     * Raw-typed reference that only ever receives String items. The empty first item stands for
     * "write no LogLevel line".
     */
    JComboBox logLevelComboBox = null;
    JCheckBox copyLogFilesCheckBox = null;
    JCheckBox enableMACAddressDisplayCheckBox = null;
    JCheckBox enableIPAddressDisplayCheckBox = null;
    JCheckBox enableSSHServerCheckBox = null;
    /**
     * Drives the once-per-second refresh of timeField through actionPerformed; created and started
     * in startClockTimer.
     */
    protected Timer updateGUITimer;
    JCheckBox fixedIPEnabledCheckBox = null;
    JLabel fixedIPAddressLabel = null;
    JTextField fixedIPAddressField = null;
    JLabel fixedIPNetmaskLabel = null;
    JTextField fixedIPNetmaskField = null;
    JLabel fixedIPGatewayLabel = null;
    JTextField fixedIPGatewayField = null;
    JLabel fixedIPDNS1Label = null;
    JTextField fixedIPDNS1Field = null;
    JLabel fixedIPDNS2Label = null;
    JTextField fixedIPDNS2Field = null;
    JLabel fixedIPDNS3Label = null;
    JTextField fixedIPDNS3Field = null;
    JLabel fixedIPDomainLabel = null;
    JTextField fixedIPDomainField = null;
    JCheckBox proxyEnabledCheckBox = null;
    JLabel wpadEnabledLabel = null;
    JCheckBox wpadEnabledCheckBox = null;
    JLabel proxyAddressLabel = null;
    JTextField proxyAddressField = null;
    JLabel proxyPortLabel = null;
    JTextField proxyPortField = null;
    JLabel proxyUserNameLabel = null;
    JTextField proxyUserNameField = null;
    JLabel proxyPasswordLabel = null;
    JTextField proxyPasswordField = null;
    JCheckBox upgradeEnabledCheckBox = null;
    JLabel upgradeFileLabel = null;
    JTextField upgradeFileField = null;
    JButton upgradeFileBrowseButton = null;
    JButton goButton = null;
    /**
     * Window title; shortTitle below is the caption of the message dialogs raised while writing
     * the config file.
     */
    String applicationTitle = "SollaVik\u00AE PrintConnect\u2122 3.0 Config File Generator";
    String shortTitle = "Config File Generator";

    public ConfigAuth()
    {
        // The resource is resolved relative to this class's package. When it is missing the frame
        // keeps the look and feel's default icon.
        URL iconURL = getClass().getResource("icon.png");
        if( iconURL != null )
        {
            ImageIcon icon = new ImageIcon(iconURL);
            if( icon != null )
            {
                // Scaled smoothly to 32 by 32 pixels before use as the window icon, whatever the
                // image's own size.
                setIconImage(icon.getImage().getScaledInstance(32, 32, Image.SCALE_SMOOTH));
            }
        }
        setTitle(applicationTitle);
        // The size comes from pack in main, which uses the panels' preferred sizes; the user
        // cannot resize the window afterwards.
        setResizable(false);
        initLayout();
    }

    private void initLayout()
    {
        // Build order matters. createProxyPanel and createUpgradePanel call updateGoButton, which
        // reads the Go button and the hardware ID and password fields, so the button panel and the
        // main panel must be built first or those reads hit null.
        JPanel buttonPanel = createButtonPanel();
        JPanel mainPanel = createMainPanel();
        JPanel fixedIPPanel = createFixedIPPanel();
        JPanel proxyPanel = createProxyPanel();
        JPanel upgradePanel = createUpgradePanel();

        // The five panels stack in a single column, rows 0 to 4. weightx 1 with horizontal fill
        // stretches each panel to the width of the widest one, so the titled borders line up.
        GridBagLayout gbLayout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // GridBagLayout copies the constraints when setConstraints is called, so one
        // GridBagConstraints object can be changed and reused for each panel.
        gbLayout.setConstraints(mainPanel, c);

        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbLayout.setConstraints(fixedIPPanel, c);

        c.gridx = 0;
        c.gridy = 2;
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbLayout.setConstraints(proxyPanel, c);

        c.gridx = 0;
        c.gridy = 3;
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbLayout.setConstraints(upgradePanel, c);

        c.gridx = 0;
        c.gridy = 4;
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbLayout.setConstraints(buttonPanel, c);

        this.setLayout(gbLayout);

        this.add(mainPanel);
        this.add(fixedIPPanel);
        this.add(proxyPanel);
        this.add(upgradePanel);
        this.add(buttonPanel);
        // The clock starts only after every panel exists, because its first tick writes into
        // timeField.
        startClockTimer();
    }

    protected void startClockTimer()
    {
        // This frame is the timer's listener, so actionPerformed runs on the event dispatch thread
        // every 1000 ms.
        updateGUITimer = new Timer(1000, this);
        // A zero initial delay fills the time field on the first pass instead of leaving it blank
        // for a second.
        updateGUITimer.setInitialDelay(0);
        // With coalescing, ticks that pile up while the event thread is busy are merged into one
        // call, so a stalled UI does not replay a burst of clock updates.
        updateGUITimer.setCoalesce(true);
        updateGUITimer.start();
    }

    /**
     * Builds the fixed IP section: an enable checkbox with a note, then seven label-and-field rows
     * for address, netmask, gateway, three DNS servers and domain. Each label is right-aligned in
     * column 0 and its field spans columns 1 and 2.
     */
    private JPanel createFixedIPPanel()
    {
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);
        GridBagConstraints gbConstraints = new GridBagConstraints();

        JLabel enableFixedIPLabel = new JLabel("Enable Fixed IP");
        fixedIPEnabledCheckBox = new JCheckBox();

        JLabel fixedIPNoteLabel = new JLabel("(Fixed IP disabled means DHCP is used.)");
        fixedIPAddressLabel = new JLabel("Fixed IP Address");
        fixedIPAddressField = new JTextField(35);
        fixedIPAddressField.addMouseListener(ClipboardPopupListener.getInstance());
        
        fixedIPNetmaskLabel = new JLabel("Fixed IP Netmask");
        fixedIPNetmaskField = new JTextField(35);
        fixedIPNetmaskField.addMouseListener(ClipboardPopupListener.getInstance());

        fixedIPGatewayLabel = new JLabel("Fixed IP Gateway");
        fixedIPGatewayField = new JTextField(35);
        fixedIPGatewayField.addMouseListener(ClipboardPopupListener.getInstance());
        
        fixedIPDNS1Label = new JLabel("Fixed IP DNS Server 1");
        fixedIPDNS1Field = new JTextField(35);
        fixedIPDNS1Field.addMouseListener(ClipboardPopupListener.getInstance());
        
        fixedIPDNS2Label = new JLabel("Fixed IP DNS Server 2");
        fixedIPDNS2Field = new JTextField(35);
        fixedIPDNS2Field.addMouseListener(ClipboardPopupListener.getInstance());
        
        fixedIPDNS3Label = new JLabel("Fixed IP DNS Server 3");
        fixedIPDNS3Field = new JTextField(35);
        fixedIPDNS3Field.addMouseListener(ClipboardPopupListener.getInstance());
        
        fixedIPDomainLabel = new JLabel("Fixed IP Domain");
        fixedIPDomainField = new JTextField(35);
        fixedIPDomainField.addMouseListener(ClipboardPopupListener.getInstance());
        
        // Create a border
        EtchedTopLineBorder border = new EtchedTopLineBorder();
        TitledBorder titledBorder = BorderFactory.createTitledBorder(border, "Fixed IP Values");
        panel.setBorder(titledBorder);

        // row 1
        gbConstraints.insets = new Insets(1, 1, 1, 1);
        // Row 1 leaves gridwidth at its default of one, so the note label gets its own cell in
        // column 2 beside the checkbox.
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 0;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(enableFixedIPLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 0;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPEnabledCheckBox, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 0;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPNoteLabel, gbConstraints);

        // row 2
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 1;
        // gridwidth goes back to one on every row because the shared constraints still hold two
        // from the field on the row above.
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(fixedIPAddressLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 1;
        // Value fields span columns 1 and 2, under both the checkbox and the note, so the long
        // note does not widen the label column.
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPAddressField, gbConstraints);

        // row 3
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 2;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(fixedIPNetmaskLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 2;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPNetmaskField, gbConstraints);

        // row 4
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 3;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(fixedIPGatewayLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 3;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPGatewayField, gbConstraints);

        // row 5
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 4;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(fixedIPDNS1Label, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 4;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPDNS1Field, gbConstraints);

        // row 6
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 5;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(fixedIPDNS2Label, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 5;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPDNS2Field, gbConstraints);

        // row 7
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 6;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(fixedIPDNS3Label, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 6;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPDNS3Field, gbConstraints);

        // row 8
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 7;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(fixedIPDomainLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 7;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(fixedIPDomainField, gbConstraints);

        panel.add(enableFixedIPLabel);
        panel.add(fixedIPEnabledCheckBox);
        panel.add(fixedIPNoteLabel);
        panel.add(fixedIPAddressLabel);
        panel.add(fixedIPAddressField);
        panel.add(fixedIPNetmaskLabel);
        panel.add(fixedIPNetmaskField);
        panel.add(fixedIPGatewayLabel);
        panel.add(fixedIPGatewayField);
        panel.add(fixedIPDNS1Label);
        panel.add(fixedIPDNS1Field);
        panel.add(fixedIPDNS2Label);
        panel.add(fixedIPDNS2Field);
        panel.add(fixedIPDNS3Label);
        panel.add(fixedIPDNS3Field);
        panel.add(fixedIPDomainLabel);
        panel.add(fixedIPDomainField);

        // The checkbox listener receives this frame. Creating it does not run anything, so the
        // direct call below sets the starting state. The checkbox starts unselected, so every
        // fixed IP row starts disabled.
        fixedIPEnabledCheckBox.addActionListener(new UpdateFixedIPFieldsActionListener(this));
        updateFixedIPFields();
        fixedIPAddressField.addFocusListener(new NetmaskAutoFillFocusListener(this));

        return panel;
    }

    /**
     * Label and field enablement mirror the fixed IP checkbox. Disabling does not clear the text,
     * so values typed earlier are kept and come back when the box is checked again.
     */
    public void updateFixedIPFields()
    {
        boolean enabled = fixedIPEnabledCheckBox.isSelected();
        fixedIPAddressLabel.setEnabled(enabled);
        fixedIPAddressField.setEnabled(enabled);
        fixedIPNetmaskLabel.setEnabled(enabled);
        fixedIPNetmaskField.setEnabled(enabled);
        fixedIPGatewayLabel.setEnabled(enabled);
        fixedIPGatewayField.setEnabled(enabled);
        fixedIPDNS1Label.setEnabled(enabled);
        fixedIPDNS1Field.setEnabled(enabled);
        fixedIPDNS2Label.setEnabled(enabled);
        fixedIPDNS2Field.setEnabled(enabled);
        fixedIPDNS3Label.setEnabled(enabled);
        fixedIPDNS3Field.setEnabled(enabled);
        fixedIPDomainLabel.setEnabled(enabled);
        fixedIPDomainField.setEnabled(enabled);
    }

    /**
     * Builds the proxy section: proxy and WPAD checkboxes, then address, port, user name and
     * password rows. Which rows are usable depends on both checkboxes, through updateWpadState and
     * updateProxyFields.
     */
    private JPanel createProxyPanel()
    {
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);
        GridBagConstraints gbConstraints = new GridBagConstraints();

        JLabel enablePrxoyLabel = new JLabel("Enable HTTP Proxy");
        proxyEnabledCheckBox = new JCheckBox();
        // Proxy and WPAD both start selected, so updateProxyFields leaves the address, port, user
        // and password rows disabled until WPAD is unchecked.
        proxyEnabledCheckBox.setSelected(true);

        wpadEnabledLabel = new JLabel("Enable WPAD");
        wpadEnabledCheckBox = new JCheckBox();
        wpadEnabledCheckBox.setSelected(true);

        JLabel wpadNoteLabel = new JLabel("(This is the Web Proxy Automatic Discovery feature.)");

        proxyAddressLabel = new JLabel("Proxy Address");
        proxyAddressField = new JTextField(35);
        proxyAddressField.addMouseListener(ClipboardPopupListener.getInstance());
        
        proxyPortLabel = new JLabel("Proxy Port");
        // Eight columns is enough for any port number up to 65535.
        proxyPortField = new JTextField(8);
        
        proxyUserNameLabel = new JLabel("Proxy User Name");
        proxyUserNameField = new JTextField(35);
        proxyUserNameField.addMouseListener(ClipboardPopupListener.getInstance());
        
        proxyPasswordLabel = new JLabel("Proxy Password");
        proxyPasswordField = new JTextField(35);
        proxyPasswordField.addMouseListener(ClipboardPopupListener.getInstance());
        
        // Create a border
        EtchedTopLineBorder border = new EtchedTopLineBorder();
        TitledBorder titledBorder = BorderFactory.createTitledBorder(border, "HTTP Proxy Values");
        panel.setBorder(titledBorder);

        // row 1
        gbConstraints.insets = new Insets(1, 1, 1, 1);
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 0;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(enablePrxoyLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 0;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(proxyEnabledCheckBox, gbConstraints);

        // row 2
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(wpadEnabledLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 1;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(wpadEnabledCheckBox, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 1;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(wpadNoteLabel, gbConstraints);

        // row 3
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 2;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(proxyAddressLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 2;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(proxyAddressField, gbConstraints);

        // row 4
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 3;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(proxyPortLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 3;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(proxyPortField, gbConstraints);

        // row 5
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 4;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(proxyUserNameLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 4;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(proxyUserNameField, gbConstraints);

        // row 6
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 5;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(proxyPasswordLabel, gbConstraints);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 5;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(proxyPasswordField, gbConstraints);

        panel.add(enablePrxoyLabel);
        panel.add(proxyEnabledCheckBox);
        panel.add(wpadEnabledLabel);
        panel.add(wpadEnabledCheckBox);
        panel.add(wpadNoteLabel);
        panel.add(proxyAddressLabel);
        panel.add(proxyAddressField);
        panel.add(proxyPortLabel);
        panel.add(proxyPortField);
        panel.add(proxyUserNameLabel);
        panel.add(proxyUserNameField);
        panel.add(proxyPasswordLabel);
        panel.add(proxyPasswordField);

        // Only the address and port get document listeners, and those are the two proxy fields
        // that isProxyValid reads.
        proxyAddressField.getDocument().addDocumentListener(new FieldDocumentListener(this));
        proxyPortField.getDocument().addDocumentListener(new FieldDocumentListener(this));

        // Both checkbox listeners receive this frame. The direct calls after each one apply the
        // starting state once, because registering a listener does not invoke it.
        proxyEnabledCheckBox.addActionListener(new UpdateWpadStateActionListener(this));
        updateWpadState();
        wpadEnabledCheckBox.addActionListener(new UpdateProxyFieldsActionListener(this));
        updateProxyFields();

        return panel;
    }

    /**
     * The WPAD controls are usable only while the proxy checkbox is selected. The proxy rows and
     * the Go button are refreshed as well, because both depend on that checkbox.
     */
    final void updateWpadState()
    {
        boolean enabled = proxyEnabledCheckBox.isSelected();
        wpadEnabledLabel.setEnabled(enabled);
        wpadEnabledCheckBox.setEnabled(enabled);
        updateProxyFields();
        updateGoButton();
    }

    /**
     * The four value rows are enabled only with the proxy on and WPAD off. Proxy on with WPAD on,
     * or proxy off with any WPAD setting, leaves all of them disabled.
     */
    final void updateProxyFields()
    {
        boolean enabled = proxyEnabledCheckBox.isSelected();
        boolean wpadEnabled = wpadEnabledCheckBox.isSelected();
        boolean enableFields = enabled && !wpadEnabled;
        proxyAddressLabel.setEnabled(enableFields);
        proxyAddressField.setEnabled(enableFields);
        proxyPortLabel.setEnabled(enableFields);
        proxyPortField.setEnabled(enableFields);
        proxyUserNameLabel.setEnabled(enableFields);
        proxyUserNameField.setEnabled(enableFields);
        proxyPasswordLabel.setEnabled(enableFields);
        proxyPasswordField.setEnabled(enableFields);
        updateGoButton();
    }

    /**
     * Builds the main section on grid rows 1 to 10: hardware ID, current and new admin passwords,
     * three display and server checkboxes, the clock row, log level, log copying and the read-only
     * auth field.
     */
    private JPanel createMainPanel()
    {
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);
        GridBagConstraints gbConstraints = new GridBagConstraints();

        // The label states the rule that isHardwareIdValid enforces: exactly 12 characters that
        // parse as hexadecimal.
        JLabel hardwareIDLabel = new JLabel("PrintConnect\u2122 Hardware ID (12 hex digits)");
        hardwareIDField = new JTextField(35);
        hardwareIDField.addMouseListener(ClipboardPopupListener.getInstance());

        // The six-character minimum in these labels is the one arePasswordsValid checks.
        JLabel adminPasswordLabel = new JLabel("Super Admin Password (6+ characters)");
        adminPasswordField = new JTextField(35);
        adminPasswordField.addMouseListener(ClipboardPopupListener.getInstance());

        JLabel newAdminPasswordLabel = new JLabel("New Super Admin Password (6+ characters)");
        newAdminPasswordField = new JTextField(35);
        newAdminPasswordField.addMouseListener(ClipboardPopupListener.getInstance());

        // Default sits in column 4 of row 2, to the right of the admin password field. Its
        // listener is handed this frame.
        JButton defaultButton = new JButton("Default");
        defaultButton.setMargin(new Insets(0, 1, 0, 1));

        JLabel enableMACLabel = new JLabel("Enable MAC Address Display on PrintValet\u2122");
        enableMACAddressDisplayCheckBox = new JCheckBox();
        enableMACAddressDisplayCheckBox.setSelected(true);

        JLabel enableIPLabel = new JLabel("Enable IP Address Display on PrintValet\u2122");
        enableIPAddressDisplayCheckBox = new JCheckBox();
        enableIPAddressDisplayCheckBox.setSelected(true);

        JLabel enableSSHLabel = new JLabel("Enable SSH Server");
        enableSSHServerCheckBox = new JCheckBox();
        enableSSHServerCheckBox.setSelected(true);

        JLabel setClockLabel = new JLabel("Set HW Clock");
        setClockCheckBox = new JCheckBox();

        // Display only. The field is not editable, not focusable and disabled, and each timer tick
        // in actionPerformed replaces its text.
        timeField = new JTextField(35);
        timeField.setEditable(false);
        timeField.setFocusable(false);
        timeField.setEnabled(false);

        JLabel logLevelLabel = new JLabel("Log Level");
        // The item names are written verbatim after LogLevel=. The empty string added first
        // becomes the initial selection and means no LogLevel line is written.
        logLevelComboBox = new JComboBox<String>();
        logLevelComboBox.addItem("");
        logLevelComboBox.addItem("OFF");
        logLevelComboBox.addItem("SEVERE");
        logLevelComboBox.addItem("WARNING");
        logLevelComboBox.addItem("INFO");
        logLevelComboBox.addItem("CONFIG");
        logLevelComboBox.addItem("FINE");
        logLevelComboBox.setEditable(false);

        JLabel copyLogLabel = new JLabel("Copy Log Files (to USB Flash Drive)");
        copyLogFilesCheckBox = new JCheckBox();
        copyLogFilesCheckBox.setSelected(true);

        JLabel configAuthLabel = new JLabel("Config Auth");
        // Not editable. writeConfigFile sets its text from the encoded hardware ID and admin
        // password, and clearConfigAuth and resetFields empty it.
        configAuthField = new JTextField(35);
        configAuthField.setEditable(false);

        // This field is never added to a panel. It only carries the output directory from
        // UIUtilities.chooseDirectory to writeConfigFile.
        configFileNameField = new JTextField(35);

        // Create a border
        EtchedTopLineBorder border = new EtchedTopLineBorder();
        TitledBorder titledBorder = BorderFactory.createTitledBorder(border, "Main Values");
        panel.setBorder(titledBorder);

        // row 1
        gbConstraints.insets = new Insets(1, 1, 1, 1);
        // The grid starts at column 1 and row 1. GridBagLayout gives empty columns and rows no
        // space, so the layout looks the same as one starting at zero.
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 1;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(hardwareIDLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 1;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(hardwareIDField, gbConstraints);

        // row 2
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 2;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(adminPasswordLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 2;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(adminPasswordField, gbConstraints);
        gbConstraints.gridx = 4;
        gbConstraints.gridy = 2;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(defaultButton, gbConstraints);

        // row 3
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 3;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(newAdminPasswordLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 3;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(newAdminPasswordField, gbConstraints);

        // row 4
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 4;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(enableMACLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 4;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(enableMACAddressDisplayCheckBox, gbConstraints);

        // row 5
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 5;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(enableIPLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 5;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(enableIPAddressDisplayCheckBox, gbConstraints);

        // row 6
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 6;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(enableSSHLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 6;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(enableSSHServerCheckBox, gbConstraints);

        // row 7
        JPanel clockPanel = new JPanel();
        GridBagLayout clockLayout = new GridBagLayout();
        clockPanel.setLayout(clockLayout);
        GridBagConstraints clockConstraints = new GridBagConstraints();

        clockConstraints.insets = new Insets(1, 1, 1, 1);
        clockConstraints.gridx = 1;
        clockConstraints.gridy = 1;
        clockConstraints.anchor = GridBagConstraints.EAST;
        clockLayout.setConstraints(setClockLabel, clockConstraints);
        clockConstraints.gridx = 2;
        clockConstraints.gridy = 1;
        clockConstraints.anchor = GridBagConstraints.WEST;
        clockLayout.setConstraints(setClockCheckBox, clockConstraints);

        clockPanel.add(setClockLabel);
        clockPanel.add(setClockCheckBox);

        gbConstraints.gridx = 1;
        gbConstraints.gridy = 7;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(clockPanel, gbConstraints);

        gbConstraints.gridx = 2;
        gbConstraints.gridy = 7;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(timeField, gbConstraints);

        // row 8
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 8;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(logLevelLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 8;
        gbConstraints.gridwidth = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(logLevelComboBox, gbConstraints);

        // row 9
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 9;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(copyLogLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 9;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(copyLogFilesCheckBox, gbConstraints);

        // row 10
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 10;
        gbConstraints.gridwidth = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(configAuthLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 10;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(configAuthField, gbConstraints);

        panel.add(hardwareIDLabel);
        panel.add(hardwareIDField);
        panel.add(adminPasswordLabel);
        panel.add(adminPasswordField);
        panel.add(defaultButton);
        panel.add(newAdminPasswordLabel);
        panel.add(newAdminPasswordField);
        panel.add(enableMACLabel);
        panel.add(enableMACAddressDisplayCheckBox);
        panel.add(enableIPLabel);
        panel.add(enableIPAddressDisplayCheckBox);
        panel.add(enableSSHLabel);
        panel.add(enableSSHServerCheckBox);
        panel.add(clockPanel);
        panel.add(timeField);
        panel.add(logLevelLabel);
        panel.add(logLevelComboBox);
        panel.add(copyLogLabel);
        panel.add(copyLogFilesCheckBox);
        panel.add(configAuthLabel);
        panel.add(configAuthField);

        hardwareIDField.getDocument().addDocumentListener(new ConfigAuthDocumentListener(this));
        adminPasswordField.getDocument().addDocumentListener(new ClearConfigAuthDocumentListener(this));
        newAdminPasswordField.getDocument().addDocumentListener(new ClearConfigAuthOnEditListener(this));

        defaultButton.addActionListener(new ResetPasswordFieldsActionListener(this));
        
        setClockCheckBox.addActionListener(new ToggleTimeFieldActionListener(this));

        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Subtracting the default zone's offset and then formatting in that same zone gives UTC
        // wall-clock time. With an offset of +3600000 ms, a local 13:00:00 becomes 12:00:00, shown
        // with the literal suffix UTC.
        long time = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        int tz_offset = tz.getOffset(time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        timeField.setText(format.format(new Date(time - tz_offset)));
    }

    /**
     * Builds the upgrade section: an enable checkbox, then a file field and a browse button that
     * are usable only while it is checked.
     */
    private JPanel createUpgradePanel()
    {
        GridBagLayout layout = new GridBagLayout();
        JPanel panel = new JPanel(layout);
        GridBagConstraints gbConstraints = new GridBagConstraints();

        JLabel upgradeLabel = new JLabel("Software Upgrade");
        upgradeEnabledCheckBox = new JCheckBox();

        upgradeFileLabel = new JLabel("Upgrade File");
        upgradeFileField = new JTextField(35);
        upgradeFileField.addMouseListener(ClipboardPopupListener.getInstance());
        
        // The browse button goes in column 3 next to the file field; its margin is trimmed to keep
        // it narrow. Its listener is handed this frame.
        upgradeFileBrowseButton = new JButton("...");
        upgradeFileBrowseButton.setMargin(new Insets(0, 1, 0, 1));

        // Create a border
        EtchedTopLineBorder border = new EtchedTopLineBorder();
        TitledBorder titledBorder = BorderFactory.createTitledBorder(border, "Upgrade Values");
        panel.setBorder(titledBorder);

        // row 1
        gbConstraints.insets = new Insets(1, 1, 1, 1);
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 1;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(upgradeLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 1;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(upgradeEnabledCheckBox, gbConstraints);

        // row 2
        gbConstraints.gridx = 1;
        gbConstraints.gridy = 2;
        gbConstraints.anchor = GridBagConstraints.EAST;
        layout.setConstraints(upgradeFileLabel, gbConstraints);
        gbConstraints.gridx = 2;
        gbConstraints.gridy = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(upgradeFileField, gbConstraints);
        gbConstraints.gridx = 3;
        gbConstraints.gridy = 2;
        gbConstraints.anchor = GridBagConstraints.WEST;
        layout.setConstraints(upgradeFileBrowseButton, gbConstraints);

        panel.add(upgradeLabel);
        panel.add(upgradeEnabledCheckBox);
        panel.add(upgradeFileLabel);
        panel.add(upgradeFileField);
        panel.add(upgradeFileBrowseButton);

        // The checkbox starts unselected, so the direct call disables the file label, field and
        // browse button. Later clicks go to the listener handed this frame.
        upgradeEnabledCheckBox.addActionListener(new UpdateUpgradeFieldsActionListener(this));
        updateUpgradeFields();
        upgradeFileField.getDocument().addDocumentListener(new ConfigFieldDocumentListener(this));
        upgradeFileBrowseButton.addActionListener(new BrowseUpgradeFileActionListener(this));

        return panel;
    }

    /**
     * The Go button is re-evaluated here because isUpgradeValid depends on this checkbox.
     */
    final void updateUpgradeFields()
    {
        boolean enabled = upgradeEnabledCheckBox.isSelected();
        upgradeFileLabel.setEnabled(enabled);
        upgradeFileField.setEnabled(enabled);
        upgradeFileBrowseButton.setEnabled(enabled);
        updateGoButton();
    }

    /**
     * Go and Reset sit in a horizontal box, and their listeners are handed this frame.
     */
    private JPanel createButtonPanel()
    {
        JPanel panel = new JPanel();
        
        // Go starts disabled; only updateGoButton enables it, once every check passes.
        goButton = new JButton("Go");
        goButton.setEnabled(false);
        JButton resetButton = new JButton("Reset");
        
        // Horizontal glue before the buttons pushes Go and Reset to the right edge, with a 3-pixel
        // gap between them.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());

        panel.add(goButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        panel.add(resetButton);

        goButton.addActionListener(new ValidateAndSaveActionListener(this));
        resetButton.addActionListener(new ResetFieldsActionListener(this));

        return panel;
    }

    /**
     * Go is enabled only when the hardware ID, password, proxy and upgrade checks all pass. The &&
     * chain stops at the first failure. At startup the hardware ID is empty, so the upgrade
     * checkbox, which does not exist yet when the proxy panel first calls in, is never read.
     */
    final void updateGoButton()
    {
        if( isHardwareIdValid() && arePasswordsValid() && isProxyValid() && isUpgradeValid() )
        {
            goButton.setEnabled(true);
        }
        else
        {
            goButton.setEnabled(false);
        }
    }

    /**
     * setText fires the document listeners on the text fields, but setSelected on a checkbox fires
     * no action event. That is why updateWpadState, updateProxyFields and updateUpgradeFields are
     * called explicitly: they bring enablement and the Go button into line with the reset values.
     */
    final void resetFields()
    {
        hardwareIDField.setText("");
        adminPasswordField.setText("");
        newAdminPasswordField.setText("");
        enableMACAddressDisplayCheckBox.setSelected(true);
        enableIPAddressDisplayCheckBox.setSelected(true);
        enableSSHServerCheckBox.setSelected(true);
        logLevelComboBox.setSelectedItem("");
        configAuthField.setText("");
        setClockCheckBox.setSelected(false);
        copyLogFilesCheckBox.setSelected(true);

        fixedIPEnabledCheckBox.setSelected(false);
        fixedIPAddressField.setText("");
        fixedIPNetmaskField.setText("");
        fixedIPGatewayField.setText("");
        fixedIPDNS1Field.setText("");
        fixedIPDNS2Field.setText("");
        fixedIPDNS3Field.setText("");
        fixedIPDomainField.setText("");

        proxyEnabledCheckBox.setSelected(true);
        wpadEnabledCheckBox.setSelected(true);
        proxyAddressField.setText("");
        // After a reset the port field holds 80, which a manual proxy needs anyway.
        proxyPortField.setText("80");
        proxyUserNameField.setText("");
        proxyPasswordField.setText("");
        updateWpadState();
        updateProxyFields();

        upgradeEnabledCheckBox.setSelected(false);
        upgradeFileField.setText("");
        updateUpgradeFields();
    }

    /**
     * Empties the displayed auth value; only writeConfigFile produces a new one.
     */
    final void clearConfigAuth()
    {
        configAuthField.setText("");
    }

    /**
     * Returns the first field that fails, or null when fixed IP is off or everything passes. The
     * order is address, netmask and gateway format, then whether the gateway lies in the address's
     * subnet, then the DNS rules. The subnet check can flag the gateway even when its own format
     * is valid.
     */
    final Component validateFixedIP()
    {
        if( fixedIPEnabledCheckBox.isSelected() )
        {
            if( !AddressValidator.isValidAddress(fixedIPAddressField.getText()) )
            {
                return fixedIPAddressField;
            }
            else if( !AddressValidator.isValidAddress(fixedIPNetmaskField.getText()) )
            {
                return fixedIPNetmaskField;
            }
            else if( !AddressValidator.isValidAddress(fixedIPGatewayField.getText()) )
            {
                return fixedIPGatewayField;
            }
            else if( !AddressValidator.isGatewayInSubnet(fixedIPAddressField.getText(), fixedIPNetmaskField.getText(), fixedIPGatewayField.getText()) )
            {
                return fixedIPGatewayField;
            }
            else
            {
                return validateDnsFields();
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Each DNS field is checked only when it is non-empty, yet at least one is required: when all
     * three are empty, DNS1 is returned. A valid DNS2 with DNS1 and DNS3 empty passes.
     */
    private Component validateDnsFields()
    {
        if( fixedIPDNS1Field.getText().length() > 0 && !AddressValidator.isValidAddress(fixedIPDNS1Field.getText()) )
        {
            return fixedIPDNS1Field;
        }
        else if( fixedIPDNS2Field.getText().length() > 0 && !AddressValidator.isValidAddress(fixedIPDNS2Field.getText()) )
        {
            return fixedIPDNS2Field;
        }
        else if( fixedIPDNS3Field.getText().length() > 0 && !AddressValidator.isValidAddress(fixedIPDNS3Field.getText()) )
        {
            return fixedIPDNS3Field;
        }
        else if( isDnsEmpty() )
        {
            return fixedIPDNS1Field;
        }
        return null;
    }

    /**
     * True only when all three DNS fields are empty strings; a field holding only spaces counts as
     * filled.
     */
    final boolean isDnsEmpty()
    {
        return (fixedIPDNS1Field.getText().length() == 0) && (fixedIPDNS2Field.getText().length() == 0) &&
            (fixedIPDNS3Field.getText().length() == 0);
    }

    /**
     * A manual proxy needs a non-empty address; with WPAD on, or with the proxy off, nothing here
     * is required. Only emptiness is tested; the address format is checked in isProxyValid.
     */
    final Component validateProxyFields()
    {
        if( proxyEnabledCheckBox.isSelected() )
        {
            if( wpadEnabledCheckBox.isSelected() )
            {
                return null;
            }
            else if( proxyAddressField.getText().length() == 0 )
            {
                return proxyAddressField;
            }
        }
        return null;
    }

    /**
     * Only checks that a file name was entered when upgrade is on. Whether the file exists is
     * checked in isUpgradeValid and again in writeConfigFile.
     */
    final Component validateUpgradeFile()
    {
        if( upgradeEnabledCheckBox.isSelected() && (upgradeFileField.getText().length() == 0) )
        {
            return upgradeFileField;
        }
        return null;
    }

    /**
     * Writes the config file and, with upgrade on, copies the upgrade file next to it. The steps
     * run in order: choose the directory, fill the auth field, confirm overwrites, check the
     * upgrade file, write the settings in fixed section order, copy the upgrade, then verify the
     * writer and report success or failure in a dialog.
     */
    final void writeConfigFile()
    {
        // The chooser puts the chosen directory into configFileNameField. A false result ends the
        // method without writing anything.
        if( UIUtilities.chooseDirectory(this, configFileNameField, "Specify output directory...") )
        {
            String configFileName = "config";
            String outputDir = configFileNameField.getText();
            // An empty directory ends the method silently: no dialog is shown and the auth field
            // is not filled.
            if( outputDir.equals("") )
            {
                return;
            }

            // the config auth is derived from "hardwareid:password"
            configAuthField.setText(AuthEncoder.encode(hardwareIDField.getText().toLowerCase() + ":" + adminPasswordField.getText()));

            // By this point the auth value is already in configAuthField, for example from the
            // input 00a0b1c2d3e4:P for hardware ID 00A0B1C2D3E4 and admin password P, and it stays
            // shown even if an overwrite is declined. The writer starts null so the finally block
            // can tell whether it still needs closing.
            PrintWriter configFile = null;
            try
            {
                // The output is always a file named config, with no extension, in the chosen
                // directory.
                File outputFile = new File(outputDir, configFileName);
                if( outputFile.exists() )
                {
                    // The normal cursor is restored before each dialog so the user is not left
                    // with a wait cursor while answering.
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    int option = JOptionPane.showConfirmDialog(this, "Config file already exists; are you sure you want to overwrite?",
                        "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                    // Closing the dialog counts as No. Returning here still runs the finally
                    // block, which has no writer to close yet.
                    if( option != JOptionPane.YES_OPTION )
                    {
                        return;
                    }
                }

                // The upgrade problems are checked before the config file is opened, so a bad
                // upgrade path leaves any existing config file untouched.
                if( upgradeEnabledCheckBox.isSelected() )
                {
                    String upgradeFileName = upgradeFileField.getText();
                    File upgradeFile = new File(upgradeFileName);
                    // The file system is checked again at write time. Each failure shows an error
                    // dialog and returns before anything is written.
                    if( upgradeFile.isDirectory() )
                    {
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        JOptionPane.showMessageDialog(this, "Invalid upgrade file specified - it appears to be a directory!", shortTitle,
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if( !upgradeFile.exists() )
                    {
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        JOptionPane.showMessageDialog(this, "Upgrade file does not appear to exist!", shortTitle,
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // The base name is the text after the last platform separator: on Windows
                    // C:\fw\image.bin gives image.bin. A name with no separator is used whole.
                    int index = upgradeFileName.lastIndexOf(File.separator);
                    String baseFileName;
                    if( index == -1 )
                    {
                        baseFileName = upgradeFileName;
                    }
                    else
                    {
                        baseFileName = upgradeFileName.substring(index + 1);
                    }

                    File upgradeOutputFile = new File(outputDir, baseFileName);
                    // The overwrite prompt is skipped when the source already is the target,
                    // compared case-insensitively by absolute path, because nothing would be
                    // copied over it.
                    if( !upgradeFile.getAbsolutePath().equalsIgnoreCase(upgradeOutputFile.getAbsolutePath()) && upgradeOutputFile.exists() )
                    {
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        int option = JOptionPane.showConfirmDialog(this, "Upgrade file already exists; are you sure you want to overwrite?",
                            "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                        if( option != JOptionPane.YES_OPTION )
                        {
                            return;
                        }
                    }
                }

                // A wait cursor shows while writing and copying. Every exit path below restores
                // the default cursor, and the finally block does so in all cases.
                setCursor(new Cursor(Cursor.WAIT_CURSOR));

                // PrintWriter(File) creates or truncates the file and writes with the platform's
                // default charset and line separator.
                configFile = new PrintWriter(outputFile);
                configFile.print("# SollaVik PrintConnect Local Config File - ");
                // Date.toString uses the default time zone, unlike the UTC values used for the
                // clock.
                configFile.println(new Date().toString());
                configFile.println("#");
                configFile.println("LocalConfigAuth=" + configAuthField.getText());
                configFile.println("#");
                configFile.println("# Fixed IP Address");
                configFile.println("#");
                configFile.println("FixedIPAddressEnabled=" + Boolean.toString(fixedIPEnabledCheckBox.isSelected()));

                // A # prefix comments out the fixed IP values when fixed IP is off, so the keys
                // still appear. With the box unchecked, for example, the line is #FixedIPAddress=
                // followed by whatever text the field holds.
                String prefix;
                if( fixedIPEnabledCheckBox.isSelected() )
                {
                    prefix = "";
                }
                else
                {
                    prefix = "#";
                }
                configFile.println(prefix + "FixedIPAddress=" + fixedIPAddressField.getText());
                configFile.println(prefix + "FixedIPNetmask=" + fixedIPNetmaskField.getText());
                configFile.println(prefix + "FixedIPGateway=" + fixedIPGatewayField.getText());
                configFile.println(prefix + "FixedIPDNS1=" + fixedIPDNS1Field.getText());
                configFile.println(prefix + "FixedIPDNS2=" + fixedIPDNS2Field.getText());
                configFile.println(prefix + "FixedIPDNS3=" + fixedIPDNS3Field.getText());
                configFile.println(prefix + "FixedIPDomainName=" + fixedIPDomainField.getText());

                configFile.println("#");
                configFile.println("# HTTP Proxy");
                configFile.println("#");
                configFile.println("HTTPProxyEnabled=" + Boolean.toString(proxyEnabledCheckBox.isSelected()));

                if( proxyEnabledCheckBox.isSelected() )
                {
                    prefix = "";
                }
                else
                {
                    prefix = "#";
                }
                // This line is commented out only when the proxy is off. Its value is the WPAD
                // checkbox, even while that checkbox is disabled.
                configFile.println(prefix + "HTTPProxyAutoDiscovery=" + Boolean.toString(wpadEnabledCheckBox.isSelected()));

                String wpadPrefix;
                // The manual proxy keys are active only with the proxy on and WPAD off, the same
                // combination that enables those fields in updateProxyFields. Any other
                // combination writes them behind #.
                if( proxyEnabledCheckBox.isSelected() && !wpadEnabledCheckBox.isSelected() )
                {
                    wpadPrefix = "";
                }
                else
                {
                    wpadPrefix = "#";
                }
                configFile.println(wpadPrefix + "HTTPProxyURL=" + proxyAddressField.getText());
                configFile.println(wpadPrefix + "HTTPProxyPort=" + proxyPortField.getText());
                configFile.println(wpadPrefix + "HTTPProxyUserName=" + proxyUserNameField.getText());
                configFile.println(wpadPrefix + "HTTPProxyPassword=" + proxyPasswordField.getText());

                configFile.println("#");
                configFile.println("# Miscellaneous");
                configFile.println("#");

                // The password key is written only when a new password was typed; an empty field
                // leaves the key out.
                if( newAdminPasswordField.getText().length() > 0 )
                {
                    configFile.println("SuperAdminPassword=" + newAdminPasswordField.getText());
                }
                // Each boolean is concatenated as true or false, so the flags are written whether
                // or not they are selected.
                configFile.println("EnableMACAddressDisplay=" + enableMACAddressDisplayCheckBox.isSelected());
                configFile.println("EnableIPAddressDisplay=" + enableIPAddressDisplayCheckBox.isSelected());
                configFile.println("EnableSSHServer=" + enableSSHServerCheckBox.isSelected());
                // Written only when requested, as UTC from the same offset subtraction used in
                // actionPerformed. The pattern is month, day, hour, minute and four-digit year (12
                // digits), then a dot and two digits of seconds, 15 characters in all.
                if( setClockCheckBox.isSelected() )
                {
                    long time = System.currentTimeMillis();
                    TimeZone tz = TimeZone.getDefault();
                    int tz_offset = tz.getOffset(time);
                    SimpleDateFormat format = new SimpleDateFormat("MMddHHmmyyyy.ss");
                    configFile.println("SetHWClock=" + format.format(new Date(time - tz_offset)));
                }
                String logLevel = (String) logLevelComboBox.getSelectedItem();
                // The empty first combo entry means no LogLevel line. Any other entry is written
                // by name, for example LogLevel=FINE.
                if( !logLevel.equals("") )
                {
                    configFile.println("LogLevel=" + logLevel);
                }
                // Only true is ever written for this key; when the box is unchecked the key is
                // left out.
                if( copyLogFilesCheckBox.isSelected() )
                {
                    configFile.println("ReportLogs=true");
                }

                if( upgradeEnabledCheckBox.isSelected() )
                {
                    configFile.println("#");
                    configFile.println("# Software Upgrade");
                    configFile.println("#");
                    configFile.println("InstallUpgrade=true");

                    // The base name is derived again exactly as in the earlier checks, so
                    // UpgradeFileName names the copy placed in the output directory.
                    String upgradeFileName = upgradeFileField.getText();
                    String baseFileName = null;
                    int index = upgradeFileName.lastIndexOf(File.separator);
                    if( index == -1 )
                    {
                        baseFileName = upgradeFileName;
                    }
                    else
                    {
                        baseFileName = upgradeFileName.substring(index + 1);
                    }

                    // Written with print rather than println, so this line has no trailing
                    // separator; nothing else is written to the config file after it.
                    configFile.print("UpgradeFileName=" + baseFileName);

                    File inputFile = new File(upgradeFileName);
                    // outputFile is reused as the copy target. The config writer was opened on the
                    // config file earlier, so this assignment does not redirect it.
                    outputFile = new File(outputDir, baseFileName);

                    // When the upgrade file already sits in the output directory (same absolute
                    // path, ignoring case), it is neither deleted nor copied, so the source is
                    // never removed.
                    if( !inputFile.getAbsolutePath().equalsIgnoreCase(outputFile.getAbsolutePath()) )
                    {
                        // An existing target, whose overwrite was confirmed earlier, is deleted
                        // before copying.
                        if( outputFile.exists() )
                        {
                            outputFile.delete();
                            outputFile = new File(outputDir, baseFileName);
                        }
                        InputStream in = null;
                        OutputStream out = null;
                        try
                        {
                            in = new BufferedInputStream(new FileInputStream(inputFile));
                            out = new BufferedOutputStream(new FileOutputStream(outputFile));
                            // Copies in 256-byte chunks. read returns -1 at end of stream and may
                            // return fewer than 256 bytes, so only n bytes are written on each
                            // pass.
                            byte[] b = new byte[256];
                            int n = -1;
                            while( -1 != (n = in.read(b)) )
                            {
                                out.write(b, 0, n);
                            }
                            // Closing and nulling inside the try leaves the finally block nothing
                            // to do on success. On failure it closes whichever streams are still
                            // open and ignores any errors from closing.
                            out.flush();
                            out.close();
                            out = null;
                            in.close();
                            in = null;
                        }
                        catch( IOException e )
                        {
                            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            JOptionPane.showMessageDialog(this, "While copying upgrade file, caught IOException: \n\n" + e.getMessage(),
                                shortTitle, JOptionPane.ERROR_MESSAGE);
                            // Returns after the error dialog. The outer finally block still closes
                            // the config writer, so the config lines written so far stay on disk,
                            // and no success message is shown.
                            return;
                        }
                        finally
                        {
                            if( in != null )
                            {
                                try
                                {
                                    in.close();
                                }
                                catch( Throwable t )
                                {
                                }
                                in = null;
                            }
                            if( out != null )
                            {
                                try
                                {
                                    out.close();
                                }
                                catch( Throwable t )
                                {
                                }
                                out = null;
                            }
                        }
                    }
                }

                // PrintWriter swallows I/O errors, so checkError after close is the only way to
                // learn that a write failed. The thrown exception reaches the catch below and its
                // failure dialog.
                configFile.close();
                if( configFile.checkError() )
                {
                    throw new IOException("Error writing config file");
                }
                // Nulled so the finally block does not close the writer a second time.
                configFile = null;

                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                JOptionPane.showMessageDialog(this, "Local Config File successfully created!", shortTitle, JOptionPane.INFORMATION_MESSAGE);
            }
            catch( Exception e )
            {
                // Any exception, including unchecked ones, is reported in a dialog with its class
                // name and message instead of propagating to the event thread.
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                JOptionPane.showMessageDialog(this, "Failed to create Local Config File!\n\nCaught exception: " + e.getClass().getName() +
                    ": " + e.getMessage(), shortTitle, JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                // Closes the writer only on paths that left it open, such as an exception between
                // opening it and the close above.
                if( configFile != null )
                {
                    try
                    {
                        configFile.close();
                    }
                    catch( Throwable t )
                    {
                    }
                    configFile = null;
                }
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Twelve hex digits are 48 bits, so any such string fits in a long, and parseLong with radix
     * 16 only has to reject non-hex characters. Upper and lower case both pass, for example
     * 00A0b1C2d3E4; an 11-character string fails before parsing.
     */
    final boolean isHardwareIdValid()
    {
        if( hardwareIDField.getText().length() != 12 )
        {
            return false;
        }
        else
        {
            try
            {
                Long.parseLong(hardwareIDField.getText(), 16);
                return true;
            }
            catch( NumberFormatException e )
            {
                return false;
            }
        }
    }

    /**
     * The admin password needs six or more characters. The new password may be empty, in which
     * case writeConfigFile writes no SuperAdminPassword line, or six or more: abc fails and abcdef
     * passes.
     */
    final boolean arePasswordsValid()
    {
        boolean adminOK = adminPasswordField.getText().length() >= 6;
        boolean newAdminOK = (newAdminPasswordField.getText().length() == 0) || (newAdminPasswordField.getText().length() >= 6);
        return adminOK && newAdminOK;
    }

    /**
     * Only a manual proxy is checked: the address must pass isValidIpAddress and the port must
     * parse to a value from 1 to 65535. For example 8080 passes, 0 and 65536 fail, and 80a throws
     * NumberFormatException and fails.
     */
    private boolean isProxyValid()
    {
        boolean enabled = proxyEnabledCheckBox.isSelected();
        boolean wpadEnabled = wpadEnabledCheckBox.isSelected();
        if( enabled )
        {
            if( wpadEnabled )
            {
                return true;
            }
            else if( !isValidIpAddress(proxyAddressField.getText()) || (proxyPortField.getText().length() <= 0) )
            {
                return false;
            }
            else
            {
                try
                {
                    if( (Integer.parseInt(proxyPortField.getText()) <= 0) || (Integer.parseInt(proxyPortField.getText()) >= 65536) )
                    {
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                }
                catch( NumberFormatException e )
                {
                    return false;
                }
            }
        }
        else
        {
            return true;
        }
    }

    private boolean isValidIpAddress(String str)
    {
        if( (str == null) || (str.length() == 0) )
        {
            return false;
        }
        else
        {
            // The counters track all parts, parts that parse as int, parts in 0..255, and parts in
            // 1..255.
            int numFields = 0;
            int numIntFields = 0;
            int numIntsInRange = 0;
            int numNonZeroInts = 0;

            // The tokenizer splits on dots; the loop ends when nextToken returns null.
            DelimitedTokenizer tok = new DelimitedTokenizer(".", str);
            String ipChunk = null;
            while( (ipChunk = tok.nextToken()) != null )
            {
                numFields++;

                try
                {
                    // convert to an int
                    int intVal = Integer.parseInt(ipChunk);
                    numIntFields++;

                    if( (intVal >= 0) && (intVal < 256) )
                    {
                        numIntsInRange++;
                    }

                    // Requiring at least one nonzero part is what rejects the all-zero address.
                    if( (intVal > 0) && (intVal < 256) )
                    {
                        numNonZeroInts++;
                    }
                }
                catch( NumberFormatException e )
                {
                    return true; // this is a hostname, don't further validate it here
                }
            }
            // if there are more fields than ints, then we must
            // have a host name - ok
            if( numFields > numIntFields )
            {
                return true;
            }
            else if( (numIntFields == 4) && (numIntsInRange == 4) && (numNonZeroInts != 0) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Valid when upgrade is off, or when the entered path names an existing entry that is not a
     * directory; an empty field fails. The file system is consulted each time updateGoButton runs.
     */
    private boolean isUpgradeValid()
    {
        if( upgradeEnabledCheckBox.isSelected() )
        {
            if( upgradeFileField.getText().length() > 0 )
            {
                File file = new File(upgradeFileField.getText());
                if( file.exists() && !file.isDirectory() )
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Closing the window ends the whole JVM at once; every other window event keeps the default
     * JFrame handling.
     */
    @Override
    protected void processWindowEvent(WindowEvent evt)
    {
        if( evt.getID() == WindowEvent.WINDOW_CLOSING )
        {
            System.exit(0);
        }
        else
        {
            super.processWindowEvent(evt);
        }
    }

    /**
     * All UI construction runs on the event dispatch thread. The look and feel is installed before
     * the frame exists so its components pick it up, and pack runs before centering so the
     * window's final size is known.
     */
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(() -> {
            UIUtilities.installLookAndFeel();
            ConfigAuth myConfigAuth = new ConfigAuth();
            myConfigAuth.pack();
            UIUtilities.centerWindow(myConfigAuth);
            myConfigAuth.setVisible(true);
        });
    }
}
