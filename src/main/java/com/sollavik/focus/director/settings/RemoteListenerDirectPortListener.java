/*
 * Calls updateDirectPortState on the RemoteListenerDialog for each action event, and the port
 * handling stays in the dialog.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerDirectPortListener implements ActionListener {
	
	final RemoteListenerDialog dialog;
	
	RemoteListenerDirectPortListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent evt) {
		dialog.updateDirectPortState();
	}
}
