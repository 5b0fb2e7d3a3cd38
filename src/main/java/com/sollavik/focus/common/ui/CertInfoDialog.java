/*
 * Modal dialog that collects the parts of a certificate subject name: common name, organizational
 * unit, organization, locality, state, and a country code picked from a combo box. The constructor
 * keeps the caller's CertificateInfo in a static savedInfo that every instance shares. It then
 * builds the actions and the form and button panels, and prefills the fields from savedInfo or,
 * while that is null, from the local host's canonical name. OK checks the required fields, stores
 * the trimmed values in savedInfo and sets buttonPressed; Cancel and the window's close box share
 * one path.
 */
package com.sollavik.focus.common.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.util.CertificateInfo;
import com.sollavik.focus.common.util.LocalizedStrings;

public class CertInfoDialog extends JDialog {
	
	/**
	 * Result read by the caller after the modal dialog returns: -1 until an action finishes, 1
	 * after an accepted OK, and JOptionPane.CANCEL_OPTION after Cancel or closing the window.
	 */
	public int buttonPressed = -1;
	Action okAction;
	Action cancelAction;
	JTextField cnTextField;
	JTextField ouTextField;
	JTextField oTextField;
	JTextField lTextField;
	JTextField stTextField;
	/**
	 * Filled with the two-letter ISO codes from Locale.getISOCountries; the selected code becomes
	 * the country of the returned CertificateInfo.
	 */
	JComboBox cComboBox;
	JDialog parent;
	LocalizedStrings uistrings;
	
	/**
	 * Static, so the values from one dialog prefill the next one opened in the same JVM.
	 */
	static CertificateInfo savedInfo = null;


	public CertInfoDialog(JDialog parent, LocalizedStrings strings, CertificateInfo certInfo) {
		super(parent, true);
		this.parent = parent;
		this.uistrings = strings;
		
		// Once savedInfo is set, later certInfo arguments are ignored; it changes only on an
		// accepted OK, or on Cancel while it is still null.
		if (savedInfo == null) {
			savedInfo = certInfo;
		}
		
		setResizable(false);
		// The actions must exist before layoutContent, because createButtonPanel builds its
		// buttons from okAction and cancelAction.
		initActions();
		layoutContent();
		
		// This runs after pack inside layoutContent, so the dialog's final size is known when it
		// is centered.
		this.setLocationRelativeTo(parent);
	}


	private void initActions() {
	
		okAction = new AbstractAction(uistrings.getString("OKButtonLabel")) {
			public void actionPerformed(ActionEvent e) {
				
				// Validation trims the fields first, so a field holding only spaces counts as
				// missing.
				Component incompleteField = findIncompleteField();
				if (incompleteField != null) {
					final String TEXT_INCOMPLETE = uistrings.getString("IncompleteCertificateInfoErr");
					final String NAME_OF_PDS = AppEnvironment.isDirector() ? 
							   					 AppEnvironment.getPdsName() : AppEnvironment.getPdhName();
							   					
							JOptionPane.showMessageDialog(parent, TEXT_INCOMPLETE, NAME_OF_PDS, JOptionPane.ERROR_MESSAGE);
				
						// Returning here keeps the dialog open with focus on the first missing
						// field, for example OU when CN is filled and OU is blank.
						incompleteField.requestFocus();
						return;
				}

				// getCertInfo captures all six values, including the optional locality and state.
				savedInfo = getCertInfo();
				buttonPressed = 1;
				dispose();
			}
		};
			
		cancelAction = new AbstractAction(uistrings.getString("CancelButtonLabel")) {
			public void actionPerformed(ActionEvent e) {
				// note that this can result in an empty 
				// CertificateInfo, if we're not careful
				if (savedInfo == null) {
					savedInfo = getCertInfo();
				}
					
				buttonPressed = JOptionPane.CANCEL_OPTION;
				dispose();
			}
		};

	}
	
	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		JButton okB = new JButton(okAction);
		JButton cancelB = new JButton(cancelAction);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(okB);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(cancelB);
		okB.setDefaultCapable(true);
		// As the root pane's default button, OK runs okAction when Enter is pressed in any field.
		getRootPane().setDefaultButton(okB);
		return buttonPanel;
	}
	
	
	private JPanel createFormPanel() {

		// 1st item: prompt string
		JLabel prompt = new JLabel(uistrings.getString("EnterCertInfoPrompt"));
		GridBagLayout promptGB = new GridBagLayout();
		JPanel promptPanelGB = new JPanel(promptGB);
		GridBagConstraints gbcPrompt = new GridBagConstraints();
		gbcPrompt.insets = new Insets(1, 1, 1, 1);
		gbcPrompt.anchor = GridBagConstraints.CENTER;
		gbcPrompt.gridx = 1;
		gbcPrompt.gridy = 1;
		gbcPrompt.ipadx = 5;
		gbcPrompt.ipady = 20;
		prompt.setSize(275, 80);
		promptGB.setConstraints(prompt, gbcPrompt);
		promptPanelGB.add(prompt);
		
		// 2nd item: gridbag panel
		// Form the label/text field panel
		GridBagLayout gb = new GridBagLayout();
		JPanel gbPanel = new JPanel(gb);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		
		JLabel cnLabel = new JLabel(uistrings.getString("CNFieldLabel"));
		// Each text field is 35 columns wide. Asterisks mark CN, OU, O and country, but only the
		// three text fields are validated; the country combo selects its first added code on its
		// own.
		cnTextField = new JTextField(35);
		JLabel cnAst = new JLabel(uistrings.getString("Asterisk"));
		
		JLabel ouLabel = new JLabel(uistrings.getString("OUFieldLabel"));
		ouTextField = new JTextField(35);
		JLabel ouAst = new JLabel(uistrings.getString("Asterisk"));
		
		JLabel oLabel = new JLabel(uistrings.getString("OFieldLabel"));
		oTextField = new JTextField(35);
		JLabel oAst = new JLabel(uistrings.getString("Asterisk"));
		
		JLabel lLabel = new JLabel(uistrings.getString("LFieldLabel"));
		lTextField = new JTextField(35);
		
		JLabel stLabel = new JLabel(uistrings.getString("STFieldLabel"));
		stTextField = new JTextField(35);
		
		JLabel cLabel = new JLabel(uistrings.getString("CFieldLabel"));
		cComboBox = new JComboBox();
		
		String[] countries = Locale.getISOCountries();
		for (int i = 0; i < countries.length; i++) {
			cComboBox.addItem(countries[i]);
		}
		
		JLabel cAst = new JLabel(uistrings.getString("Asterisk"));
		
		// "CN=name"
		gbc.gridx = 1;
		// Each row puts the label in column 1 anchored east, the input in column 2 anchored west,
		// and an asterisk in column 3 for required rows. One gbc object is reused because
		// setConstraints stores a copy.
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gb.setConstraints(cnLabel, gbc);
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(cnTextField, gbc);
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(cnAst, gbc);
		
		// "OU=unit"

		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gb.setConstraints(ouLabel, gbc);
		gbc.gridx = 2;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(ouTextField, gbc);
		gbc.gridx = 3;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(ouAst, gbc);
		
		
		// "O=organization"
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.EAST;
		gb.setConstraints(oLabel, gbc);
		gbc.gridx = 2;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(oTextField, gbc);
		gbc.gridx = 3;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(oAst, gbc);
		
		// L=locality
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.anchor = GridBagConstraints.EAST;
		gb.setConstraints(lLabel, gbc);
		gbc.gridx = 2;
		gbc.gridy = 4;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(lTextField, gbc);
		
		// ST=state
		gbc.gridx = 1;
		gbc.gridy = 5;
		gbc.anchor = GridBagConstraints.EAST;
		gb.setConstraints(stLabel, gbc);
		gbc.gridx = 2;
		gbc.gridy = 5;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(stTextField, gbc);
			
		// C=country
		gbc.gridx = 1;
		gbc.gridy = 6;
		gbc.anchor = GridBagConstraints.EAST;
		gb.setConstraints(cLabel, gbc);
		gbc.gridx = 2;
		gbc.gridy = 6;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(cComboBox, gbc);
		gbc.gridx = 3;
		gbc.gridy = 6;
		gbc.anchor = GridBagConstraints.WEST;
		gb.setConstraints(cAst,  gbc);

		gbPanel.add(cnLabel);
		gbPanel.add(cnTextField);
		gbPanel.add(cnAst);
		gbPanel.add(ouLabel);
		gbPanel.add(ouTextField);
		gbPanel.add(ouAst);
		gbPanel.add(oLabel);
		gbPanel.add(oTextField);
		gbPanel.add(oAst);
		gbPanel.add(lLabel);
		gbPanel.add(lTextField);
		gbPanel.add(stLabel);
		gbPanel.add(stTextField);
		gbPanel.add(cLabel);
		gbPanel.add(cComboBox);
		gbPanel.add(cAst);
	

		GridBagLayout gridBag = new GridBagLayout();
		JPanel dialogPanel = new JPanel(gridBag);
		// insets are specified top/left/bottom/right
		gbc.insets = new Insets(1, 3, 1, 3); 
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gridBag.setConstraints(promptPanelGB, gbc);
		dialogPanel.add(promptPanelGB);
		gbc.gridx = 1;
		// The prompt panel sits in row 1 and the form in row 3; row 2 holds nothing, so the two
		// stack directly.
		gbc.gridy = 3;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gridBag.setConstraints(gbPanel, gbc);
		dialogPanel.add(gbPanel);

		return dialogPanel;
	}

		
	private void layoutContent() {
		
		getContentPane().add(createFormPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setTitle(uistrings.getString("EnterCertInfoDialogTitle"));
	
		pack();
		
		if (savedInfo != null) {
			fillFields();
		} else {
			try {
				InetAddress[] addrs;
				// Without saved values, CN defaults to the canonical name of the first address
				// that the local host name resolves to. Any lookup failure is swallowed and CN
				// stays blank.
				String hostName = InetAddress.getLocalHost().getHostName();
				
				addrs = InetAddress.getAllByName(hostName);
				// use the first address returned for this machine
				// (there may be more than one if the host has more than one NIC)
				if (addrs.length != 0) {
					InetAddress firstAddr = addrs[0];
			
					cnTextField.setText(firstAddr.getCanonicalHostName());
				}			
			} catch (Exception e) {
				// no logging for us ... just give up and continue on
			}
		}
	}
	
	
	private void fillFields() {
		// Copies each savedInfo member into its field. The combo selection is wrapped so that a
		// failure there cannot abort building the dialog.
		cnTextField.setText(savedInfo.commonName);
		ouTextField.setText(savedInfo.organizationalUnit);
		oTextField.setText(savedInfo.organization);
		lTextField.setText(savedInfo.locality);
		stTextField.setText(savedInfo.state);
		try {
			cComboBox.setSelectedItem(savedInfo.country);
		} catch (Throwable hideIt) {  }
	}

	
	protected void processWindowEvent(WindowEvent we) {
		// Closing the window runs the Cancel path instead of the default close handling, so
		// buttonPressed and savedInfo end up as with the Cancel button. That action never reads
		// the null event.
		if (we.getID() == WindowEvent.WINDOW_CLOSING) 
			cancelAction.actionPerformed(null);
		else	
			super.processWindowEvent(we);	
	}
	
	/**
	 * Returns the first required field in this dialog in which the user has not supplied data.
	 * If all required fields are complete, returns null.
	 * @return the first empty required field, or null
	 */
	final Component findIncompleteField() {
		
		// Trim leading/trailing whitespace from useful fields
		UIUtilities.cleanAndTrimTextField(cnTextField);
		UIUtilities.cleanAndTrimTextField(ouTextField);
		UIUtilities.cleanAndTrimTextField(oTextField);
		UIUtilities.cleanAndTrimTextField(lTextField);
		UIUtilities.cleanAndTrimTextField(stTextField);
				
		// The order of these checks decides which field gets focus: CN, then OU, then O. Locality
		// and state may stay empty.
		if (cnTextField.getText().length() == 0) {
			return cnTextField;
		} else if (ouTextField.getText().length() == 0) {
			return ouTextField;
		} else if (oTextField.getText().length() == 0) {
			return oTextField;
		} 
		
		return null;
	}
	
	/**
	 * Trims the fields and wraps their text and the selected country code in a new
	 * CertificateInfo. It does not validate, so required parts can be empty when called directly.
	 */
	public CertificateInfo getCertInfo() {
		
		// Trim leading/trailing whitespace from useful fields
		UIUtilities.cleanAndTrimTextField(cnTextField);
		UIUtilities.cleanAndTrimTextField(ouTextField);
		UIUtilities.cleanAndTrimTextField(oTextField);
		UIUtilities.cleanAndTrimTextField(lTextField);
		UIUtilities.cleanAndTrimTextField(stTextField);
		
		return new CertificateInfo(cnTextField.getText(),
								   ouTextField.getText(),
								   oTextField.getText(),
								   lTextField.getText(),
								   stTextField.getText(),
								   (String)cComboBox.getSelectedItem());
	}
	
}
