/*
 * Provides a modal Swing dialog that adds or edits one remote listener entry in a
 * RemoteListenerTableModel. The static showAddDialog and showEditDialog build the dialog, fill it
 * with defaults or an existing entry, and show it again and again until the user cancels or
 * presses OK with settings that duplicate no other listener; only then is the model changed. The
 * constructor builds four titled sections (listener connection, network gateway, check jobs
 * service, client notification) plus OK and Cancel, and checkbox and radio listeners call the
 * update methods to keep the enabled states in step. collectSettings turns the current field
 * values into a RemoteListenerSettings, which is then used for validation, the duplicate check and
 * the two test buttons. Each test button runs a background task behind a modal progress dialog.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.RemoteListenerSettings;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.EtchedTopLineBorder;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.common.ui.IntegerRangeField;
import com.sollavik.focus.common.ui.NewIntegerRangeSpinner;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.DelimitedTokenizer;
import com.sollavik.focus.common.util.UrlParser;
import com.sollavik.focus.director.CheckJobsTask;
import com.sollavik.focus.director.GetJobsResult;
import com.sollavik.focus.director.GetJobsTask;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

public class RemoteListenerDialog extends JDialog {

	public static final long serialVersionUID = 1L;

	/**
	 * Loaded once, when the class is initialised, and given to the IntegerRangeField octet and
	 * port fields as their out-of-range messages.
	 */
	static final String badIpMessage = DirectorSettings.getUIStrings().getString("BadIPErr");
	static final String badPortMessage = DirectorSettings.getUIStrings().getString("BadPortErr");

	/**
	 * Grid of listener connection controls. createRemoteListenerSettingsPanel builds it and
	 * createTestRemoteListenerPanel places it next to the test button.
	 */
	JPanel remoteListenerPanelette;
	JTextField directPortTextField;
	JCheckBox defaultDirectPortCheckBox;
	JLabel defaultDirectPortLabel, useSSLLabel;
	JCheckBox useSSLCheckBox;
	JLabel trustAllCertsLabel;
	JCheckBox trustAllCertsCheckBox;
	JPanel ipPanel;
	JLabel ipLabel;
	JTextField ip1TextField, ip2TextField, ip3TextField, ip4TextField;
	JLabel dnsLabel;
	JTextField dnsTextField;
	JRadioButton ipRadioButton, dnsRadioButton;
	JCheckBox enableRemoteListenerCheckBox;
	JPasswordField remoteListenerPasswordField;
	
	JCheckBox enableNetworkGatewayCheckbox;
	JLabel networkGatewayUsernameLabel;
	JTextField networkGatewayUsernameField;
	JLabel networkGatewayPasswordLabel;
	JPasswordField networkGatewayPasswordField;
	JPanel networkGatewayPanel;

	JCheckBox enableCheckJobsCheckbox;
	JLabel enableCheckJobsLabel;
	JLabel checkJobsPortLabel;
	JTextField checkJobsPortTextField;
	JLabel checkJobsDefaultPortLabel;
	JCheckBox checkJobsPortUseDefaultCheckbox;
	JPanel checkJobsServicePanel;

	JCheckBox enableClientNotificationCheckBox;
	JLabel enableClientNotificationLabel;
	JLabel clientNotificationIntervalLabel;
	NewIntegerRangeSpinner clientNotificationIntervalSpinner;
	JLabel clientNotificationIntervalUnitsLabel;
	JPanel clientNotificationPanel;

	JButton testRemoteListenerButton;
	JButton testCheckJobsButton;
	
	/**
	 * Only okAction sets this to JOptionPane.OK_OPTION, and only after validation passes. Cancel
	 * and window closing set 1. Because OK_OPTION is 0, the field's initial value already reads as
	 * OK, so every non-OK close must go through cancelAction.
	 */
	int buttonPressed;
	RemoteListenerTableModel model;
	/**
	 * -1 marks an add. Otherwise it holds the model row being edited.
	 */
	int editIndex;
	Action okAction;
	Action cancelAction;
	/**
	 * Read once per class load. When false, the trust-all label and checkbox are never added to
	 * the panel, and collectSettings stores false whatever the checkbox holds.
	 */
	private static final boolean trustAllCertsControlsEnabled =	ServerSettings.getEnableTrustAllCertsControls();

	/**
	 * createActions must run before buildLayout, because createButtonPanel builds its buttons from
	 * okAction and cancelAction. buildLayout ends with pack, so getSize below returns the packed
	 * preferred size that enforceWindowSize receives.
	 */
	protected RemoteListenerDialog(DirectorSettingsDialog parent, RemoteListenerTableModel model) {
		super(parent, true);
		this.model = model;
		createActions();
		buildLayout();
		setLocationRelativeTo(parent);
		UIUtilities.enforceWindowSize(getSize(), this);
		setResizable(true);
	}

	/**
	 * The dialog is modal, so each setVisible(true) blocks until okAction or cancelAction disposes
	 * it. Disposing only hides it, so showing it again keeps what the user typed and lets them
	 * correct a duplicate.
	 */
	public static void showAddDialog(DirectorSettingsDialog parent, RemoteListenerTableModel model) {
		RemoteListenerDialog dialog = new RemoteListenerDialog(parent, model);
		dialog.setTitle(DirectorSettings.getUIStrings().getString("AddRemoteListenerLabel"));
		dialog.editIndex = -1;
		dialog.resetFields();

		while (true) {
			dialog.setVisible(true);
			if (dialog.buttonPressed != JOptionPane.OK_OPTION) {
				return;
			}
			
			// Verify that new settings are unique.
			boolean isUnique = true;
			// Compared against every listener already in the model. The first match shows one
			// warning and stops the scan.
			RemoteListenerSettings newSettings = dialog.collectSettings();
			for (RemoteListenerSettings settings : model.getListeners()) {
				if (newSettings.isDuplicateOf(settings)) {
					ImageIcon imageIcon = new ImageIcon(DirectorSettingsDialog
							.getInstance().getClass()
							.getResource("director_down.gif"));
					// The warning's owner is a new, never-shown JFrame whose only role is to carry
					// the director_down.gif icon into the message box.
					JFrame jframe = new JFrame();
					jframe.setIconImage(imageIcon.getImage());
					JOptionPane.showMessageDialog(jframe, 
							DirectorSettings.getUIStrings().getString("DuplicateListenerErr"),
							AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
					isUnique = false;
					break;
				}
			}
			// Re-shows the same dialog with the entries unchanged instead of adding a duplicate
			// row.
			if (!isUnique) { continue; }

			model.addListener(newSettings);
			break;
		}
	}

	/**
	 * Same loop as showAddDialog, but the model row is replaced with setListener rather than
	 * appended.
	 */
	public static void showEditDialog(DirectorSettingsDialog parent, RemoteListenerTableModel model, int editIndex) {
		RemoteListenerDialog dialog = new RemoteListenerDialog(parent, model);
		dialog.setTitle(DirectorSettings.getUIStrings().getString("EditRemoteListenerLabel"));
		dialog.editIndex = editIndex;
		RemoteListenerSettings editSettings = model.getListener(editIndex);
		dialog.populateFields(editSettings);

		while (true) {
			dialog.setVisible(true);
			if (dialog.buttonPressed != JOptionPane.OK_OPTION) {
				return;
			}
			
			// Verify that edited settings are unique.
			boolean isUnique = true;
			RemoteListenerSettings newSettings = dialog.collectSettings();
			for (RemoteListenerSettings settings : model.getListeners()) {
				// The entry being edited is skipped by reference, so saving it unchanged does not
				// match itself. This relies on getListeners yielding the same object that
				// getListener(editIndex) returned.
				if (settings != editSettings && newSettings.isDuplicateOf(settings)) {
					ImageIcon imageIcon = new ImageIcon(DirectorSettingsDialog
							.getInstance().getClass()
							.getResource("director_down.gif"));
					JFrame jframe = new JFrame();
					jframe.setIconImage(imageIcon.getImage());
					JOptionPane.showMessageDialog(jframe, 
							DirectorSettings.getUIStrings().getString("DuplicateListenerErr"),
							AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
					isUnique = false;
					break;
				}
			}
			if (!isUnique) { continue; }

			model.setListener(editIndex, newSettings);
			break;
		}
	}

	/**
	 * Rows are removed from the last selected index to the first. With ascending indexes such as
	 * {1, 3}, removing 3 and then 1 hits both intended rows, whereas removing 1 first would shift
	 * the old row 3 down to 2.
	 */
	public static void deleteListeners(DirectorSettingsDialog parent, RemoteListenerTableModel model, int[] selectedRows) {
		DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		for (int i = selectedRows.length - 1; i > -1; i--) {
			model.removeListener(selectedRows[i]);
		}

		DirectorSettingsDialog.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * okAction closes the dialog only when validateInput succeeds. On failure it returns, leaving
	 * the dialog open with focus on the field in error.
	 */
	private void createActions() {
		okAction = new AbstractAction(DirectorSettings.getUIStrings().getString("OKButtonLabel")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (!validateInput())
					return;
				buttonPressed = JOptionPane.OK_OPTION;
				dispose();
			}
		};

		cancelAction = new AbstractAction(DirectorSettings.getUIStrings().getString("CancelButtonLabel")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Any value other than OK_OPTION makes the show methods return without touching
				// the model.
				buttonPressed = 1;
				dispose();
			}
		};
	}

	/**
	 * Builds a fresh RemoteListenerSettings and switches on its validate() code. The messages and
	 * focus targets map 1 to the host, 2 to the listener port, 3 to the password and 4 to the
	 * check-jobs port. Any other code, including 0, counts as valid. On error the offending field
	 * gets focus with its text selected, so typing replaces it.
	 */
	final boolean validateInput() {
		RemoteListenerSettings listenerSettings = collectSettings();
		
		// Do basic validation.
		boolean isValid = false;
		switch (listenerSettings.validate()) {
		case 1:
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), 
					DirectorSettings.getUIStrings().getString("InvalidIPErr"),
					AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			// For a bad host, focus goes to the DNS name or to the first octet, whichever mode the
			// radio buttons select.
			if(dnsRadioButton.isSelected()){
				dnsTextField.requestFocus();
				dnsTextField.selectAll();
			} else{
				ip1TextField.requestFocus();
				ip1TextField.selectAll();
			}
			break;
		case 3:
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), 
					DirectorSettings.getUIStrings().getString("PasswordErr"),
					AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			remoteListenerPasswordField.requestFocus();
			remoteListenerPasswordField.selectAll();
			break;
		case 2:
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), 
					badPortMessage,
					AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			directPortTextField.requestFocus();
			directPortTextField.selectAll();
			break;
		case 4:
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), 
					badPortMessage,
					AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			checkJobsPortTextField.requestFocus();
			checkJobsPortTextField.selectAll();
			break;
		default:
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Creates a new settings object on every call, so callers never share state with the fields.
	 * The text fields are normalised in place through UIUtilities before they are read, which
	 * means calling this also tidies what the user sees.
	 */
	private RemoteListenerSettings collectSettings() {
		RemoteListenerSettings listenerSettings = new RemoteListenerSettings();

		listenerSettings.enabled = enableRemoteListenerCheckBox.isSelected();
		if ( ipRadioButton.isSelected() ) {
			listenerSettings.hostAddress = getHostAddress();
		} else {
			UIUtilities.cleanAndTrimTextField(dnsTextField);
			listenerSettings.hostAddress = dnsTextField.getText();
		}
		
		listenerSettings.hostPort = getDirectPort();
		listenerSettings.useSsl = useSSLCheckBox.isSelected();
		// Forced to false whenever the trust-all controls are hidden, even if the checkbox happens
		// to be selected.
		listenerSettings.trustAllCerts = trustAllCertsControlsEnabled && trustAllCertsCheckBox.isSelected();
		listenerSettings.password = getPassword();

		listenerSettings.checkJobsEnabled = enableCheckJobsCheckbox.isSelected();
		listenerSettings.checkJobsPort = getCheckJobsPort();
		
		// The listenerSettings UI expressly doesn't do MILLISECONDS
		// so the listenerSettings.clientNotificationInterval value gets *1000 here
		listenerSettings.clientNotificationEnabled = enableClientNotificationCheckBox.isSelected();
		// The spinner holds seconds and the settings hold milliseconds, so 60 becomes 60000.
		// populateFields divides by 1000 to reverse this.
		listenerSettings.clientNotificationInterval = clientNotificationIntervalSpinner.getIntValue() * 1000;
		
		listenerSettings.networkGatewayEnabled = enableNetworkGatewayCheckbox.isSelected();
		listenerSettings.networkGatewayUsername = networkGatewayUsernameField.getText();
		// Unlike the listener password, the gateway fields are read raw, without the UIUtilities
		// cleaning step.
		listenerSettings.networkGatewayPassword = new String (networkGatewayPasswordField.getPassword());
		
		return listenerSettings;
	}

	/**
	 * Creates a button panel with OK, and Cancel buttons.
	 */
	private JPanel createButtonPanel() {
		JPanel panel = new JPanel();
		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(cancelAction);

		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		panel.add(Box.createHorizontalGlue());
		panel.add(okButton);
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		panel.add(cancelButton);

		okButton.setDefaultCapable(true);
		// Making OK the root pane's default button means Enter triggers okAction, and with it the
		// same validation as a click.
		getRootPane().setDefaultButton(okButton);

		return panel;
	}
	
	/**
	 * Defaults for a new entry: listener enabled, SSL on with default port 443, DNS mode, gateway
	 * off and empty, check-jobs default port 631, and the enable states for check jobs and client
	 * notification taken from RemoteListenerSettings. setSelected does not fire ActionListeners,
	 * so each group is followed by its update method to bring the dependent controls into line.
	 */
	public void resetFields(){
		
		enableRemoteListenerCheckBox.setSelected(true);

		//SSL
		useSSLCheckBox.setSelected(true);
		// Runs after the master checkbox is set above, because the trust-all state depends on both
		// the master and the SSL checkbox.
		updateTrustAllCertsState();
		directPortTextField.setText(Integer.toString(443));
		defaultDirectPortCheckBox.setSelected(true);
		updateDirectPortState();

		//DNS & IP
		dnsRadioButton.setSelected(true);
		// enableDnsFields also disables the IP octet fields, so only the DNS name is editable.
		enableDnsFields();
		dnsTextField.requestFocus();
		
		// Network Gateway
		enableNetworkGatewayCheckbox.setSelected(false);
		networkGatewayUsernameField.setText("");
		networkGatewayPasswordField.setText("");
		updateNetworkGatewayFields();

		//CheckJobs
		checkJobsPortUseDefaultCheckbox.setSelected(true);
		checkJobsPortTextField.setText(Integer.toString(631));
		enableCheckJobsCheckbox.setSelected(RemoteListenerSettings.defaultCheckJobsEnabled());
		updateCheckJobsPortState();
		
		// Client Notify
		enableClientNotificationCheckBox.setSelected(RemoteListenerSettings.defaultClientNotificationEnabled());
		updateClientNotificationState();
	}
	
	/**
	 * Gateway fields follow only their own checkbox, not the master listener checkbox.
	 */
	final void updateNetworkGatewayFields() {
		boolean enabled = enableNetworkGatewayCheckbox.isSelected();
		networkGatewayUsernameLabel.setEnabled(enabled);
		networkGatewayUsernameField.setEnabled(enabled);
		networkGatewayPasswordLabel.setEnabled(enabled);
		networkGatewayPasswordField.setEnabled(enabled);
	}

	/**
	 * Puts the settings grid in column 0, a 25-pixel strut in column 1 and the test button in
	 * column 2, with the strut and button spanning two rows. The button's handler object is given
	 * this dialog.
	 */
	private JPanel createTestRemoteListenerPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		JPanel panel = new JPanel(gbl);

		remoteListenerPanelette = createRemoteListenerSettingsPanel();
		Component spacer = Box.createHorizontalStrut(25);
		testRemoteListenerButton = new JButton(DirectorSettings.getUIStrings().getString("TestListenerLabel"));
		testRemoteListenerButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(5, 15, 5, 15)));
		
		panel.setBorder(BorderFactory.createTitledBorder(
				new EtchedTopLineBorder(),
				DirectorSettings.getUIStrings().getString("RemoteListenerLabel")));
		
		// One GridBagConstraints is reused throughout. GridBagLayout.setConstraints stores a copy,
		// so changing gbc afterwards does not affect components already registered.
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(remoteListenerPanelette, gbc);

		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(spacer, gbc);

		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(testRemoteListenerButton, gbc);


		panel.add(remoteListenerPanelette);
		panel.add(spacer);
		panel.add(testRemoteListenerButton);

		testRemoteListenerButton.addActionListener(
				new RemoteListenerTestSettingsListener(this));
		
		return panel;
	}

	/**
	 * Lays out rows 0 to 6: enable, listener port, SSL, trust-all, IP, DNS and password. Column 5
	 * holds the "use default" label and checkbox for the port. Labels sit right-aligned to the
	 * left of their controls.
	 */
	private JPanel createRemoteListenerSettingsPanel() {

		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		remoteListenerPanelette = new JPanel(gbl);

		JLabel enableLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableLabel"));
		defaultDirectPortLabel = new JLabel(DirectorSettings.getUIStrings().getString("UseDefaultLabel"));
		JLabel communicationPortLabel = new JLabel(DirectorSettings.getUIStrings().getString("ListenerCommunicationPortLabel"));
		JLabel passwordLabel = new JLabel(DirectorSettings.getUIStrings().getString("PasswordLabel"));
		enableRemoteListenerCheckBox = new JCheckBox();
		ipLabel = new JLabel(DirectorSettings.getUIStrings().getString("ListenerIPAddressLabel"));
		dnsLabel = new JLabel(DirectorSettings.getUIStrings().getString("ListenerDNSNameLabel"));
		// Accepts only ports from 1 to 65535, showing badPortMessage otherwise.
		directPortTextField = new IntegerRangeField(5, 5, badPortMessage, "",
				1, 65535);
		directPortTextField.addMouseListener(ClipboardPopupListener.getInstance());
		useSSLLabel = new JLabel(DirectorSettings.getUIStrings().getString("UseSSLLabel"));
		useSSLCheckBox = new JCheckBox();
		trustAllCertsLabel = new JLabel("Trust All SSL Certificates");
		trustAllCertsCheckBox = new JCheckBox();

		remoteListenerPasswordField = new JPasswordField(10);

		defaultDirectPortCheckBox = new JCheckBox();

		dnsTextField = new JTextField(20);
		dnsTextField.addMouseListener(ClipboardPopupListener.getInstance());

		ipRadioButton = new JRadioButton();
		dnsRadioButton = new JRadioButton();
		// Putting both radio buttons in one ButtonGroup makes IP and DNS mode mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		
		group.add(ipRadioButton);
		group.add(dnsRadioButton);

		ipRadioButton.addItemListener(new RemoteListenerEnableDnsItemListener(this));
		dnsRadioButton.addItemListener(new RemoteListenerDisableDnsItemListener(this));
		
		// Make everything pretty with a grid bag layout
		gbc.insets = new Insets(1,2,1,2);
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(enableLabel, gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(enableRemoteListenerCheckBox, gbc);

		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(communicationPortLabel, gbc);
		
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(useSSLLabel, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridx = 4;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(useSSLCheckBox, gbc);
		
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(trustAllCertsLabel, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridx = 4;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(trustAllCertsCheckBox, gbc);

		//end of communication protocol at top

		gbc.gridwidth = 2;
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(ipLabel, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 5;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(dnsLabel, gbc);
		
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		gbc.gridy = 6;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(passwordLabel, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 3;
		gbc.gridy = 4;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(ipRadioButton, gbc);
		
		gbc.gridx = 3;
		gbc.gridy = 5;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(dnsRadioButton, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridx = 4;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(directPortTextField, gbc);

		gbc.gridwidth = 2;
		gbc.gridx = 4;
		gbc.gridy = 4;
		// createIpPanel caches its panel, so this call and the later add both refer to the same
		// instance, and the constraints registered here apply to it.
		gbl.setConstraints(createIpPanel(), gbc);

		gbc.gridwidth = 2;
		gbc.gridx = 4;
		gbc.gridy = 5;
		gbl.setConstraints(dnsTextField, gbc);

		gbc.gridwidth = 2;
		gbc.gridx = 4;
		gbc.gridy = 6;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(remoteListenerPasswordField, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 5;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(defaultDirectPortLabel, gbc);

		gbc.gridx = 5;
		gbc.gridy = 1;
		gbl.setConstraints(defaultDirectPortCheckBox, gbc);

		remoteListenerPanelette.add(enableLabel);
		remoteListenerPanelette.add(enableRemoteListenerCheckBox);
		remoteListenerPanelette.add(communicationPortLabel);
		remoteListenerPanelette.add(directPortTextField);
		remoteListenerPanelette.add(defaultDirectPortLabel);
		remoteListenerPanelette.add(defaultDirectPortCheckBox);
		remoteListenerPanelette.add(useSSLLabel);
		remoteListenerPanelette.add(useSSLCheckBox);
		// When these controls are left out, the fields still exist, so updateTrustAllCertsState
		// and populateFields can use them without null checks.
		if (trustAllCertsControlsEnabled) {
			remoteListenerPanelette.add(trustAllCertsLabel);
			remoteListenerPanelette.add(trustAllCertsCheckBox);
		}
		remoteListenerPanelette.add(ipLabel);
		remoteListenerPanelette.add(dnsLabel);
		remoteListenerPanelette.add(ipRadioButton);
		remoteListenerPanelette.add(dnsRadioButton);
		remoteListenerPanelette.add(createIpPanel());
		remoteListenerPanelette.add(dnsTextField);
		remoteListenerPanelette.add(passwordLabel);
		remoteListenerPanelette.add(remoteListenerPasswordField);

		enableRemoteListenerCheckBox.addActionListener(
				new RemoteListenerEnabledStatesListener(this));
		
		defaultDirectPortCheckBox.addActionListener(
				new RemoteListenerDirectPortListener(this));
		
		useSSLCheckBox.addActionListener(
				new RemoteListenerTrustAllCertsListener(this));
		
		return remoteListenerPanelette;
	}
	
	/**
	 * Builds the network gateway section: an enable checkbox on row 0 and username and password
	 * rows indented below it. The checkbox listener is given this dialog.
	 */
	private JPanel createNetworkGatewayPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		networkGatewayPanel = new JPanel(gbl);
				
		enableNetworkGatewayCheckbox = new JCheckBox();
		JLabel enableLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableLabel"));
		networkGatewayUsernameLabel = new JLabel(DirectorSettings.getUIStrings().getString("UsernameLabel"));
		networkGatewayUsernameField = new JTextField(15);
		networkGatewayPasswordLabel = new JLabel(DirectorSettings.getUIStrings().getString("PasswordLabel"));
		networkGatewayPasswordField = new JPasswordField(15);
		
		networkGatewayPanel.setBorder(BorderFactory.createTitledBorder(
				new EtchedTopLineBorder(),
				DirectorSettings.getUIStrings().getString("NetworkGatewayAuthentication")));
		
		// Make everything nice and pretty using a grid bag layout
		gbc.insets = new Insets(1,2,1,2);
		
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(enableLabel, gbc);
		
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(enableNetworkGatewayCheckbox, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(networkGatewayUsernameLabel, gbc);
		
		gbc.gridwidth = 2;
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(networkGatewayUsernameField, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridx = 2;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(networkGatewayPasswordLabel, gbc);
		
		gbc.gridwidth = 2;
		gbc.gridx = 3;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(networkGatewayPasswordField, gbc);
		
		networkGatewayPanel.add(enableLabel);
		networkGatewayPanel.add(enableNetworkGatewayCheckbox);
		networkGatewayPanel.add(networkGatewayUsernameLabel);
		networkGatewayPanel.add(networkGatewayUsernameField);
		networkGatewayPanel.add(networkGatewayPasswordLabel);
		networkGatewayPanel.add(networkGatewayPasswordField);		
		
		enableNetworkGatewayCheckbox.addActionListener(
				new RemoteListenerActionListener(this));
		
		return networkGatewayPanel;
	}

	/**
	 * Builds the check jobs section. Spacers 1 and 4 carry weightx 1 and fill horizontally, so
	 * they take up extra width and keep the controls centred. The test button spans four rows at
	 * column 9.
	 */
	private JPanel createCheckJobsPanel() {
		
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		checkJobsServicePanel = new JPanel(gbl);

		enableCheckJobsCheckbox = new JCheckBox();
		enableCheckJobsLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableLabel"));
		checkJobsDefaultPortLabel = new JLabel(DirectorSettings.getUIStrings().getString("UseDefaultLabel"));
		checkJobsPortLabel = new JLabel(DirectorSettings.getUIStrings().getString("CheckJobsServicePortLabel"));
		checkJobsPortTextField = new IntegerRangeField(5, 5, badPortMessage, "",
				1, 65535);
		checkJobsPortTextField.addMouseListener(ClipboardPopupListener.getInstance());
		checkJobsPortUseDefaultCheckbox = new JCheckBox();

		// Horizontal spacers for the grid bag layout
		Component spacer1 = Box.createHorizontalStrut(50);
		Component spacer2 = Box.createHorizontalStrut(35);
		Component spacer3 = Box.createHorizontalStrut(75);
		Component spacer4 = Box.createHorizontalStrut(45);

		testCheckJobsButton = new JButton(DirectorSettings.getUIStrings().getString("TestListenerLabel"));
		testCheckJobsButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(5, 15, 5, 15)));
		
		checkJobsServicePanel.setBorder(BorderFactory.createTitledBorder(
				new EtchedTopLineBorder(),
				DirectorSettings.getUIStrings().getString("CheckJobsService")));

		// Make everything nice and pretty using a grid bag layout
		gbc.insets = new Insets(1,2,1,2);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbl.setConstraints(spacer1, gbc);
		
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(enableCheckJobsLabel, gbc);
		
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(enableCheckJobsCheckbox, gbc);
		
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(spacer2, gbc);
		
		gbc.gridx = 7;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(checkJobsDefaultPortLabel, gbc);
		
		gbc.gridwidth = 2;
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbl.setConstraints(checkJobsPortLabel, gbc);
		
		gbc.gridwidth = 2;
		gbc.gridx = 5;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(checkJobsPortTextField, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridx = 7;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbl.setConstraints(checkJobsPortUseDefaultCheckbox, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridheight = 4;
		gbc.gridx = 8;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(spacer3, gbc);
		
		gbc.gridwidth = 1;
		gbc.gridheight = 4;
		gbc.gridx = 9;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(testCheckJobsButton, gbc);
		
		gbc.gridwidth = 2;
		gbc.gridx = 10;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbl.setConstraints(spacer4, gbc);

		// The enable label and checkbox are added only when the configuration allows check-jobs
		// controls. The port controls and test button are added in either case.
		if( isCheckJobsAvailable() )
		{
		checkJobsServicePanel.add(enableCheckJobsLabel);
		checkJobsServicePanel.add(enableCheckJobsCheckbox);
		}
		checkJobsServicePanel.add(spacer1);
		checkJobsServicePanel.add(checkJobsDefaultPortLabel);
		checkJobsServicePanel.add(checkJobsPortLabel);
		checkJobsServicePanel.add(spacer2);
		checkJobsServicePanel.add(checkJobsPortTextField);
		checkJobsServicePanel.add(checkJobsPortUseDefaultCheckbox);
		checkJobsServicePanel.add(spacer3);
		checkJobsServicePanel.add(testCheckJobsButton);
		checkJobsServicePanel.add(spacer4);
		
		// Listeners
		enableCheckJobsCheckbox.addActionListener(
				new RemoteListenerCheckJobsListener(this));
		
		checkJobsPortUseDefaultCheckbox.addActionListener(
				new RemoteListenerCheckJobsPortListener(this));
		
		testCheckJobsButton.addActionListener(
				new RemoteListenerTestCheckJobsListener(this));

		return checkJobsServicePanel;
	}
	
	/**
	 * The master listener checkbox drives every listener control, then delegates to the trust-all,
	 * check-jobs and client-notification update methods, each of which also checks the master
	 * state.
	 */
	public void updateEnabledStates() {
		int count = 0;
		boolean enableRemoteServiceSettingsFields;
		
		if (enableRemoteListenerCheckBox.isSelected()) {
			enableRemoteListenerCheckBox.setSelected(true);
			enableRemoteServiceSettingsFields = true;			
		} else {
			enableRemoteListenerCheckBox.setSelected(false);
			enableRemoteServiceSettingsFields = false;
		}

		useSSLLabel.setEnabled(enableRemoteServiceSettingsFields);
		useSSLCheckBox.setEnabled(enableRemoteServiceSettingsFields);
		updateTrustAllCertsState();
		
		// The port field stays disabled whenever its text is exactly "443", even with the listener
		// enabled. Any other text follows the master checkbox.
		if (directPortTextField.getText().equals(
				Integer.toString(443))) {
			directPortTextField.setEnabled(false);
		} else {
			directPortTextField.setEnabled(enableRemoteServiceSettingsFields);
		}
		defaultDirectPortLabel.setEnabled(enableRemoteServiceSettingsFields);
		defaultDirectPortCheckBox.setEnabled(enableRemoteServiceSettingsFields);

		// In IP mode the DNS field is disabled and the octets follow the master checkbox. In DNS
		// mode the octets are disabled and the DNS text field follows the master, while dnsLabel
		// stays enabled.
		if (ipRadioButton.isSelected()) {
			disableDnsFields();
			if (enableRemoteServiceSettingsFields) {
				enableIpFields();
			} else {
				disableIpFields();
			}
		} else {
			enableDnsFields();
			disableIpFields();
			dnsTextField.setEnabled(enableRemoteServiceSettingsFields);
		}
		
		ipRadioButton.setEnabled(enableRemoteServiceSettingsFields);
		dnsRadioButton.setEnabled(enableRemoteServiceSettingsFields);
		
		remoteListenerPasswordField.setEnabled(enableRemoteServiceSettingsFields);
		testRemoteListenerButton.setEnabled(enableRemoteServiceSettingsFields);

		enableCheckJobsCheckbox.setEnabled(enableRemoteServiceSettingsFields);
		enableCheckJobsLabel.setEnabled(enableRemoteServiceSettingsFields);
		updateCheckJobsState();
		
		enableClientNotificationCheckBox.setEnabled(enableRemoteServiceSettingsFields);
		enableClientNotificationLabel.setEnabled(enableRemoteServiceSettingsFields);
		updateClientNotificationState();
	}

	/**
	 * Trust-all is editable only when the listener is enabled and SSL is selected.
	 */
	final void updateTrustAllCertsState() {
		boolean enabled = enableRemoteListenerCheckBox.isSelected()
						&& useSSLCheckBox.isSelected();
		trustAllCertsLabel.setEnabled(enabled);
		trustAllCertsCheckBox.setEnabled(enabled);
	}

	/**
	 * Selecting the default resets the text to 631 and locks the field. Clearing the default
	 * unlocks the field without changing its text, so the user starts editing from 631.
	 */
	public void updateCheckJobsPortState(){
		
		if (checkJobsPortUseDefaultCheckbox.isSelected()) {
			checkJobsPortTextField.setText(Integer.toString(631));
			checkJobsPortTextField.setEnabled(false);
		}
		else
			checkJobsPortTextField.setEnabled(true);
	}

	/**
	 * Reads the check-jobs flag from the configuration store. Any Throwable, such as a missing
	 * store or key, falls back to the setting's declared default.
	 */
	public boolean isCheckJobsAvailable(){
		
		boolean bAvailable;
		try {
			bAvailable = ConfigManager.getStore().getBoolean(ConfigSettings.enableCheckJobsControls);
		} catch (Throwable e) {
			bAvailable = (Boolean) ConfigSettings.enableCheckJobsControls.defaultValue;
		}
		return bAvailable;
	}

	
	/**
	 * Builds the client notification section. The interval spinner works in seconds, and its error
	 * text names the 30 to 3600 range. Weighted spacers at both ends centre the controls.
	 */
	private JPanel createClientNotificationPanel() {
		
		GridBagConstraints gbc = new GridBagConstraints();
		GridBagLayout gbl = new GridBagLayout();
		clientNotificationPanel = new JPanel(gbl);

		enableClientNotificationCheckBox = new JCheckBox();
		enableClientNotificationLabel = new JLabel(DirectorSettings.getUIStrings().getString("EnableLabel"));
		clientNotificationIntervalLabel = new JLabel(DirectorSettings.getUIStrings().getString("CommunicationIntervalLabel"));
		clientNotificationIntervalSpinner = new NewIntegerRangeSpinner(60,
															30,
															3600,
															1,
															"Please enter a value between 30 and 3600 seconds.");
		clientNotificationIntervalUnitsLabel = new JLabel(DirectorSettings.getUIStrings().getString("SecondsLabel"));
	
		// Horizontal spacers for the grid bag layout
		Component spacer1 = Box.createHorizontalStrut(5);
		Component spacer2 = Box.createHorizontalStrut(70);
		Component spacer3 = Box.createHorizontalStrut(150);

		clientNotificationPanel.setBorder(BorderFactory.createTitledBorder(
				new EtchedTopLineBorder(),
				DirectorSettings.getUIStrings().getString("ClientNotificationLabel")));

		// Make everything nice and pretty using a grid bag layout
		gbc.insets = new Insets(1,2,1,2);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbl.setConstraints(spacer1, gbc);
		
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(enableClientNotificationLabel, gbc);
		
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(enableClientNotificationCheckBox, gbc);
	
		gbc.gridwidth = 1;
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbl.setConstraints(spacer2, gbc);

		gbc.gridwidth = 1;
		gbc.gridx = 4;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbl.setConstraints(clientNotificationIntervalLabel, gbc);
		
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridx = 5;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(clientNotificationIntervalSpinner, gbc);

		gbc.gridx = 6;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(clientNotificationIntervalUnitsLabel, gbc);

		gbc.gridwidth = 2;
		gbc.gridx = 7;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbl.setConstraints(spacer3, gbc);
		
		clientNotificationPanel.add(spacer1);
		clientNotificationPanel.add(enableClientNotificationLabel);
		clientNotificationPanel.add(enableClientNotificationCheckBox);
		clientNotificationPanel.add(spacer2);
		clientNotificationPanel.add(clientNotificationIntervalLabel);
		clientNotificationPanel.add(clientNotificationIntervalSpinner);
		clientNotificationPanel.add(clientNotificationIntervalUnitsLabel);
		clientNotificationPanel.add(spacer3);

		// Listeners
		enableClientNotificationCheckBox.addActionListener(
				new RemoteListenerClientNotificationListener(this));
		
		return clientNotificationPanel;
	}
	
	/**
	 * The interval controls are enabled only when the listener and client notification are both
	 * enabled.
	 */
	final void updateClientNotificationState() {
			
		boolean enabled = enableRemoteListenerCheckBox.isSelected()
							&& enableClientNotificationCheckBox.isSelected();	

		clientNotificationIntervalLabel.setEnabled(enabled);
		clientNotificationIntervalSpinner.setEnabled(enabled);
		clientNotificationIntervalUnitsLabel.setEnabled(enabled);
	}
	
	/**
	 * buildLayout uses this to decide whether the client notification section is shown. Its
	 * controls are always built, so collectSettings and the update methods can always read them.
	 */
	public boolean isClientNotificationAvailable(){
		
		boolean bAvailable;
		try {
			bAvailable = ConfigManager.getStore().getBoolean(ConfigSettings.enableClientNotificationPanel);
		} catch (Throwable e) {
			bAvailable = (Boolean) ConfigSettings.enableClientNotificationPanel.defaultValue;
		}
		return bAvailable;
	}
	
	private void enableIpFields() {
		ipLabel.setEnabled(true);
		ip1TextField.setEnabled(true);
		ip2TextField.setEnabled(true);
		ip3TextField.setEnabled(true);
		ip4TextField.setEnabled(true);
	}

	private void disableIpFields() {
		ipLabel.setEnabled(false);
		ip1TextField.setEnabled(false);
		ip2TextField.setEnabled(false);
		ip3TextField.setEnabled(false);
		ip4TextField.setEnabled(false);
	}
	
	/**
	 * Port controls and the test button are enabled only when both the master and the check-jobs
	 * checkbox are selected. Calling updateCheckJobsPortState afterwards disables the port field
	 * again if the default is selected; without that call the field would be editable while locked
	 * to 631.
	 */
	public void updateCheckJobsState(){

	    boolean enabled = false;
  		if ( (enableRemoteListenerCheckBox.isSelected()) && (enableCheckJobsCheckbox.isSelected()) )
  			enabled = true;		

    	checkJobsPortLabel.setEnabled(enabled);
    	checkJobsPortTextField.setEnabled(enabled);
    	checkJobsPortUseDefaultCheckbox.setEnabled(enabled);
    	checkJobsDefaultPortLabel.setEnabled(enabled);
    	testCheckJobsButton.setEnabled(enabled);
    	
    	if (enabled)
    		updateCheckJobsPortState();
	}
	
	/**
	 * Same pattern as updateCheckJobsPortState, with 443 as the default.
	 */
	public void updateDirectPortState(){
    		
    	if (defaultDirectPortCheckBox.isSelected()) {
    		directPortTextField.setText(Integer.toString(443));
    		directPortTextField.setEnabled(false);
    	}
    	else
    		directPortTextField.setEnabled(true);
	}
	
	/**
	 * Creates the four octet fields only on the first call and returns the cached panel after
	 * that. Each field accepts 0 to 255 and gets its own key listener given this dialog. When the
	 * configuration store reports isModified, the octets start disabled.
	 */
	private JPanel createIpPanel() {
		if (ipPanel == null) {
			ipPanel = new JPanel(new GridLayout(1, 4, 3, 3));
			ip1TextField = new IntegerRangeField(4, 5, badIpMessage, "",
					0, 255);
			
			ip1TextField.addMouseListener(ClipboardPopupListener.getInstance());
			ip2TextField = new IntegerRangeField(4, 5, badIpMessage, "",
					0, 255);
			ip2TextField .addMouseListener(ClipboardPopupListener.getInstance());
			ip3TextField = new IntegerRangeField(4, 5, badIpMessage, "",
					0, 255);
			ip3TextField.addMouseListener(ClipboardPopupListener.getInstance());
			ip4TextField = new IntegerRangeField(4, 5, badIpMessage, "",
					0, 255);
			ip4TextField.addMouseListener(ClipboardPopupListener.getInstance());

			ipPanel.add(ip1TextField);
			ipPanel.add(ip2TextField);
			ipPanel.add(ip3TextField);
			ipPanel.add(ip4TextField);
			
			ip1TextField.addKeyListener(new Ip2DotKeyListener(this));
			ip2TextField.addKeyListener(new Ip3DotKeyListener(this));
			ip3TextField.addKeyListener(new Ip4DotKeyListener(this));
			ip4TextField.addKeyListener(new NoOpDotKeyListener(this));
			
			if (ConfigManager.getStore().isModified()) {
				ip1TextField.setEnabled(false);
				ip2TextField.setEnabled(false);
				ip3TextField.setEnabled(false);
				ip4TextField.setEnabled(false);
			}
		}
		return ipPanel;
	}

	/**
	 * Also enables the IP fields, so switching modes always toggles the two groups opposite to
	 * each other. updateEnabledStates relies on this and then overrides the IP state when the
	 * listener is disabled.
	 */
	final void disableDnsFields() {
		dnsLabel.setEnabled(false);
		dnsTextField.setEnabled(false);
		enableIpFields();

	}

	final void enableDnsFields() {
		dnsLabel.setEnabled(true);
		dnsTextField.setEnabled(true);
		disableIpFields();
	}

	/**
	 * Trims the check-jobs port text and parses it, so " 8080 " becomes 8080.
	 */
	private int getCheckJobsPort() {

		int cjport;		
		UIUtilities.cleanAndTrimTextField(checkJobsPortTextField);
		String checkJobsPortString = checkJobsPortTextField.getText();
		try {
			cjport = Integer.parseInt(checkJobsPortString);
		} catch (NumberFormatException e) {
			// Outside the field's 1 to 65535 range, so validation reports the port.
			cjport = 0;
		}
		return cjport;
	}

	/**
	 * Tests only the host and password locally, not the ports, before contacting the listener with
	 * a GetJobsTask. The work is bracketed by SettingsSession.savePending and revertPending.
	 * revertPending runs before the cancel check, so it happens whether the user cancels or the
	 * task finishes.
	 */
	final void testRemoteListener() {
		String msg;
		int dlgIcon;
		final RemoteListenerSettings remoteListenerSettings;
		final SettingsSession session;
		String errorMessage;

		Logger.log(Level.FINEST, "This is testRemoteListenerSettings()");
		
		// Validate local inputs.
		if( !validateConnectionSettings() ){
			return;
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		session = new SettingsSession();
		session.savePending();

		// Collected after validation, so the normalised field values are the ones sent.
		remoteListenerSettings = collectSettings();

		// Validate account credentials using GetJobsTask
		InProgressDialog dlg = new InProgressDialog(
				DirectorSettingsDialog.getInstance(),
				DirectorSettings.getUIStrings().getString("WorkingPleaseWaitMessage"),
				true);
		GetJobsTask task =
			new GetJobsTask(dlg,
				remoteListenerSettings, 
						remoteListenerSettings.trustAllCerts,
							remoteListenerSettings.password, 
								1, 
									ServerSettings.getSerialNumber());

		Logger.log(Level.FINEST, "GetJobsTask has been constructed; about to dispatch...");
		AsynchronousDispatcher.getInstance().submit(task);
		// setVisible blocks on the modal progress dialog, which was handed to the task.
		// Afterwards, isWasInterrupted tells a user cancel apart from completion.
		dlg.setVisible(true);
		Logger.log(Level.FINEST, "... dispatched.");
		session.revertPending();
		// If it was cancelled, stop now.
		if (dlg.isWasInterrupted()) {
			task.cancel();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		// Incorporate result into error msg and icon.
		errorMessage = DirectorSettings.getUIStrings().getString("ListenerCommunicationFailed");
		// Failure is assumed from the start; only a final, non-null result with an acceptable
		// status code changes it to success.
		dlgIcon = JOptionPane.ERROR_MESSAGE;

		if (task.isFinalStatus()) {
			GetJobsResult task_result_status = task.getResult();
			if (task_result_status != null ) {

				// Get the discreet FocusCORE error code, if any?
				String statusDesc = task_result_status.getStatusCode();
				// An empty status code, or the code FCS9999, counts as failure. For example, "" or
				// "FCS9999" leads to the else branch, while any other non-empty code reports
				// success.
				if ( (statusDesc.length() > 0) && !(statusDesc.equals("FCS9999")) ) {
					errorMessage = DirectorSettings.getUIStrings().getString("ListenerCommunicationOK");
					dlgIcon = JOptionPane.INFORMATION_MESSAGE;
				}
					
				else {
					// ...give 'em what they gave us...
					statusDesc = task_result_status.getStatusMessage();
					if (statusDesc != null && statusDesc.length() > 0) {
						// The listener's own message is appended after blank lines, and only when
						// it is non-empty.
						errorMessage = errorMessage + "\r\n\r\n" + 
										DirectorSettings.getUIStrings().getString("RemoteListenerSuppliedMessage") + 
											"\r\n\r\n" + statusDesc;
					}
				}
			}
		}

		msg = errorMessage;
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), msg, AppEnvironment.getPdsName(), dlgIcon);
	}
	
	
	/**
	 * Same flow as testRemoteListener, but it uses a CheckJobsTask and takes any non-zero result
	 * code as success. A task that does not reach final status is reported as a failure with a
	 * warning icon.
	 */
	final void testCheckJobs() {
		String msg;
		int dlgIcon;
		final RemoteListenerSettings remoteListenerSettings;
		final SettingsSession session;
		String errorMessage;
		
		// Validate local inputs.
		if( !validateConnectionSettings() ){
			return;
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		session = new SettingsSession();
		session.savePending();

		remoteListenerSettings = collectSettings();

		// Test the check jobs service
		InProgressDialog dlg =
			new InProgressDialog(
				DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("WorkingPleaseWaitMessage"), true);
		
		CheckJobsTask task = new CheckJobsTask(dlg, remoteListenerSettings);
		AsynchronousDispatcher.getInstance().submit(task);
		dlg.setVisible(true);
		session.revertPending();
		
		// If it was cancelled, stop now.
		if (dlg.isWasInterrupted()) {
			task.cancel();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		// Incorporate result into error msg
		errorMessage = DirectorSettings.getUIStrings().getString("CheckJobsCommunicationFailed");
		dlgIcon = JOptionPane.WARNING_MESSAGE;

		if (task.isFinalStatus()) {
			if ( task.getResultCode() == 0 ) {
				errorMessage = DirectorSettings.getUIStrings().getString("CheckJobsCommunicationFailed");
				dlgIcon = JOptionPane.WARNING_MESSAGE;
			}
			else {
				errorMessage = DirectorSettings.getUIStrings().getString("CheckJobsCommunicationOK");
				dlgIcon = JOptionPane.INFORMATION_MESSAGE;
			}
		}

		msg = errorMessage;
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(),
				msg, AppEnvironment.getPdsName(), dlgIcon);
	}

	/**
	 * Trims the listener port text and parses it, so " 443 " becomes 443.
	 */
	private int getDirectPort() {

		int port;		
		UIUtilities.cleanAndTrimTextField(directPortTextField);
		String portString = directPortTextField.getText();
		try {
			port = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			// Outside the field's 1 to 65535 range, so validation reports the port.
			port = 0;
		}
		return port;
	}

	/**
	 * Uses cleanTextField rather than cleanAndTrimTextField, so leading and trailing spaces remain
	 * part of the password and count toward the length check.
	 */
	private String getPassword() {
		UIUtilities.cleanTextField(remoteListenerPasswordField);
		return new String(remoteListenerPasswordField.getPassword());
	}

	private String getHostAddress() {
		if (ipRadioButton.isSelected()) {
			UIUtilities.cleanAndTrimTextField(ip1TextField);
			UIUtilities.cleanAndTrimTextField(ip2TextField);
			UIUtilities.cleanAndTrimTextField(ip3TextField);
			UIUtilities.cleanAndTrimTextField(ip4TextField);
			String ip1 = ip1TextField.getText();
			if (ip1.length() == 0)
				ip1 = "0";
			String ip2 = ip2TextField.getText();
			if (ip2.length() == 0)
				ip2 = "0";
			String ip3 = ip3TextField.getText();
			if (ip3.length() == 0)
				ip3 = "0";
			String ip4 = ip4TextField.getText();
			if (ip4.length() == 0)
				ip4 = "0";
			
			return (ip1 + "." + ip2 + "." + ip3 + "." + ip4);
		} else {
			UIUtilities.cleanAndTrimTextField(dnsTextField);
			return dnsTextField.getText().trim();
		}
	}
	
	// Validate local inputs so user can correct any errors.
	private boolean validateConnectionSettings() {
		
		// Host is checked before password, so only the first problem is reported and focused.
		if( !isHostValid() ) {
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("InvalidIPErr"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(this);
			if(dnsRadioButton.isSelected()){
				dnsTextField.requestFocus();
				dnsTextField.selectAll();
			} else{
				ip1TextField.requestFocus();
				ip1TextField.selectAll();
			}
			return false;
		}			
		
		else if( !isPasswordValid() ){
			JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("PasswordErr"), AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
			AdvancedSettingsTab.getInstance().selectTab(this);
			remoteListenerPasswordField.requestFocus();
			remoteListenerPasswordField.selectAll();
			return false;
		}	

		return true;
			
	}
	
	private boolean isHostValid() {
		if ( !ipRadioButton.isSelected() ) {		
			String urlStr = dnsTextField.getText().trim();
			urlStr = UIUtilities.stripControlChars(urlStr);
			if (urlStr.length() == 0) {
				return false;
			}
			try {
				if ((new UrlParser("http://" + urlStr)).getHost().equals("0.0.0.0")) {
					return false;
				}
			}
			catch (Exception e) {
				return false;
			}
		} else {
			if (getHostAddress().equals("0.0.0.0")) {
				return false;
			}
		}
		return true;
	}
	
	private boolean isValidIpAddress(String value) {
		if (value == null || value.length() == 0) { return false; }
		List<String> octetList = new ArrayList<String>();
		int octet;
		
		DelimitedTokenizer tok = new DelimitedTokenizer(".", value);
		while (true) {
			String t = tok.nextToken();
			if (t == null) {
				break;
			} else {
				octetList.add(t);
			}
		}

		if (octetList.size() != 4) {
			return false;
		}
		
		int totalVal = 0;
		for (int i = 0; i < 4; i++) {
			try {
				octet = Integer.parseInt(octetList.get(i));
				if ((octet < 0) || (octet > 255)) {
					return false;
				}
				totalVal += octet;
			} catch (NumberFormatException nfe) {
				return false;
			}
		} 
		
		if (totalVal == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Requires at least six characters after cleaning, so "abc12" (five) fails and "abc123"
	 * passes.
	 */
	private boolean isPasswordValid() {
		String password = getPassword();
		if (password.length() < 6) {
			return false;
		}
		return true;
	}

	/**
	 * Stacks the sections top to bottom with vertical glue between them: listener, gateway, check
	 * jobs, client notification (only when available) and buttons. Every panel is built even if
	 * not shown, so all fields exist before resetFields or populateFields run.
	 */
	private void buildLayout () {
		Container contentPane = getContentPane();
		JPanel topPanel = createTestRemoteListenerPanel();
		JPanel remoteRunmanagerPanelette = createNetworkGatewayPanel();
		JPanel dlgButtonsPanelette = createCheckJobsPanel();
		JPanel centerPanel = createClientNotificationPanel();
		JPanel buttonPanel = createButtonPanel();

		centerPanel.setAlignmentX(CENTER_ALIGNMENT);
		// JDialog forwards setLayout to its content pane, and BoxLayout must be given that same
		// container as its target, or layout fails.
		setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

		contentPane.add(Box.createVerticalGlue());
		contentPane.add(topPanel);

		contentPane.add(Box.createVerticalGlue());
		contentPane.add(remoteRunmanagerPanelette);

		contentPane.add(Box.createVerticalGlue());	
		contentPane.add(dlgButtonsPanelette);

		contentPane.add(Box.createVerticalGlue());
		if (isClientNotificationAvailable()) {
			contentPane.add(centerPanel);
			contentPane.add(Box.createVerticalGlue());
		}
			
		contentPane.add(buttonPanel);
		contentPane.add(Box.createVerticalGlue());
		
		// Sizes the dialog to its preferred size, which the constructor then reads with getSize.
		pack();
	}

	/**
	 * Routes the close box through cancelAction, so buttonPressed becomes non-OK and the dialog is
	 * disposed just as if Cancel were pressed. All other window events go to the default handling.
	 */
	@Override
	protected void processWindowEvent(WindowEvent event) {
		if (event.getID() == WindowEvent.WINDOW_CLOSING) {
			cancelAction.actionPerformed(null);
		} else {
			super.processWindowEvent(event);
		}
	}

	/**
	 * Loads an existing entry into the controls. When the stored host is not a dotted address, it
	 * is looked up through the name service to pre-fill the octets, which can block until that
	 * service answers. The enable-state updates run after the values they depend on are set.
	 */
	public void populateFields(RemoteListenerSettings settings) {
		
		// Port Controls
		directPortTextField.setText(Integer.toString(settings.hostPort));
		
		// Password Controls
		remoteListenerPasswordField.setText(settings.password);

		// Communication Protocol Controls
		
		if (settings.hostPort == 443) {
			defaultDirectPortCheckBox.setSelected(true);
			directPortTextField.setEnabled(false);
		} else {
			defaultDirectPortCheckBox.setSelected(false);
			directPortTextField.setEnabled(true);
		}
		
		directPortTextField.setText(Integer.toString(settings.hostPort));
		useSSLCheckBox.setSelected(settings.useSsl);
		// At this point the master checkbox has not yet been set from the settings.
		// updateEnabledStates below recalculates trust-all once it has.
		updateTrustAllCertsState();
		trustAllCertsCheckBox.setSelected(settings.trustAllCerts);

		// A dotted address selects IP mode and clears the DNS field. Anything else selects DNS
		// mode and keeps the name as typed.
		if (isValidIpAddress(settings.hostAddress)) {
			String[] ipFields = splitIpAddress(settings.hostAddress);
			ip1TextField.setText(ipFields[0]);
			ip2TextField.setText(ipFields[1]);
			ip3TextField.setText(ipFields[2]);
			ip4TextField.setText(ipFields[3]);
			dnsTextField.setText("");
			ipRadioButton.setSelected(true);
			this.disableDnsFields();
		}
		else {
			String haIp = resolveHostAddress(settings.hostAddress);
			if (isValidIpAddress(haIp)) {
				String[] ipFields = splitIpAddress(haIp);
				ip1TextField.setText(ipFields[0]);
				ip2TextField.setText(ipFields[1]);
				ip3TextField.setText(ipFields[2]);
				ip4TextField.setText(ipFields[3]);
			}
			else {
				ip1TextField.setText("127");
				ip2TextField.setText("0");
				ip3TextField.setText("0");
				ip4TextField.setText("1");	
			}
			dnsTextField.setText(settings.hostAddress);			
			dnsRadioButton.setSelected(true);
			this.enableDnsFields();
		}
		
		// Check Enabled Flags...
		
		if (settings.enabled) {
			// Both branches set the master checkbox explicitly and then recompute every dependent
			// enabled state from it.
			enableRemoteListenerCheckBox.setSelected(true);
			updateEnabledStates();
		} else {
			enableRemoteListenerCheckBox.setSelected(false);
			updateEnabledStates();
		}
		
		enableNetworkGatewayCheckbox.setSelected(settings.networkGatewayEnabled);
		networkGatewayUsernameField.setText(settings.networkGatewayUsername);
		networkGatewayPasswordField.setText(settings.networkGatewayPassword);
		updateNetworkGatewayFields();
		
		checkJobsPortTextField.setText(Integer.toString(settings.checkJobsPort));

		if (settings.checkJobsPort == 631) {
			checkJobsPortUseDefaultCheckbox.setSelected(true);
			checkJobsPortTextField.setEnabled(false);
		} else {
			checkJobsPortUseDefaultCheckbox.setSelected(false);
			checkJobsPortTextField.setEnabled(true);
		}
		// Re-applies the default-port rule, so a stored 631 ends with the field locked.
		updateCheckJobsPortState();
		
		enableCheckJobsCheckbox.setSelected(settings.checkJobsEnabled);

		// Show the check jobs controls only when they are available
		enableCheckJobsCheckbox.setVisible(isCheckJobsAvailable());
		enableCheckJobsLabel.setVisible(isCheckJobsAvailable());
		updateCheckJobsState();
		
		enableClientNotificationCheckBox.setSelected(settings.clientNotificationEnabled);
		// Integer division converts milliseconds back to seconds, so 60000 becomes 60, and 60500
		// would also become 60.
		clientNotificationIntervalSpinner.setIntValue(settings.clientNotificationInterval/1000);
		updateClientNotificationState();
		
		// When the configuration store reports isModified, nearly every editing control is
		// disabled and the check-jobs enable controls are hidden, overriding all the states set
		// above.
		if (ConfigManager.getStore().isModified()) {
			directPortTextField.setEnabled(false);
			remoteListenerPasswordField.setEnabled(false);
			defaultDirectPortCheckBox.setEnabled(false);
			directPortTextField.setEnabled(false);
			useSSLCheckBox.setEnabled(false);
			trustAllCertsCheckBox.setEnabled(false);
			ip1TextField.setEnabled(false);
			ip2TextField.setEnabled(false);
			ip3TextField.setEnabled(false);
			ip4TextField.setEnabled(false);
			dnsTextField.setEnabled(false);
			ipRadioButton.setEnabled(false);
			dnsTextField.setEnabled(false);
			dnsRadioButton.setEnabled(false);
			enableRemoteListenerCheckBox.setEnabled(false);
			enableNetworkGatewayCheckbox.setEnabled(false);
			networkGatewayUsernameLabel.setEnabled(false);
			networkGatewayUsernameField.setEnabled(false);
			networkGatewayPasswordLabel.setEnabled(false);
			networkGatewayPasswordField.setEnabled(false);
			checkJobsPortTextField.setEnabled(false);
			checkJobsPortUseDefaultCheckbox.setEnabled(false);
			checkJobsPortTextField.setEnabled(false);
			enableCheckJobsCheckbox.setEnabled(false);
			enableCheckJobsCheckbox.setVisible(false);
			enableCheckJobsLabel.setVisible(false);
			enableClientNotificationCheckBox.setEnabled(false);
		}
	}
	
	/**
	 * Takes the first four tokens. Callers pass only values that isValidIpAddress has already
	 * accepted, so four tokens are present.
	 */
	private String[] splitIpAddress(String value) {
		String[] octets = new String[4];
		
		DelimitedTokenizer tok = new DelimitedTokenizer(".", value);
		for (int i = 0; i < 4; i++) {
			octets[i] = tok.nextToken();
		}
		return octets;
	}

	/**
	 * Extracts the host with UrlParser and resolves it with InetAddress.getByName, returning its
	 * textual address. Any exception is logged and gives "", which isValidIpAddress rejects, so
	 * populateFields falls back to its placeholder octets.
	 */
	private String resolveHostAddress(String hostAddrStr) {
		String returnCode = "";
		String hostIPAddress = "";
		InetAddress hostRecord;
		UrlParser urlParser;
		
		Logger.log(Level.FINER, "Resolving host address for: " + hostAddrStr);

		try {
			urlParser = new UrlParser(hostAddrStr);
			hostRecord = InetAddress.getByName(urlParser.getHost());
			if (hostRecord != null) {
				hostIPAddress = hostRecord.getHostAddress();
			}
		}
		catch (Exception e) {
			hostIPAddress = "";
			Logger.log(Level.CONFIG, "Unable to resolve host IP address for: " + hostAddrStr + "; is DNS running?");
			Logger.log(Level.FINER, e.getMessage(), e);
		}
		returnCode = hostIPAddress;
		Logger.log(Level.FINER, "... returning value: "+ returnCode);
		return returnCode;
	}	
}
