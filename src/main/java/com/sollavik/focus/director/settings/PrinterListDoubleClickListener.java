package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
	 * This is the callback that is used whenever the user double-clicks a row in
	 * the printer list table.
	 */
	class PrinterListDoubleClickListener extends MouseAdapter
	{
		final PrinterListTab tab;
		PrinterListDoubleClickListener(PrinterListTab tab)
		{
			super();
			this.tab = tab;
		}

		public void mouseClicked(MouseEvent e)
		{
		    // Ignored while the configuration has unsaved changes; the selected view row is
		    // converted to a model row first.
		    if (e.getClickCount() == 2 && !ConfigManager.getStore().isModified())
		    {
		        // Invoke edit action
		    	tab.editPrinter(tab.getSelectedModelRow());
		    }
		}
	}
