/*
 * Sends insert, removal and attribute-change events from a credentials text document to the
 * SMBCredentialsDialog's updateOkState, so that method runs whenever the field's content changes.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class CredentialsTextChangeListener implements DocumentListener {
	
	final SMBCredentialsDialog dialog;
	
	CredentialsTextChangeListener (final SMBCredentialsDialog dialog) {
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
