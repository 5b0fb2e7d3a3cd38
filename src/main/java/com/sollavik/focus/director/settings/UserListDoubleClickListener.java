/*
 * Opens the user editor on a double-click, but only while the configuration store reports no
 * unsaved modifications.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class UserListDoubleClickListener extends MouseAdapter
{
	final UserListTab tab;
	UserListDoubleClickListener(final UserListTab tab)
	{
		super();
		this.tab = tab;
	}
	
	public void mouseClicked(MouseEvent e)
	{
		// getSelectedRow returns a view index, -1 when no row is selected, and editUser receives
		// it unconverted.
		if (e.getClickCount() == 2 && !ConfigManager.getStore().isModified())
		{
			//gets the view index of the currently selected row
			tab.editUser(tab.userInfoTable.getSelectedRow());
		}
	}
}
