/*
 * Relabels the printer association dialog's selection button while Ctrl is held, in step with the
 * action listener that inverts the selection when Ctrl accompanies a click.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PrinterAssociationKeyAdapter extends KeyAdapter
{
	final PrinterAssociationDialog printerAssociationDialog;

	PrinterAssociationKeyAdapter(PrinterAssociationDialog p)
	{
		super();
		printerAssociationDialog = p;
	}

	public void keyPressed(KeyEvent e)
	{
		// The invert label appears only when the printer list radio button is selected; with the
		// other choice, pressing Ctrl leaves the label alone.
		if (e.getKeyCode() == KeyEvent.VK_CONTROL && printerAssociationDialog.printerListRadioButton.isSelected())
			printerAssociationDialog.modifySelectionButton.setText(DirectorSettings.getUIStrings().getString("InvertSelectionButtonLabel"));
	}

	public void keyReleased(KeyEvent e)
	{
		// Releasing Ctrl always restores the clear-selection label, whichever radio button is
		// selected.
		if (e.getKeyCode() == KeyEvent.VK_CONTROL)
			printerAssociationDialog.modifySelectionButton.setText(DirectorSettings.getUIStrings().getString("ClearSelectionButtonLabel"));
	}
}
