/*
 * Forwards every action event to the print valet dialog so it recomputes its enabled state; the
 * event's contents are never read.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EnabledStateActionListener implements ActionListener
{
	final PrintValetDialog printValetDialog;

	EnabledStateActionListener(PrintValetDialog a)
	{
		printValetDialog = a;
	}

	public void actionPerformed(ActionEvent e)
	{
		printValetDialog.updateEnabledState();
	}
}
