package com.sollavik.focus.director.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Specific ChangeListener implementation that catches any change
 * in state from the Settings Dialog tabs and reports those back
 * to the Settings Dialog as need for commit.
 */
class SettingsDialogChangeListener implements ChangeListener {

	final DirectorSettingsDialog dialog;

	SettingsDialogChangeListener(final DirectorSettingsDialog dialog) {
		this.dialog = dialog;		// reference to parent
	}
	
	@Override
	public void stateChanged(ChangeEvent ce) {
		// Commits tab state only while the dialog's doUpdate flag is set, so changes made by the
		// program can run without causing a commit.
		if (dialog.doUpdate) {
			dialog.commitTabs();
		}
	}

}
