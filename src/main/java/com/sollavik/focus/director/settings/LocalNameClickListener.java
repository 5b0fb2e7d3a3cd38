package com.sollavik.focus.director.settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * When the local name cannot be typed, a click on the local name field browses for the printer
 * instead.
 */
class LocalNameClickListener extends MouseAdapter
{
	final PrinterInfoDialog parentDialog;

	LocalNameClickListener(final PrinterInfoDialog dialog)
	{
		parentDialog = dialog;
	}

	public void mouseClicked(MouseEvent e)
	{
		// Every click browses, always with false. Whether the field can be typed is not checked
		// here.
		parentDialog.browseForPrinters(false);
	}
}
