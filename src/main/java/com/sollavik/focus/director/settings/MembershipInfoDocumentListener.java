/*
 * Re-evaluates whether the membership info dialog's OK button should be enabled whenever a watched
 * text document changes.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class MembershipInfoDocumentListener implements DocumentListener
{
	final MembershipInfoDialog membershipInfoDialog;

	MembershipInfoDocumentListener(MembershipInfoDialog a)
	{
		membershipInfoDialog = a;
	}

    /**
     * All three document callbacks make the same call, so attribute changes, insertions and
     * removals each re-check the OK button, including a deletion that empties the field.
     */
    public void changedUpdate(DocumentEvent e)
    {
    	membershipInfoDialog.updateOkEnabled();
    }

    public void insertUpdate(DocumentEvent e)
    {
    	membershipInfoDialog.updateOkEnabled();
    }

    public void removeUpdate(DocumentEvent e)
    {
    	membershipInfoDialog.updateOkEnabled();
    }
}
