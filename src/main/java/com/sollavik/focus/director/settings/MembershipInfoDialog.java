package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.Credentials;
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
 * Modal credentials dialog; after it closes the caller reads buttonPressed and the field values,
 * which stay readable after dispose.
 */
class MembershipInfoDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Created in createFieldsPanel, so they are null only if read before the layout is built.
	 */
	JTextField membershipIDTextField;
	JPasswordField passwordField;

	// The button pressed by the user.
	// 1 == OK, 2 == Cancel, 3 == Cancel All
	int buttonPressed = -1;

	// Accessible actions
	Action okAction;
	Action cancelAction;
	Action cancelAllAction;
	
	/**
	 * False by default, so closing the window behaves as Cancel, setting buttonPressed to 2.
	 */
	boolean permitWindowClose = false;
	boolean displayCancelAllButton = false;

	// Printer name and the extra entry rows
	String printerName = null;
	JLabel boilerplateLabel;
	/**
	 * Null for the printer-name form; its length selects the prompt text and the number of extra
	 * optional rows.
	 */
	String[] entryLabels;
	JTextField[] entryFields;
	JLabel[] optionalLabels;

	/**
	 * Class constructor.
	 * 
	 * @param owner
	 *            the Dialog from which the dialog is displayed.
	 * @param entryLabels
	 *            an array of labels for each entry field
	 */
	protected MembershipInfoDialog(JDialog owner, String[] entryLabels) {
		// Modal with no printer row and no Cancel All button; only entryLabels adds rows.
		super(owner, true);
		initialize(null, false, entryLabels);
		setLocationRelativeTo(owner);
	}
	/**
	 * Class constructor.
	 * 
	 * @param owner
	 *            the Dialog from which the dialog is displayed.
	 * @param printerName
	 *            the printer name.
	 * @param displayCancelAllButton
	 *            whether the Cancel All button should be displayed.
	 */
	protected MembershipInfoDialog(JDialog owner, String printerName,
			boolean displayCancelAllButton) {
		// No extra entry rows; a null or empty printerName also omits the printer row.
		super(owner, true);

		initialize(printerName, displayCancelAllButton, null);
		setLocationRelativeTo(owner);
	}

	/**
	 * Initialize this dialog.
	 * 
	 * @param printerName
	 *            the printer name.
	 * @param displayCancelAllButton
	 *            whether the Cancel All button should be displayed.
	 * @param entryLabels
	 *            an array of labels for each entry field
	 */
	private void initialize(String printerName,
			boolean displayCancelAllButton, String[] entryLabels) {
		// Set the printer name
		this.printerName = printerName;
		this.displayCancelAllButton = displayCancelAllButton;
		this.entryLabels = entryLabels;

		// Actions must exist before the layout because the buttons are built from them and
		// updateOkEnabled enables okAction.
		setResizable(true);

		// Create the actions.
		createActions();

		// Initialize the layout.
		initLayout();

		// Constrain the dialog size.
		UIUtilities.enforceWindowSize(this.getSize(), this);
	}

	/**
	 * Set the membership ID.
	 * 
	 * @param membershipID
	 *            the membership ID.
	 */
	public void setMembershipId(String membershipID) {
		membershipIDTextField.setText(membershipID);
		// Setting the field programmatically also re-evaluates whether OK may be pressed.
		updateOkEnabled();
	}

	/**
	 * Set the password.
	 * 
	 * @param password
	 *            the password.
	 */
	public void setPassword(String password) {
		passwordField.setText(password);
		updateOkEnabled();
	}

	/**
	 * Set the Boiler plate text.
	 */
	public void setBoilerplateText(String text) {
		// The label exists only after the layout is built; a null text shows as empty.
		if (boilerplateLabel != null) {
			boilerplateLabel.setText(text != null ? text : "");
		}
	}

	/**
	 * Create the actions.
	 */
	private void createActions() {
		// Create the ok action.
		okAction = new AbstractAction(DirectorSettings.getUIStrings().getString(
				"OKButtonLabel")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ae) {
				// OK is re-checked on press because the field values may have changed since the
				// button was last enabled.
				if (getCredentials().isValid()) {
				buttonPressed = 1;
				dispose();
				} else {
					JOptionPane.showMessageDialog(MembershipInfoDialog.this, DirectorSettings.getUIStrings().getString("InvalidCredentialsWarning"), DirectorSettings.getUIStrings().getString("PDSName"), JOptionPane.WARNING_MESSAGE);
				}
			}
		};

		// Create the cancel action.
		cancelAction = new AbstractAction(DirectorSettings.getUIStrings().getString(
				"CancelButtonLabel")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ae) {
				// Also reached on the window close button unless window closing is permitted.
				buttonPressed = 2;
				dispose();
			}
		};

		// Create the cancelAll action.
		cancelAllAction = new AbstractAction(DirectorSettings.getUIStrings().getString(
				"CancelAllButtonLabel")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent ae) {
				buttonPressed = 3;
				dispose();
			}
		};
	}

	/**
	 * Creates the panel which holds the ok, cancel, and cancel all buttons.
	 * 
	 * @return the button panel.
	 */
	private JPanel createButtonPanel() {
		// Create the panel to be returned.
		JPanel buttonPanel = new JPanel();

		// Create the buttons.
		JButton okButton = new JButton(okAction);
		JButton cancelButton = new JButton(cancelAction);
		// Created always but added to the panel only when displayCancelAllButton is true.
		JButton cancelAllButton = new JButton(cancelAllAction);

		// Establish the layout.
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Build the button panel.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(cancelButton);
		if (displayCancelAllButton) {
			buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
			buttonPanel.add(cancelAllButton);
		}

		// Make the OK button the default button.
		okButton.setDefaultCapable(true);
		// Enter in any field triggers OK, which still validates the credentials before closing.
		getRootPane().setDefaultButton(okButton);

		return buttonPanel;
	}

	/**
	 * Creates the panel for the text fields, containing the membership ID and
	 * password entry fields.
	 * 
	 * @return the field entry panel.
	 */
	private JPanel createFieldsPanel() {
		// Create the labels.

		String boilerPlate;
		// One prompt text for no extra rows, another for exactly one, a third for two or more.
		if (entryLabels == null) {
			boilerPlate = (DirectorSettings.getUIStrings().getString(
					"EnterAdministratorCredentialsPrompt"));
		} else if (entryLabels.length == 1) {
			boilerPlate = (DirectorSettings.getUIStrings().getString(
					"EnterAdministratorCredentialsPrompt2"));
		} else {
			boilerPlate = (DirectorSettings.getUIStrings().getString(
					"EnterAdministratorCredentialsPrompt3"));
		}
		boilerplateLabel = new JLabel(
				(UIUtilities.wrapInSmallHtml(boilerPlate)));
		GridBagLayout gridBagLayout = new GridBagLayout();
		JPanel boilerplatePanel = new JPanel(gridBagLayout);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(1, 1, 1, 1);
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.ipady = 15;
		// Fixed preferred width keeps long prompt text from stretching the dialog.
		boilerplateLabel.setPreferredSize(new Dimension(425, 30));
		gridBagLayout.setConstraints(boilerplateLabel, gridBagConstraints);
		boilerplatePanel.add(boilerplateLabel);

		JLabel sollaVikIDLabel = new JLabel(DirectorSettings.getUIStrings()
				.getString("SollaVikIDLabel")
				+ ":");
		JLabel membershipIDLabel = new JLabel(DirectorSettings.getUIStrings()
				.getString("MembershipIDLabel"));
		JLabel passwordLabel = new JLabel(DirectorSettings.getUIStrings().getString(
				"PasswordLabel"));
		JLabel printerNameLabel = new JLabel(printerName);

		gridBagLayout = new GridBagLayout();
		JPanel fieldsPanel = new JPanel(gridBagLayout);

		// Create the text fields.
		membershipIDTextField = new JTextField(32);
		membershipIDTextField.addMouseListener(ClipboardPopupListener.getInstance());

		passwordField = new JPasswordField(32);

		// Compute offset for y value in gridBagConstraints to account for the
		// presence of the printer name. If the printer name is specified, we
		// need to bump all the y values by a row.
		int offset = 0;

		// If the printer name is specified, show a row for the printer name.
		if (printerName != null && printerName.length() > 0) {
			// Shifts the credential and extra rows down one grid row to leave room for the printer
			// row.
			offset = 1;

			// Set the GridBag constraints off and provide enough of a pad
			// for the user prompt.
			gridBagConstraints.insets = new Insets(2, 3, 2, 3);
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.ipadx = 0;
			gridBagConstraints.ipady = 0;
			gridBagConstraints.weightx = 0.0;
			gridBagConstraints.weighty = 0.0;
			gridBagLayout.setConstraints(sollaVikIDLabel, gridBagConstraints);

			// Make the text fields occupy the second column.
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 0.0;
			gridBagLayout.setConstraints(printerNameLabel, gridBagConstraints);

			// Add the row to the fields panel
			fieldsPanel.add(sollaVikIDLabel);
			fieldsPanel.add(printerNameLabel);

		} else {
			// Set the GridBag constraints off and provide enough of a pad
			// for the user prompt.
			gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		}

		// Display the membership ID and password fields.

		// Make the prompts occupy the first column.
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1 + offset;
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagLayout.setConstraints(membershipIDLabel, gridBagConstraints);
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2 + offset;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagLayout.setConstraints(passwordLabel, gridBagConstraints);

		// Make the text fields occupy the second column.
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1 + offset;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		gridBagLayout.setConstraints(membershipIDTextField, gridBagConstraints);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2 + offset;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		gridBagLayout.setConstraints(passwordField, gridBagConstraints);

		// Add the rows to the fields panel
		fieldsPanel.add(membershipIDLabel);
		fieldsPanel.add(membershipIDTextField);
		fieldsPanel.add(passwordLabel);
		fieldsPanel.add(passwordField);

		// Display any entry fields to be shown
		JLabel[] entryPromptLabels = null;
		if (entryLabels != null) {

			// Create the entry prompt labels.
			entryPromptLabels = new JLabel[entryLabels.length];

			// Create the text fields
			entryFields = new JTextField[entryLabels.length];

			// Create the optional labels
			optionalLabels = new JLabel[entryLabels.length];

			for (int i = 0; i < entryLabels.length; i++) {
				entryPromptLabels[i] = new JLabel(entryLabels[i]);
				entryFields[i] = new JTextField(32);
				entryFields[i].addMouseListener(ClipboardPopupListener.getInstance());

				optionalLabels[i] = new JLabel(DirectorSettings
						.getUIStrings().getString("OptionalLabel"));
				
				// Make the prompts occupy the first column.
				gridBagConstraints.anchor = GridBagConstraints.EAST;
				gridBagConstraints.fill = GridBagConstraints.NONE;
				gridBagConstraints.gridx = 1;
				// Extra rows follow the two credential rows, e.g. with a printer row and i = 0
				// this is grid row 4.
				gridBagConstraints.gridy = 3 + offset + i;
				gridBagConstraints.weightx = 0.0;
				gridBagConstraints.weighty = 0.0;
				gridBagLayout
						.setConstraints(entryPromptLabels[i], gridBagConstraints);

				// Make the text fields occupy the second column.
				gridBagConstraints.anchor = GridBagConstraints.WEST;
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.gridx = 2;
				gridBagConstraints.gridy = 3 + offset + i;
				gridBagConstraints.weightx = 1.0;
				gridBagConstraints.weighty = 0.0;
				gridBagLayout.setConstraints(entryFields[i], gridBagConstraints);

				// Place the Optional label in the third column
				gridBagConstraints.anchor = GridBagConstraints.WEST;
				gridBagConstraints.fill = GridBagConstraints.NONE;
				gridBagConstraints.gridx = 3;
				gridBagConstraints.gridy = 3 + offset + i;
				gridBagConstraints.weightx = 0.0;
				gridBagConstraints.weighty = 0.0;
				gridBagLayout.setConstraints(optionalLabels[i],
						gridBagConstraints);

				// Add the row to the fields panel
				fieldsPanel.add(entryPromptLabels[i]);
				fieldsPanel.add(entryFields[i]);
				fieldsPanel.add(optionalLabels[i]);

				// Capture focus gained and lost for the text field
				entryFields[i].addFocusListener(new TextFieldFocusListener(this));

			}
		}

		// Create the return panel.
		GridBagLayout returnGridBagLayout = new GridBagLayout();
		JPanel returnPanel = new JPanel(returnGridBagLayout);

		gridBagConstraints.insets = new Insets(1, 3, 1, 3);

		// Place the boilerplate panel in the first row.
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		returnGridBagLayout.setConstraints(boilerplatePanel,
				gridBagConstraints);
		returnPanel.add(boilerplatePanel);
		// Place the fields panel below it.
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		returnGridBagLayout.setConstraints(fieldsPanel, gridBagConstraints);
		returnPanel.add(fieldsPanel);

		// Listen for changes to the credential fields.
		membershipIDTextField.getDocument().addDocumentListener(
				new MembershipDocumentListener(this));
		// The two fields use different listener classes, so the ID and password can react
		// differently to edits.
		passwordField.getDocument().addDocumentListener(
				new MembershipInfoDocumentListener(this));

		// Requested before the dialog is shown, so it may not take effect until the window is
		// visible.
		membershipIDTextField.requestFocus();

		return returnPanel;
	}

	/**
	 * Updates the okAction to make the OK button reflect the data entry.
	 */
	final void updateOkEnabled() {
		// Update the ok action.
		Credentials creds = new Credentials(membershipIDTextField
				.getText().trim(),  new String(passwordField.getPassword()));
		// creds is never null here, so the OK state is exactly creds.isValid().
		okAction.setEnabled(creds != null ? creds.isValid() : false);
	}

	/**
	 * Return the user credentials.
	 * 
	 * @return the membership credentials.
	 */
	public Credentials getCredentials() {
		// Null only if called before the layout is built.
		if (membershipIDTextField == null || passwordField == null) {
			return null;
		}

		// Before returning the data from the text fields, scrub them.
		UIUtilities.cleanAndTrimTextField(membershipIDTextField);
		UIUtilities.cleanTextField(passwordField);
		// Scrub the extra entry text fields
		if (entryFields != null) {
			for (int i = 0; i < entryFields.length; i++) {
				UIUtilities.cleanAndTrimTextField(entryFields[i]);
			}
		}
		return new Credentials(membershipIDTextField.getText().trim(), new String(passwordField.getPassword()));
	}

	/**
	 * Returns the value entered in the field with the supplied label.
	 * 
	 * @return the entered value, or null if there is no such field
	 */
	public String getEntryValue(String label) {

		if (entryLabels == null)
			return null;

		// See if we can find the label and return its entered value.
		for (int i = 0; i < entryLabels.length; i++) {
			if (entryLabels[i] != null && entryLabels[i].equals(label)) {
				// Returns the first matching label only; a duplicate label is never reached.
				return (entryFields[i] != null ? entryFields[i].getText() : null);
			}
		}

		return null;
	}

	/**
	 * Supplies the value to be displayed for a field with the supplied label
	 * 
	 * @param label
	 *            the name of the data on which to operate.
	 * @param value
	 *            the value associated with the named field.
	 */
	public void setEntryValue(String label, String value) {

		if (entryLabels == null)
			return;

		// See if we can find the label and associate a value with it.
		for (int i = 0; i < entryLabels.length; i++) {
			// Unknown labels are ignored silently.
			if (entryLabels[i] != null && entryLabels[i].equals(label)
					&& entryFields[i] != null) {
				entryFields[i].setText(value);
				return;
			}
		}
	}

	/**
	 * Flips the enablement of the named entry field on/off
	 * 
	 * @param label
	 *            the name of the data field to enable/disable
	 * @param isEditable
	 *            if set to true, the entry field will be enabled. Otherwise,
	 *            the field will be 'grayed out' to disable it.
	 */
	public void setEntryEditable(String label, boolean isEditable) {

		if (entryLabels == null)
			return;

		// See if we can find the label and associate a value with it.
		for (int i = 0; i < entryLabels.length; i++) {
			// Unlike the getter and setter this does not skip null labels, so a null entry label
			// throws here.
			if (entryLabels[i].equals(label)) {
				entryFields[i].setEditable(isEditable);
				optionalLabels[i].setEnabled(isEditable);
				return;
			}
		}
	}

	/**
	 * Adds a key listener to the entry field at the given index
	 * 
	 * @param fieldIndex
	 *            the index of the field to monitor for key events.
	 */
	public void addEntryKeyListener(int fieldIndex) {

		// A negative index is not rejected and would throw.
		if (entryFields == null || fieldIndex > entryFields.length - 1)
			return;
		entryFields[fieldIndex].addKeyListener(new EntryKeyListener(this));

	}

	/**
	 * Initialize the layout.
	 */
	private void initLayout() {
		// Add the fields and buttons.
		getContentPane().add(createFieldsPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		// Set the title of the dialog window.
		setTitle(DirectorSettings.getUIStrings().getString(
				"ValidateAdministratorCredentialsTitle"));

		// Packed before updateOkEnabled so the size comes from the layout, then limited by
		// enforceWindowSize afterwards.
		pack();

		// Update the ok action.
		updateOkEnabled();
	}

	/**
	 * Capture windowing done events so that pressing the "X" is equivalent to
	 * pressing Cancel.
	 */
	@Override
	protected void processWindowEvent(WindowEvent windowEvent) {
		// If the event is a windowClosing event, post a cancel action
		// else, treat this event as a windowEvent
		if (!permitWindowClose && windowEvent.getID() == WindowEvent.WINDOW_CLOSING) {
			// A close is turned into Cancel and the event is not passed on; the dialog closes via
			// dispose in the cancel action.
			cancelAction.actionPerformed(null);
		} else {
			super.processWindowEvent(windowEvent);
		}
	}

	/**
	 * Allows calling window (owner) to set whether MembershipInfoDialog Window
	 * closing event can be processed. Default for MembershipInfoDialog is 'not
	 * permitted'.
	 */
	public void setPermitWindowClose(boolean permitWindowClose) {
		// Must be set before the user closes the window to have any effect on that close.
		this.permitWindowClose = permitWindowClose;
	}
}
