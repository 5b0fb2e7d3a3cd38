/*
 * Calls the RemoteListenerDialog's updateCheckJobsState for every action event and leaves all of
 * the logic to the dialog.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerCheckJobsListener implements ActionListener {

	final RemoteListenerDialog dialog;
	
	RemoteListenerCheckJobsListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent evt) {
		dialog.updateCheckJobsState();
	}
}
