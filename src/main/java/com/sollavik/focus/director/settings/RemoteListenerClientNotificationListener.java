/*
 * Forwards each action event to the RemoteListenerDialog's updateClientNotificationState, and the
 * dialog holds all of the state logic.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerClientNotificationListener implements ActionListener {
	
	final RemoteListenerDialog dialog;
	
	RemoteListenerClientNotificationListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent evt) {
		dialog.updateClientNotificationState();
	}
}
