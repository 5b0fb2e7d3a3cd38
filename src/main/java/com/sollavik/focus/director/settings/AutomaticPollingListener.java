/*
 * Asks the user to confirm before automatic polling is turned off, and re-checks the box if they
 * decline. In every case, it then has the tab refresh its polling controls.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * A specialized action listener which is notified when automatic polling
 * checkbox is changed.
 * 
 * 
 */
class AutomaticPollingListener implements ActionListener {

	final ListenerCommunicationTab tab;

	AutomaticPollingListener(ListenerCommunicationTab tab) {
		this.tab = tab;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (!tab.automaticPollingCheckBox.isSelected()) {
			if (JOptionPane.showConfirmDialog(DirectorSettingsDialog.getInstance(), DirectorSettings
					.getUIStrings().getString("ConfirmOnDemandPollingOption"),
					AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				// Any answer other than Yes, including closing the dialog, puts the box back
				// before the tab reads it.
				tab.automaticPollingCheckBox.setSelected(true);
			}
		}
		// Runs after any revert, so the tab reads the final checkbox state.
		tab.updatePollingState();
	}

}
