/*
 * Enables the print valet dialog's USB controls when the watched item becomes selected;
 * deselection events are ignored.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class PrintValetSelectionItemListener implements ItemListener
{
	final PrintValetDialog printValetDialog;

	PrintValetSelectionItemListener(PrintValetDialog a)
	{
		printValetDialog = a;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			printValetDialog.enableUsbControls();
		}
	}
}
