/*
 * Uses keyboard state in the printer list table to decide when the edit-printer action is enabled
 * and to clear the selection.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PrinterListKeyAdapter extends KeyAdapter
{
	final PrinterListTab printerListTab;

	PrinterListKeyAdapter(PrinterListTab p)
	{
		super();
		printerListTab = p;
	}

	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_CONTROL)
		{
			// Holding Ctrl enables editing for any non-empty selection, so three selected rows
			// make the action available while the key is down.
			if (printerListTab.printerInfoTable.getSelectedRows().length > 0)
			{
				int[] selectedRows = printerListTab.getSelectedModelRows();
				printerListTab.editPrinterAction.setEnabled(selectedRows.length > 0);
			}
			else
			{
				printerListTab.editPrinterAction.setEnabled(false);
			}

		}
		else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			// Escape drops every selected row, which in turn fires the table's selection
			// listeners.
			printerListTab.printerInfoTable.clearSelection();
		}
	}

	public void keyReleased(KeyEvent e)
	{
		// On release the rule narrows to exactly one selected row, so with three rows selected the
		// action is disabled again.
		if (e.getKeyCode() == KeyEvent.VK_CONTROL)
			printerListTab.editPrinterAction.setEnabled(printerListTab.printerInfoTable.getSelectedRows().length == 1);
	}
}
