/*
 * Runs the RemoteListenerDialog's remote listener test on each action event. Any Throwable from
 * the test, errors included, is caught and logged at FINE with its class name and message, so
 * nothing propagates to the caller.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteListenerTestSettingsListener implements ActionListener {
	
	final RemoteListenerDialog dialog;
	
	RemoteListenerTestSettingsListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
		try {
            dialog.testRemoteListener();
		}
		catch (Throwable t) {
			Logger.log(Level.FINE, "While attempting to testRemoteListenerSettings(), caught Throwable: " + t.getClass().getName() + " - " + t.getMessage());
		}
	}
}
