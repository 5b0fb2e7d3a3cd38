/*
 * Calls the dialog's enableDnsFields only when its item changes to deselected, ignoring selection
 * events in the same way as the disable listener.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RemoteListenerEnableDnsItemListener implements ItemListener {

	final RemoteListenerDialog dialog;
	
	RemoteListenerEnableDnsItemListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.DESELECTED) {
            dialog.enableDnsFields();
        }
	}
}
