/*
 * Forwards each action event to updateEnabledStates on the RemoteListenerDialog, which holds all
 * of the logic.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerEnabledStatesListener implements ActionListener {
	
	final RemoteListenerDialog dialog;
	
	RemoteListenerEnabledStatesListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent evt) {
		dialog.updateEnabledStates();
	}
}
