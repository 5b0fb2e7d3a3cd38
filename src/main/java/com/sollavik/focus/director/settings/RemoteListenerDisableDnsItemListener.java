/*
 * Calls the dialog's disableDnsFields only when its item changes to deselected; events for a newly
 * selected item do nothing here.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RemoteListenerDisableDnsItemListener implements ItemListener {

	final RemoteListenerDialog dialog;
	
	RemoteListenerDisableDnsItemListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.DESELECTED) {
            dialog.disableDnsFields();
        }
	}
}
