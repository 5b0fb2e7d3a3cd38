/*
 * Uses keyboard state in the print valet table to relabel the delete button and to clear the
 * selection.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PrintValetKeyAdapter extends KeyAdapter
{
	final PrintValetTab printValetTab;

	PrintValetKeyAdapter(PrintValetTab p)
	{
		super();
		printValetTab = p;
	}

	public void keyPressed(KeyEvent e)
	{
		// While Alt is held, the button reads ToggleText only if rows are selected; with no
		// selection it keeps DeleteText.
		if (e.getKeyCode() == KeyEvent.VK_ALT)
		{
			if (printValetTab.printValetTable.getSelectedRows().length > 0)
				printValetTab.deletePrintValetsButton.setText(DirectorSettings.getUIStrings().getString("ToggleText"));
			else
				printValetTab.deletePrintValetsButton.setText(DirectorSettings.getUIStrings().getString("DeleteText"));
		}
		else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			// Escape drops every selected row in the table, which in turn fires the table's
			// selection listeners.
			printValetTab.printValetTable.clearSelection();
		}
	}

	public void keyReleased(KeyEvent e)
	{
		// Releasing Alt always restores DeleteText, whatever the selection, so ToggleText only
		// shows while Alt is down and rows are selected.
		if (e.getKeyCode() == KeyEvent.VK_ALT)
			printValetTab.deletePrintValetsButton.setText(DirectorSettings.getUIStrings().getString("DeleteText"));
	}
}
