/*
 * Runs the RemoteListenerDialog's testCheckJobs for each action event and adds no handling of its
 * own.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerTestCheckJobsListener implements ActionListener {
	
	final RemoteListenerDialog dialog;
	
	RemoteListenerTestCheckJobsListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent evt) {
		dialog.testCheckJobs();
	}
}
