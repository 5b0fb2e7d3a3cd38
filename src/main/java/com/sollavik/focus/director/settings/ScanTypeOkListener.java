/*
 * Calls the SelectScanTypeDialog's updateOkState for each action event, ignoring the event and its
 * source component.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ScanTypeOkListener implements ActionListener
{
	final SelectScanTypeDialog dialog;
	ScanTypeOkListener(SelectScanTypeDialog di)
	{
		dialog = di;
	}

    public void actionPerformed(ActionEvent e)
    {
    	dialog.updateOkState();
    }
}
