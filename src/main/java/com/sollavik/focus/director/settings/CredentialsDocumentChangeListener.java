/*
 * Sends every change to a text document of the SMBCredentialsDialog, whether an insert, a removal
 * or an attribute change, to the dialog's updateOkState, so that method runs after each edit.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class CredentialsDocumentChangeListener implements DocumentListener {
	final SMBCredentialsDialog dialog;
	
	CredentialsDocumentChangeListener(final SMBCredentialsDialog dialog) {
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
