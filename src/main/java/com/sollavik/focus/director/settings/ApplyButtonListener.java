/*
 * Handles action events by calling cancel() on the dialog it was built with.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplyButtonListener implements ActionListener {

	final DirectorSettingsDialog			m_dialog;

	ApplyButtonListener (DirectorSettingsDialog dialog) {
		m_dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		m_dialog.cancel();
	}
}
