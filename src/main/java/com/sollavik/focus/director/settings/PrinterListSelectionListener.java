package com.sollavik.focus.director.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
	 * This is the callback that is used whenever the user selects or un-selects
	 * a row in the printer list table.  Based on the selected rows, certain button
	 * states will need to be updated.
	 */
	class PrinterListSelectionListener implements ListSelectionListener
	{
		final PrinterListTab tab;
		PrinterListSelectionListener(PrinterListTab tab)
		{
			this.tab = tab;
		}

        public void valueChanged(ListSelectionEvent evt)
        {
        	// Skips intermediate events while the selection is still being dragged.
        	if (evt.getValueIsAdjusting()) return;

		    tab.updateActionStates();
        }
	}
