/*
 * Asks the printer association dialog to enable selection when the watched item turns off.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EnableSelectionItemListener implements ItemListener
{
	final PrinterAssociationDialog printerAssociationDialog;

	EnableSelectionItemListener(PrinterAssociationDialog p)
	{
		printerAssociationDialog = p;
	}

	public void itemStateChanged(ItemEvent e)
	{
		// Only DESELECTED events act, so turning the item on does nothing; when a radio group
		// switches, the button losing selection triggers the call.
		if (e.getStateChange() == ItemEvent.DESELECTED)
			printerAssociationDialog.enableSelection();
	}
}
