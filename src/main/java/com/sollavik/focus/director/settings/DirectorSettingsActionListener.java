/*
 * Routes any action event to the dialog's help display, ignoring the event's source and command.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DirectorSettingsActionListener implements ActionListener {

	/**
	 * Set once in the constructor, binding this listener to one dialog.
	 */
	final DirectorSettingsDialog dialog;

	DirectorSettingsActionListener(DirectorSettingsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.showHelp();
	}
}
