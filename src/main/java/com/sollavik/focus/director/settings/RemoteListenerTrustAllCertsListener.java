/*
 * Calls updateTrustAllCertsState on the RemoteListenerDialog for each action event and leaves that
 * state logic to the dialog.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerTrustAllCertsListener implements ActionListener {
	
	final RemoteListenerDialog dialog;
	
	RemoteListenerTrustAllCertsListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent evt) {
		dialog.updateTrustAllCertsState();
	}
}
