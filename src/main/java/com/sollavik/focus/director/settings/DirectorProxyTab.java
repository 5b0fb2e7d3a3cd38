/*
 * A Swing settings panel for the HTTP proxy, kept as one shared instance that is created on first
 * request. reload runs loadStrings, buildLayout and addListeners in that order. displaySettings
 * copies ServerSettings into the controls, and collectSettings copies the controls back.
 * updateControlStates keeps each control's enabled state in step with the proxy checkbox and the
 * choice between automatic discovery and manual address. Two checks run on demand:
 * testProxyConnection resolves the entered host and probes it, and testWPADCommunication briefly
 * writes pending edits so auto-configuration can see them, then reverts them.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ProxySettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.IntegerRangeField;
import com.sollavik.focus.common.ui.ProxyTab;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocalizedStrings;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.common.webserver.ProxyAutoConfig;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class DirectorProxyTab extends ProxyTab {

	public static final long serialVersionUID = 1L;
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static DirectorProxyTab instance = null;
	
	
	protected JLabel enableWPADLabel;
	protected JRadioButton enableWPADRadioButton;

	protected JLabel enableManualConfigLabel;
	protected JRadioButton enableManualConfigRadioButton;
	protected ButtonGroup radioButtonGroup;
	
	protected JButton discoverNowButton;
		

	/**
	 * Protected so other code obtains the panel through getInstance rather than building its own.
	 */
	protected DirectorProxyTab() {
		super();
	}

	public static DirectorProxyTab getInstance() {
		if (instance == null) {
			instance = new DirectorProxyTab();
		}
		return instance;
	}

	/**
	 * addListeners must come after buildLayout, because buildLayout replaces every component and
	 * listeners on the discarded ones would be lost.
	 */
	public void reload() {
		loadStrings();
		buildLayout();
		addListeners();
	}

	@Override
	protected void loadStrings() {
		uistrings = DirectorSettings.getUIStrings();
		serviceControlName = AppEnvironment.getPdsName();
	}

	
	@Override
	protected void buildLayout() {
        // Clears components from any earlier build so repeated reloads do not stack duplicates.
        removeAll();
        
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        // Set Border.
        Border eb = new EtchedTopLineBorder();
        this.setBorder(BorderFactory.createTitledBorder(eb, getStrings().getString("ProxyLabel")));

        // Instantiate label components
        JLabel enableProxyLabel = new JLabel(getStrings().getString("EnableProxyLabel"));
        enableWPADLabel = new JLabel(getStrings().getString("UseWPADLabel"));
        enableManualConfigLabel = new JLabel(getStrings().getString("UseManualConfigurationLabel"));
        proxyURLLabel = new JLabel(getStrings().getString("ProxyAddressLabel"));
        proxyPortLabel = new JLabel(getStrings().getString("ProxyPortLabel"));
        userNameLabel = new JLabel(getStrings().getString("ProxyUserNameLabel"));
        password1Label = new JLabel(getStrings().getString("ProxyPasswordLabel"));
        password2Label = new JLabel(getStrings().getString("ProxyReEnterPasswordLabel"));

        // Instantiate editable components
        enableProxyCheckBox = new JCheckBox();
        enableWPADRadioButton = new JRadioButton();
        enableManualConfigRadioButton = new JRadioButton();
        // The group makes the two radio buttons mutually exclusive; neither is selected until
        // displaySettings picks one.
        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(enableWPADRadioButton);
        radioButtonGroup.add(enableManualConfigRadioButton);
        
        discoverNowButton = new JButton(getStrings().getString("DiscoverNowButtonLabel"));
        discoverNowButton.setSize(new Dimension(60,35));        
        javax.swing.border.Border lineBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED);
        javax.swing.border.Border insetBorder = BorderFactory.createEmptyBorder(1,3,1,3);
        javax.swing.border.Border drawnBorder = BorderFactory.createCompoundBorder(lineBorder, insetBorder);
        discoverNowButton.setBorder(drawnBorder);

        proxyURLField = new JTextField(30);
        proxyURLField.addMouseListener(ClipboardPopupListener.getInstance());

        // The 1 and 65535 arguments match the range of TCP port numbers.
        proxyPortField = new IntegerRangeField(5, 5, AppEnvironment.getErrorMessage("ProxyPortRangeErr"), "80", 1, 65535);
        proxyPortField.addMouseListener(ClipboardPopupListener.getInstance());

        userNameField = new JTextField(20);
        userNameField.addMouseListener(ClipboardPopupListener.getInstance());

        password1Field = new JPasswordField(20);
        password2Field = new JPasswordField(20);
        testButton = new JButton(getStrings().getString("TestProxyButtonLabel"));
        testButton.setPreferredSize(new Dimension(150,35));
        
        // Set dialog layout.
        this.setLayout(gbl);

        // Place label components into dialog.
        gbc.insets = new Insets(3, 3, 3, 3);

        // The same constraints object is reused for every component; GridBagLayout stores a copy
        // on each setConstraints call, so changing gbc afterwards does not move components already
        // placed.
        gbc.gridx = 1;
        gbc.gridy = 1;
        // Labels sit in column 1, right-aligned against their editors in column 2.
        gbc.anchor = GridBagConstraints.EAST;
        gbl.setConstraints(enableProxyLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 2;
        gbl.setConstraints(enableWPADLabel, gbc);
        
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbl.setConstraints(enableManualConfigLabel, gbc);
        
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbl.setConstraints(proxyURLLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 5;
        gbl.setConstraints(proxyPortLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 6;
        gbl.setConstraints(userNameLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 7;
        gbl.setConstraints(password1Label, gbc);

        gbc.gridx = 1;
        gbc.gridy = 8;
        gbl.setConstraints(password2Label, gbc);

        // Place editable components into dialog.
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(enableProxyCheckBox, gbc);
        
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbl.setConstraints(enableWPADRadioButton, gbc);
        
        gbc.gridx = 2;
        gbc.gridy = 3;
        gbl.setConstraints(enableManualConfigRadioButton, gbc);

        gbc.gridx = 2;
        gbc.gridy = 4;
        // Text fields span columns 2 and 3; the value carries over to the following fields until
        // it is reset.
        gbc.gridwidth = 2;
        gbl.setConstraints(proxyURLField, gbc);

        gbc.gridx = 2;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbl.setConstraints(proxyPortField, gbc);

        gbc.gridx = 2;
        gbc.gridy = 6;
        gbc.gridwidth = 2;
        gbl.setConstraints(userNameField, gbc);

        gbc.gridx = 2;
        gbc.gridy = 7;
        gbc.gridwidth = 2;
        gbl.setConstraints(password1Field, gbc);

        gbc.gridx = 2;
        gbc.gridy = 8;
        gbc.gridwidth = 2;
        gbl.setConstraints(password2Field, gbc);
        
        gbc.gridx = 3;
        gbc.gridy = 2;
        // Reset to one cell so the discover button sits in column 3 beside the automatic-discovery
        // radio button.
        gbc.gridwidth = 1;
        gbl.setConstraints(discoverNowButton, gbc);
        
        // Free space
        JLabel vSpace = new JLabel(" ");
        // Row 9 is empty and GridBagLayout gives empty rows no height, so this blank label is what
        // creates the gap above the test button.
        gbc.gridx = 1;
        gbc.gridy = 10;
        gbc.anchor = GridBagConstraints.CENTER;
        gbl.setConstraints(vSpace, gbc);

        // Place button components into dialog.
        gbc.gridx = 1;
        gbc.gridy = 11;
        // Spanning four columns from column 1 centres the test button under the whole form.
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.CENTER;
        gbl.setConstraints(testButton, gbc);

        // Add components to dialog.
        add(enableProxyLabel);
        add(enableWPADLabel);
        add(enableManualConfigLabel);
        add(proxyURLLabel);
        add(proxyPortLabel);
        add(userNameLabel);
        add(password1Label);
        add(password2Label);
        
        add(enableProxyCheckBox);
        add(enableWPADRadioButton);
        add(enableManualConfigRadioButton);
        add(proxyURLField);
        add(proxyPortField);
        add(userNameField);
        add(password1Field);
        add(password2Field);
        add(discoverNowButton);
        
        add(vSpace);
        add(testButton);

        // New components start unselected, so this disables everything dependent until
        // displaySettings fills them in.
        updateControlStates();
    }


	@Override
	protected void addListeners() {
		// Each action is handed this tab. Because buildLayout creates new components, the actions
		// attach only to the current set.
		enableProxyCheckBox.addActionListener(new ProxyEnabledAction(this));
		enableWPADRadioButton.addActionListener(new WpadSelectedAction(this));
		enableManualConfigRadioButton.addActionListener(new ManualConfigSelectedAction(this));
		discoverNowButton.addActionListener(new DiscoverNowAction(this));
		testButton.addActionListener(new TestProxyAction(this));
	}
		
	/**
	 * Whenever the URL cannot be built or the host does not resolve, the dialog still opens,
	 * showing the unresolved defaults and port codes of -1.
	 */
	final void testProxyConnection() { 
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		UrlParser up = null;
		int returnCode443 = -1;
		int returnCode80 = -1;

		try {
			ProxySettings ps = getProxySettings();
			String scheme = "http"; //$NON-NLS-1$
			if (ps.getProxyPort() == 443) {
				scheme += "s"; //$NON-NLS-1$
			}
			up = new UrlParser(scheme + "://" + ps.getProxyUrl() + ":" + ps.getProxyPort());
		} catch (Exception e) {
		}
		
		
		// These defaults assume failure and are replaced only when resolution succeeds.
		String errorText = getStrings().getString("ProxyResolutionErrorText");
		String resolvedHostname = getStrings().getString("ProxyResolutionUnresolvedText");
		String resolvedIpAddress = getStrings().getString("ProxyResolutionUnresolvedText");
		
		try {
			if (up != null) {
				// Constructing InetSocketAddress with a host name attempts a lookup; isUnresolved
				// reports whether it failed.
				InetSocketAddress isa = new InetSocketAddress(up.getHost(), up.getPort());
				InetAddress resolvedAddress = isa.getAddress();
				if (!isa.isUnresolved()) {
					errorText = getStrings().getString("ProxyResolutionOKText");
					resolvedHostname = resolvedAddress.getCanonicalHostName();
					resolvedIpAddress = resolvedAddress.getHostAddress();
					// getCanonicalHostName returns the textual IP when no reverse name is found,
					// so equal strings mean there is no name to show.
					if (resolvedHostname.equals(resolvedIpAddress)) {
						// no canonical name found - display the host name passed in
						resolvedHostname = up.getHost();
					}
					// If we have successfully resolved the host name, try to get a response from each port
					returnCode443 = resolvePort(false);
					// Each code stays -1 if an exception occurs before it is assigned.
					returnCode80 = resolvePort(true);
				}
			}
		} catch (Throwable t) {
			// Any failure is printed, and the results dialog still shows whatever was set before
			// it.
			System.out.println(t.getMessage());
		}
		
		// The cursor is restored before the results dialog is shown.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		new ProxyTestResultsDialog(this, errorText, resolvedHostname, resolvedIpAddress, returnCode443, returnCode80).setVisible(true);
	}

	/**
	 * Pending edits are written so autoConfigure sees the unsaved settings, then reverted.
	 * SettingsSession does both only when the collected edits differ from the loaded settings.
	 */
	final void testWPADCommunication() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SettingsSession ss = new SettingsSession();
		ss.savePending();
		boolean resolved = ProxyAutoConfig.getInstance().autoConfigure();
		ss.revertPending();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		String message = null;
		
		int messageType = JOptionPane.INFORMATION_MESSAGE;

		if (resolved) {
			message = getStrings().getString("CommunicationViaWPAD_OK"); 
		} else {
			message = getStrings().getString("CommunicationViaWPAD_FAILED");
			messageType = JOptionPane.ERROR_MESSAGE;
		}
		JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), message, AppEnvironment.getPdsName(), messageType);
	}
	
	@Override
	protected void updateControlStates() {
        // The checkbox gates the radio buttons and the test button. For example, with the checkbox
        // on and WPAD selected, discover is on while the address, port, user and password controls
        // are off.
        boolean enable = enableProxyCheckBox.isSelected();
        enableWPADLabel.setEnabled(enable);
        enableManualConfigLabel.setEnabled(enable);

        enableWPADRadioButton.setEnabled(enable);
        enableManualConfigRadioButton.setEnabled(enable);
        testButton.setEnabled(enable);
        
        boolean enableManualConfig = (enableProxyCheckBox.isSelected() && enableWPADRadioButton.isSelected());
        discoverNowButton.setEnabled(enableManualConfig);        

        
        // The variable is reused: manual fields need the checkbox and the manual radio button.
        enableManualConfig = (enableProxyCheckBox.isSelected() && enableManualConfigRadioButton.isSelected());
        userNameLabel.setEnabled(enableManualConfig);
        proxyURLLabel.setEnabled(enableManualConfig);
        proxyPortLabel.setEnabled(enableManualConfig);
        password1Label.setEnabled(enableManualConfig);
        password2Label.setEnabled(enableManualConfig);

        proxyURLField.setEnabled(enableManualConfig);
        proxyPortField.setEnabled(enableManualConfig);
        userNameField.setEnabled(enableManualConfig);
        password1Field.setEnabled(enableManualConfig);
        password2Field.setEnabled(enableManualConfig);
	}

	@Override
	public void displaySettings(ServerSettings serversettings) {
        enableProxyCheckBox.setSelected(serversettings.httpProxyEnabled);
        // Exactly one radio button ends up selected, chosen by the auto-discovery flag.
        if (serversettings.httpProxyAutoDiscoveryEnabled) {
			enableWPADRadioButton.setSelected(true);        	
        } else {
			enableManualConfigRadioButton.setSelected(true);        	
        }
        proxyURLField.setText(serversettings.httpProxyURL);
        proxyPortField.setText(Integer.toString(serversettings.httpProxyPort));
        userNameField.setText(serversettings.httpProxyUserName);
        // Both password fields receive the stored password, so they start out matching.
        password1Field.setText(serversettings.httpProxyPassword);
        password2Field.setText(serversettings.httpProxyPassword);

        updateControlStates();

		// if read-only, disable UI controls
		if (ConfigManager.getInstance().isReadOnly()) {
	        enableProxyCheckBox.setEnabled(false);
			enableWPADRadioButton.setEnabled(false);        	
			enableManualConfigRadioButton.setEnabled(false);        	
	        proxyURLField.setEnabled(false);
	        proxyPortField.setEnabled(false);
	        userNameField.setEnabled(false);
	        password1Field.setEnabled(false);
	        password2Field.setEnabled(false);
		}
	}

	@Override
	public void collectSettings(ServerSettings serversettings) {
        Logger.log(Level.FINER, "This is DirectorProxyTab.collect().");  //$NON-NLS-1$
        
        // Fields are cleaned before their text is read.
        UIUtilities.cleanAndTrimTextField(proxyURLField);
        UIUtilities.cleanAndTrimTextField(userNameField);
        UIUtilities.cleanTextField(password1Field);
        UIUtilities.cleanTextField(password2Field);
        
        serversettings.httpProxyEnabled = enableProxyCheckBox.isSelected();
        // The auto-discovery choice is stored even when the proxy is disabled.
        serversettings.httpProxyAutoDiscoveryEnabled = enableWPADRadioButton.isSelected();
        
        serversettings.httpProxyURL = proxyURLField.getText().trim();
        // An unparsable port, such as an empty field, leaves the previous httpProxyPort unchanged.
        try {
            serversettings.httpProxyPort = Integer.parseInt(proxyPortField.getText());
        } catch (NumberFormatException ex) {;}
        serversettings.httpProxyUserName = userNameField.getText();
        // Only the first password field is stored; the re-entered one is not read here.
        serversettings.httpProxyPassword = new String(password1Field.getPassword());

        Logger.log(Level.FINER, "... DirectorProxyTab.collect() is completing.");  //$NON-NLS-1$
	}


	@Override
	protected void registerPanel(JPanel tab) {
		// Brings the given tab forward inside the advanced settings tab.
		AdvancedSettingsTab.getInstance().selectTab(tab);
	}


	@Override
	protected JDialog getDialog() {
		return DirectorSettingsDialog.getInstance();
	}


	@Override
	protected LocalizedStrings getStrings() {
		// Reads from the same source that loadStrings assigns to uistrings.
		return DirectorSettings.getUIStrings();
	}
}
