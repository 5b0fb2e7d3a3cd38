/*
 * Calls updateCheckJobsPortState on the RemoteListenerDialog for each action event it receives and
 * leaves all of the logic to the dialog.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerCheckJobsPortListener implements ActionListener {
	
	final RemoteListenerDialog dialog;
	
	RemoteListenerCheckJobsPortListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent evt) {
		dialog.updateCheckJobsPortState();
	}
}
