/*
 * Listens to selection changes for the printer association dialog and returns straight away for
 * events that are still adjusting.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PrinterAssociationSelectionListener implements ListSelectionListener
{
	/**
	 * Held reference to the owning dialog; valueChanged does not use it.
	 */
	final PrinterAssociationDialog printerAssociationDialog;

	PrinterAssociationSelectionListener(PrinterAssociationDialog p)
	{
		printerAssociationDialog = p;
	}

	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
			return;
	}
}
