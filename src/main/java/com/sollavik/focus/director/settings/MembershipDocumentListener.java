/*
 * Forwards every insert, removal and attribute change in the documents it listens to to
 * MembershipInfoDialog.updateOkEnabled, so the dialog re-evaluates its OK button after each edit.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class MembershipDocumentListener implements DocumentListener
{
	final MembershipInfoDialog dialog;

	MembershipDocumentListener(MembershipInfoDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		dialog.updateOkEnabled();
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		dialog.updateOkEnabled();
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		dialog.updateOkEnabled();
	}
}
