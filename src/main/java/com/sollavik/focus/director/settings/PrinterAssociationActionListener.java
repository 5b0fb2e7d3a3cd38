package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrinterAssociationActionListener implements ActionListener
{
	final PrinterAssociationDialog printerAssociationDialog;

	PrinterAssociationActionListener(PrinterAssociationDialog p)
	{
		printerAssociationDialog = p;
	}

	public void actionPerformed(ActionEvent e)
	{
		// check to see if the CTRL key was pressed while activating this
		// button.

		if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0)
		{
			printerAssociationDialog.invertSelection();
		}
		else
		{
			printerAssociationDialog.setAllRowsSelected(false);
		}

	}
}
