/*
 * Opens the edit dialog for the selected print valet on a double-click in the table.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PrintValetMouseAdapter extends MouseAdapter
{
	final PrintValetTab printValetTab;

	PrintValetMouseAdapter(PrintValetTab p)
	{
		super();

		printValetTab = p;
	}

	public void mouseClicked(MouseEvent e)
	{
		// Exactly two clicks is required, so single and triple clicks do nothing.
		if (e.getClickCount() == 2)
		{
			// The dialog is only opened when the config store reports no unsaved modifications.
			if (!ConfigManager.getStore().isModified())
			{
				printValetTab.openEditDialog(printValetTab.getSelectedModelRow());
			}
		}
	}

}
