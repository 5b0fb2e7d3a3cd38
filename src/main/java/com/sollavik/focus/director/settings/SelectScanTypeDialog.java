/*
 * Lets the user choose which printer scan types to run (local machine, network and ZeroConf) in a
 * modal dialog. The constructor first reads the matching server settings, and for ZeroConf also
 * the ZeroConfTab checkbox. createScanTypePanel uses those values to enable and pre-select each
 * checkbox and to decide whether the ZeroConf row appears. OK and Cancel each only record a code
 * in buttonPressed and dispose, after which the caller reads that code and the isXxxSelected
 * getters.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Window to select the printer scan types on the Director.
 */
@SuppressWarnings("serial")
public class SelectScanTypeDialog extends JDialog {
	public static final long serialVersionUID = 1L;

	/**
	 * Same convention as the credentials dialog: CLOSED_OPTION (-1) until OK stores 1, or Cancel
	 * or window closing stores CANCEL_OPTION (2).
	 */
	int buttonPressed = JOptionPane.CLOSED_OPTION;

	/**
	 * These flags are copied once in the constructor, so later settings changes don't reach an
	 * open dialog.
	 */
	private boolean enableLocal = false;
    private boolean enableNetwork = false;
    private boolean enableZeroConf = false;

	Action okAction;
	Action cancelAction;
	JCheckBox localCheckBox;
	JCheckBox networkCheckBox;
	JCheckBox zeroConfCheckBox;
	
	protected SelectScanTypeDialog(JDialog parent) {
		super(parent, true);
		enableLocal = ServerSettings.getEnableLocalMachinePrinterBrowsing();
	    enableNetwork = ServerSettings.getEnableNetworkPrinterBrowsing();
	    // ZeroConf counts as available only when both the server feature flag and ZeroConfTab's
	    // discovery checkbox are on.
	    enableZeroConf = ServerSettings.getEnableZeroConfBrowsingFeature() && 
	    	ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected();

		this.setResizable(true);
		createActions();
		// Must follow the three reads above, since building the panel depends on them.
		buildContent();
		UIUtilities.enforceWindowSize(this.getSize(), this);
		setLocationRelativeTo(parent);
	}

	private void createActions() {
		okAction = new AbstractAction("OK") {

		    @Override
		    public void actionPerformed(ActionEvent e) 
		    {
				// OK does no checking of its own; whether it can be pressed depends only on
				// okAction's enabled state.
				buttonPressed = 1;
				dispose();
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
		getRootPane().setDefaultButton(okButton);

		return panel;
	}

	private JPanel createScanTypePanel() {
		JLabel promptLabel = new JLabel(UIUtilities.wrapInSmallHtml(DirectorSettings.getUIStrings().a("SelectScanTypePrompt")));

		GridBagLayout promptLayoutGrid = new GridBagLayout();
		JPanel promptLayoutPanel = new JPanel(promptLayoutGrid);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(1, 1, 1, 1);
		c.ipadx = 5;
		c.ipady =5;
		// The prompt label fills its panel both ways with weight 1, so it grows past its 225 by 25
		// preferred size when the panel does.
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		promptLabel.setPreferredSize(new Dimension(225, 25));
		promptLayoutGrid.setConstraints(promptLabel, c);
		promptLayoutPanel.add(promptLabel);

		GridBagLayout checkboxLayoutGrid = new GridBagLayout();
		JPanel checkboxLayoutPanel = new JPanel(checkboxLayoutGrid);
		
		JLabel localLabel = new JLabel(DirectorSettings.getUIStrings().a("LocalScanLabel"));
		localLabel.setEnabled(enableLocal);

		JLabel networkLabel = new JLabel(DirectorSettings.getUIStrings().a("NetworkScanLabel"));
		networkLabel.setEnabled(enableNetwork);

		JLabel zeroConfLabel = new JLabel(DirectorSettings.getUIStrings().a("ZeroConfScanLabel"));
		zeroConfLabel.setEnabled(enableZeroConf);

		localCheckBox = new JCheckBox();
		// Each checkbox starts ticked exactly when its scan type is available, and unavailable
		// ones are disabled as well; with network browsing off, for example, the network box is
		// unticked and greyed.
		localCheckBox.setSelected(enableLocal);
		localCheckBox.setEnabled(enableLocal);

		networkCheckBox = new JCheckBox();
		networkCheckBox.setSelected(enableNetwork);
		networkCheckBox.setEnabled(enableNetwork);

		zeroConfCheckBox = new JCheckBox();
		zeroConfCheckBox.setSelected(enableZeroConf);
		zeroConfCheckBox.setEnabled(enableZeroConf);

		c.insets = new Insets(2, 2, 2, 2);
        // Empty struts in rows 0 and 4 add 5 pixels of space above the checkbox rows and 15 pixels
        // below them.
        Component verticalStrut = Box.createVerticalStrut(5);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		checkboxLayoutGrid.setConstraints(verticalStrut, c);

		// Labels go in column 1 anchored EAST and checkboxes in column 2 anchored WEST, so each
		// label sits against its box.
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		checkboxLayoutGrid.setConstraints(localLabel, c);

		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 2;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		checkboxLayoutGrid.setConstraints(localCheckBox, c);

		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 0;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		checkboxLayoutGrid.setConstraints(networkLabel, c);

		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 2;
		c.gridy = 2;
		c.weightx = 0;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		checkboxLayoutGrid.setConstraints(networkCheckBox, c);		

		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 3;
		c.weightx = 0;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		checkboxLayoutGrid.setConstraints(zeroConfLabel, c);

		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 2;
		c.gridy = 3;
		c.weightx = 0;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		checkboxLayoutGrid.setConstraints(zeroConfCheckBox, c);
		
        Component verticalStrut2 = Box.createVerticalStrut(15);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.gridy = 4;
		c.weightx = 0;
		c.weighty = 0;
		c.ipadx = 0;
		c.ipady = 0;
		checkboxLayoutGrid.setConstraints(verticalStrut2, c);

		checkboxLayoutPanel.add(verticalStrut);
		checkboxLayoutPanel.add(localLabel);
		checkboxLayoutPanel.add(localCheckBox);
		checkboxLayoutPanel.add(networkLabel);
		checkboxLayoutPanel.add(networkCheckBox);
		// The ZeroConf row is shown under the same condition as enableZeroConf above, so a hidden
		// row never leaves zeroConfCheckBox selected.
		if (enableZeroConf) {
			checkboxLayoutPanel.add(zeroConfLabel);
			checkboxLayoutPanel.add(zeroConfCheckBox);
		}
		checkboxLayoutPanel.add(verticalStrut2);

		// Each checkbox gets its own listener, built with this dialog.
		localCheckBox.addActionListener(new ScanTypeOkListener(this));
		networkCheckBox.addActionListener(new ScanTypeCancelListener(this));
		zeroConfCheckBox.addActionListener(new ScanTypeSelectListener(this));

		GridBagLayout mainGrid = new GridBagLayout();
		JPanel formPanel = new JPanel(mainGrid);
		
		c.insets = new Insets(1, 3, 1, 3);
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		// Extra height is split by row weight, 0.5 for the prompt against 1 for the checkboxes, so
		// 30 spare pixels give about 10 to the prompt and 20 to the checkbox panel.
		c.weighty = .5;
		c.ipadx = 0;
		c.ipady = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		mainGrid.setConstraints(promptLayoutPanel, c);
		formPanel.add(promptLayoutPanel);
		
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1;
		c.weighty = 1;
		c.ipadx = 0;
		c.ipady = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		mainGrid.setConstraints(checkboxLayoutPanel, c);
		formPanel.add(checkboxLayoutPanel);		

        // A fixed preferred size, so pack sizes the centre area from 250 by 125 rather than from
        // the two sub-panels.
        formPanel.setPreferredSize(new Dimension(250, 125));

		return formPanel;
	}

	final void updateOkState() {
		// OK is enabled while at least one box is ticked: local off and network on gives enabled,
		// all three off gives disabled. Nothing during construction calls this, so okAction keeps
		// AbstractAction's default enabled state until the first call.
		okAction.setEnabled(localCheckBox.isSelected() || networkCheckBox.isSelected() || zeroConfCheckBox.isSelected());
	}

	/**
	 * The setters ignore the enabled state, so a caller can tick a greyed box. setSelected fires
	 * no ActionEvent, so neither the checkbox listeners nor OK's state react to these calls.
	 */
	public void setLocalSelected(boolean state) {
		if (localCheckBox != null) {
			localCheckBox.setSelected(state);
		}
	}

	/**
	 * Returns false while the checkbox doesn't exist yet, rather than throwing.
	 */
	public boolean isLocalSelected() {
		return ((localCheckBox != null) && (localCheckBox.isSelected()));
	}

	public void setNetworkSelected(boolean state) {
		if (networkCheckBox != null) {
			networkCheckBox.setSelected(state);
		}
	}

	public boolean isNetworkSelected() {
		return ((networkCheckBox != null) && (networkCheckBox.isSelected()));
	}

	public void setZeroConfSelected(boolean state) {
		if (zeroConfCheckBox != null) {
			zeroConfCheckBox.setSelected(state);
		}
	}

	public boolean isZeroConfSelected() {
		// The ZeroConf box exists even when its row is hidden, but it is then unticked, so this
		// returns false unless setZeroConfSelected ticked it.
		return ((zeroConfCheckBox != null) && (zeroConfCheckBox.isSelected()));
	}

	private void buildContent() {
		getContentPane().add(createScanTypePanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		this.setTitle(DirectorSettings.getUIStrings().a("SelectScanTypeTitle"));
		this.pack();
	}

	@Override
	protected void processWindowEvent(WindowEvent ev) {
		// Closing from the title bar is treated as Cancel, recording CANCEL_OPTION and disposing
		// instead of running the default close operation.
		if (ev.getID() == WindowEvent.WINDOW_CLOSING) {
			cancelAction.actionPerformed(null);
		} else {
			super.processWindowEvent(ev);
		}
	}
}
