/*
 * Sends each document event from a credentials password field, whether an insert, a removal or an
 * attribute change, to the SMBCredentialsDialog's updateOkState, so it runs after every keystroke.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class CredentialsPasswordChangeListener implements DocumentListener {
	
	final SMBCredentialsDialog dialog;
	
	CredentialsPasswordChangeListener(final SMBCredentialsDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void changedUpdate(DocumentEvent e) {
		this.dialog.updateOkState();
	}
	@Override
	public void insertUpdate(DocumentEvent e) {
		this.dialog.updateOkState();
	}
	@Override
	public void removeUpdate(DocumentEvent e) {
		this.dialog.updateOkState();
	}
}
