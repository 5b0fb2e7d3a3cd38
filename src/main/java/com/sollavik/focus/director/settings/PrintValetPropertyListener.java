/*
 * On any property change, waits briefly, reinstalls the look and feel and makes the print valet
 * table rebuild its columns.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ui.UIUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PrintValetPropertyListener implements PropertyChangeListener
{
	final PrintValetTab printValetTab;

	PrintValetPropertyListener(PrintValetTab p)
	{
		printValetTab = p;
	}

	public void propertyChange(PropertyChangeEvent arg0)
	{
		try
		{
			// The 500 ms pause runs on the calling thread; if it is interrupted the update still
			// goes ahead.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			// go ahead and try to update
		}
		UIUtilities.installLookAndFeel();
		// A structure change makes the table recreate its columns and renderers under the newly
		// installed look and feel.
		printValetTab.printValetTableModel.fireTableStructureChanged();
	}
}
