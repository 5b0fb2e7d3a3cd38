/*
 * Collects a domain name, user ID, password and browse target in a modal dialog and returns them
 * as a QualifiedKey. The constructor creates the OK and Cancel actions, lays out the form and
 * button panels, packs, then sizes and centres the window. OK is enabled only while updateOkState
 * finds that the trimmed field values make a valid key, and pressing it checks getCredentials
 * again before closing. Callers fill the fields with setCredentials, show the dialog (which blocks
 * because it is modal), then read buttonPressed and getCredentials.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ui.ClipboardPopupListener;
import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Window to get domain or workgroup credentials on the Director.
 */
@SuppressWarnings("serial")
public class SMBCredentialsDialog extends JDialog {
	JTextField domainNameTextField;
	JTextField userIDTextField;
	JPasswordField passwordField;
	JTextField targetField;

	/**
	 * Result code read by the caller after the modal dialog returns: it starts as
	 * JOptionPane.CLOSED_OPTION (-1), OK stores the literal 1, and Cancel or closing the window
	 * stores CANCEL_OPTION (2).
	 */
	int buttonPressed = JOptionPane.CLOSED_OPTION;

	Action okAction;
	Action cancelAction;
	JLabel boilerplateLabel;

	protected SMBCredentialsDialog(JDialog parent) {
		super(parent, true);
		setupWindow();
		// Runs after setupWindow, so centring over the parent uses the packed, final size.
		setLocationRelativeTo(parent);
	}

	private void setupWindow() {
		setResizable(true);
		// The actions must exist before buildContent, because the buttons are built from them and
		// updateOkState enables okAction, which would throw NullPointerException while still null.
		createActions();
		buildContent();
		// Called after buildContent has packed the window, so getSize passes the packed size to
		// UIUtilities.
		UIUtilities.enforceWindowSize(this.getSize(), this);
	}

	public void setCredentials(QualifiedKey key) {
		domainNameTextField.setText(key.prefix);
		userIDTextField.setText(key.scope);
		passwordField.setText(key.name);
		targetField.setText(key.suffix);
		// Recomputed directly here because the target field has no document listener of its own.
		updateOkState();
	}

	private void createActions() {
		okAction = new AbstractAction("OK") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Validates the normalised values from getCredentials again rather than relying on
				// the enabled state; on failure the dialog stays open and buttonPressed is
				// unchanged.
				if (getCredentials().isValid()) {
					buttonPressed = 1;
					dispose();
				} else {
					JOptionPane.showMessageDialog(SMBCredentialsDialog.this,
							DirectorSettings.getUIStrings().a("InvalidCredentialsWarning"),
							AppEnvironment.getPdsName(),
							JOptionPane.WARNING_MESSAGE);
				}
			}
		};
		cancelAction = new AbstractAction("Cancel") {

			@Override
			public void actionPerformed(ActionEvent e) {
				buttonPressed = JOptionPane.CANCEL_OPTION;
				dispose();
			}
		};
	}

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
		// Makes Enter press OK; while okAction is disabled the button is disabled too, so Enter
		// does nothing.
		getRootPane().setDefaultButton(okButton);

		return panel;
	}

	private JPanel createFormPanel() {
		String promptString = DirectorSettings.getUIStrings().a("EnterDomainCredentialsPrompt");
		boilerplateLabel = new JLabel(UIUtilities.wrapInSmallHtml(promptString));

		GridBagLayout boilerplateLayoutGrid = new GridBagLayout();
		JPanel boilerplateLayoutPanel = new JPanel(boilerplateLayoutGrid);

		// One constraints object is reused for every component; GridBagLayout.setConstraints
		// stores a copy, so later edits don't move components already placed.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(1, 1, 1, 1);
		c.ipadx = 5;
		c.ipady = 15;
		boilerplateLabel.setPreferredSize(new Dimension(425, 30));
		boilerplateLayoutGrid.setConstraints(boilerplateLabel, c);
		boilerplateLayoutPanel.add(boilerplateLabel);

		JLabel domainNameLabel = new JLabel("Domain Name");
		JLabel userIDLabel = new JLabel(DirectorSettings.getUIStrings().a("UserIDLabel"));
		JLabel passwordLabel = new JLabel(DirectorSettings.getUIStrings().a("PasswordLabel"));
		JLabel targetLabel = new JLabel("Browse Target");

		GridBagLayout fieldLayoutGrid = new GridBagLayout();
		JPanel fieldLayoutPanel = new JPanel(fieldLayoutGrid);

		domainNameTextField = new JTextField(32);
		// Only the domain and user ID fields get the shared clipboard popup listener; the password
		// and target fields don't.
		domainNameTextField.addMouseListener(ClipboardPopupListener.getInstance());
		userIDTextField = new JTextField(32);
		userIDTextField.addMouseListener(ClipboardPopupListener.getInstance());
		passwordField = new JPasswordField(32);
		targetField = new JTextField(32);

		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		// ipadx and ipady must be reset, or the 5 and 15 pixel internal padding set for the prompt
		// label would carry over to every label and field.
		c.ipadx = 0;
		c.ipady = 0;
		c.insets = new Insets(2, 2, 2, 2);
		fieldLayoutGrid.setConstraints(domainNameLabel, c);

		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		fieldLayoutGrid.setConstraints(userIDLabel, c);

		c.gridx = 1;
		c.gridy = 2;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		fieldLayoutGrid.setConstraints(passwordLabel, c);

		c.gridx = 1;
		c.gridy = 3;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		fieldLayoutGrid.setConstraints(targetLabel, c);

		// Fields go in column 2 with weightx 1 and horizontal fill, so they take all extra width
		// while the EAST-anchored labels in column 1 keep their natural size.
		c.gridx = 2;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		fieldLayoutGrid.setConstraints(domainNameTextField, c);

		c.gridx = 2;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		fieldLayoutGrid.setConstraints(userIDTextField, c);

		c.gridx = 2;
		c.gridy = 2;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		fieldLayoutGrid.setConstraints(passwordField, c);

		c.gridx = 2;
		c.gridy = 3;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		fieldLayoutGrid.setConstraints(targetField, c);

		fieldLayoutPanel.add(domainNameLabel);
		fieldLayoutPanel.add(domainNameTextField);
		fieldLayoutPanel.add(userIDLabel);
		fieldLayoutPanel.add(userIDTextField);
		fieldLayoutPanel.add(passwordLabel);
		fieldLayoutPanel.add(passwordField);
		fieldLayoutPanel.add(targetLabel);
		fieldLayoutPanel.add(targetField);

		GridBagLayout mainGrid = new GridBagLayout();
		JPanel formPanel = new JPanel(mainGrid);

		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		c.insets = new Insets(1, 3, 1, 3);
		mainGrid.setConstraints(boilerplateLayoutPanel, c);
		formPanel.add(boilerplateLayoutPanel);

		c.gridx = 1;
		// Row 2 holds no component, so GridBagLayout gives it no height and the field panel sits
		// right under the prompt panel.
		c.gridy = 3;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		mainGrid.setConstraints(fieldLayoutPanel, c);
		formPanel.add(fieldLayoutPanel);

		// Each listener is handed this dialog; the target field gets none, so editing it alone
		// leaves OK's state as it was.
		domainNameTextField.getDocument().addDocumentListener(
				new CredentialsTextChangeListener(this));

		userIDTextField.getDocument().addDocumentListener(
				new CredentialsPasswordChangeListener(this));

		passwordField.getDocument().addDocumentListener(
				new CredentialsDocumentChangeListener(this));
		passwordField.addFocusListener(new PasswordFocusSelectListener(this));

		userIDTextField.requestFocus();
		return formPanel;
	}

	final void updateOkState() {
		// Builds a throwaway key from trimmed text without upper-casing; the password comes
		// untrimmed from getPassword, so leading or trailing spaces count.
		QualifiedKey key = new QualifiedKey(domainNameTextField.getText().trim(), userIDTextField
				.getText().trim(), new String(passwordField.getPassword()), targetField.getText()
				.trim());
		okAction.setEnabled(key != null ? key.isValid() : false);
	}

	/**
	 * Returns null only while the fields are still unset, which is possible only during
	 * construction. Otherwise it runs the UIUtilities helpers on each field, trims domain, user ID
	 * and target, and upper-cases domain and target, so " corp " becomes "CORP" while the user ID
	 * and password keep their case.
	 */
	public QualifiedKey getCredentials() {
		if (domainNameTextField == null || userIDTextField == null || passwordField == null
				|| targetField == null) {
			return null;
		} else {
			UIUtilities.cleanAndTrimTextField(domainNameTextField);
			UIUtilities.cleanAndTrimTextField(userIDTextField);
			UIUtilities.cleanTextField(passwordField);
			UIUtilities.cleanTextField(targetField);
			return new QualifiedKey(domainNameTextField.getText().trim().toUpperCase(),
					userIDTextField.getText().trim(), new String(passwordField.getPassword()),
					targetField.getText().trim().toUpperCase());
		}
	}

	private void buildContent() {
		getContentPane().add(createFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		this.setTitle(DirectorSettings.getUIStrings().a("ValidateAdministratorCredentialsTitle"));
		this.pack();
		// Runs once every field and okAction exist, so OK's starting state reflects the empty
		// fields.
		updateOkState();
	}

	@Override
	protected void processWindowEvent(WindowEvent ev) {
		// Closing from the title bar goes through Cancel, so it records CANCEL_OPTION; skipping
		// super for this event also keeps the default close operation from running.
		if (ev.getID() == WindowEvent.WINDOW_CLOSING) {
			cancelAction.actionPerformed(null);
		} else {
			super.processWindowEvent(ev);
		}
	}
}
