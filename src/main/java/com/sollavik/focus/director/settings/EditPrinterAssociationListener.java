/*
 * Forwards every action event to the print valet dialog's editPrinterAssociation method, without
 * looking at the event's source or modifiers.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditPrinterAssociationListener implements ActionListener
{
	final PrintValetDialog printValetDialog;

	EditPrinterAssociationListener(PrintValetDialog a)
	{
		printValetDialog = a;
	}

	public void actionPerformed(ActionEvent e)
	{
		printValetDialog.editPrinterAssociation();
	}
}
