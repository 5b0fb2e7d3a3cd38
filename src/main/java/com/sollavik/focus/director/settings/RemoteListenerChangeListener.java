/*
 * On any property change, pauses about half a second, then calls UIUtilities.installLookAndFeel
 * and fires a structure change on the tab's remote listener table model so that its table rebuilds
 * its columns.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ui.UIUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RemoteListenerChangeListener implements PropertyChangeListener
{
	final ListenerCommunicationTab tab;

	RemoteListenerChangeListener(ListenerCommunicationTab tab)
	{
		this.tab = tab;
	}

	/**
	 * Wait ~ half of a second before firing a table structure update
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		try
		{
			Thread.sleep(500);
		}
		catch(InterruptedException interruptedException)
		{

		}

		UIUtilities.installLookAndFeel();
		tab.remoteListenerTableModel.fireTableStructureChanged();
	}
}
