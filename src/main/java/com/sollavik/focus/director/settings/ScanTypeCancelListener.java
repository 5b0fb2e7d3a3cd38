/*
 * Calls the SelectScanTypeDialog's updateOkState on each action event it receives, with no check
 * of the event source.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ScanTypeCancelListener implements ActionListener
{
	final SelectScanTypeDialog dialog;
	ScanTypeCancelListener(final SelectScanTypeDialog di)
	{
		dialog = di;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		dialog.updateOkState();
	}
}
