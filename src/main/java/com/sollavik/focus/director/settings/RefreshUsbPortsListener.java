/*
 * Rebuilds the USB connection list in the print valet dialog on request, showing a wait cursor
 * meanwhile.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.director.release.UsbSupport;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshUsbPortsListener implements ActionListener
{
	final PrintValetDialog printValetDialog;

	RefreshUsbPortsListener(PrintValetDialog a)
	{
		printValetDialog = a;
	}

	public void actionPerformed(ActionEvent e)
	{
		printValetDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Without USB support the combo box is emptied and no repopulation is attempted.
		if (UsbSupport.isAvailable())
		{
			// The current choice is saved before the list is cleared, since clearing the combo box
			// discards its selection.
			printValetDialog.originalPortName = (String) printValetDialog.usbConnectionComboBox.getSelectedItem();
			printValetDialog.usbConnectionComboBox.removeAllItems();

			printValetDialog.populateUsbPorts();

			if (printValetDialog.originalPortName != null)
			{
				// Reselects the saved port after repopulation, so a refresh keeps the user's
				// choice when that port is still listed; a null saved value, as from an empty
				// list, is skipped.
				printValetDialog.usbConnectionComboBox.setSelectedItem(printValetDialog.originalPortName);
			}
		}
		else
		{
			printValetDialog.usbConnectionComboBox.removeAllItems();
		}
		// The default cursor is restored after either branch.
		printValetDialog.setCursor(Cursor.getDefaultCursor());
	}
}
