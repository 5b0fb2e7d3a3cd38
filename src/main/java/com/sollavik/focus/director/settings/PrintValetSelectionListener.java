/*
 * Recomputes the print valet tab's action states when the table selection settles.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PrintValetSelectionListener implements ListSelectionListener
{
	final PrintValetTab printValetTab;

	PrintValetSelectionListener(PrintValetTab p)
	{
		printValetTab = p;
	}

	public void valueChanged(ListSelectionEvent e)
	{
		// Skipping adjusting events means a drag across five rows triggers one update at the end
		// instead of one per row.
		if (e.getValueIsAdjusting())
			return;

		printValetTab.updateActionStates();
	}
}
