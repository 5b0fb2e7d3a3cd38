/*
 * Asks the printer association dialog to select all printers when the watched item turns off;
 * turning it on does nothing.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectAllPrintersItemListener implements ItemListener
{
	final PrinterAssociationDialog printerAssociationDialog;

	SelectAllPrintersItemListener(PrinterAssociationDialog p)
	{
		printerAssociationDialog = p;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.DESELECTED)
			printerAssociationDialog.selectAllPrinters();
	}
}
