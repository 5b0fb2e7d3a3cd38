package com.sollavik.focus.director.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Updates the button states whenever the selection in the user table changes.
 */
class UserListSelectionListener implements ListSelectionListener
{
	final UserListTab tab;
	UserListSelectionListener(final UserListTab tab)
	{
		this.tab = tab;
	}
	
	@Override
	public void valueChanged (ListSelectionEvent event)
	{
		// Waits until the selection settles so the buttons update once per change.
		if ( event.getValueIsAdjusting() )
		{
			return;
		}
		
		tab.updateButtonStates();
	}
}
