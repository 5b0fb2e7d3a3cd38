/*
 * Forwards every action event it receives to the SelectScanTypeDialog's updateOkState, without
 * reading the event itself.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ScanTypeSelectListener implements ActionListener
{
	final SelectScanTypeDialog dialog;
	ScanTypeSelectListener(final SelectScanTypeDialog di)
	{
		dialog = di;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		dialog.updateOkState();
	}
}
