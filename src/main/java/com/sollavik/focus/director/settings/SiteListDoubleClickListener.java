/*
 * Turns a double-click on a server node of the site tree into the dialog's OK action; single
 * clicks and double-clicks on other nodes do nothing here.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.director.settings.portal.ServerInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Handles the 'double-clicking' events within an interactive tree.
 */
class SiteListDoubleClickListener extends MouseAdapter
{
	final SiteListDialog.FocusJTree tree;
	final SiteListDialog dialog;
	
	SiteListDoubleClickListener( final SiteListDialog.FocusJTree tree, final SiteListDialog dialog )
	{
		super();
		this.tree = tree;
		this.dialog = dialog;
	}
	
	public void mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 2)
		{
			// getPathForLocation gives null when the click lands outside any row, such as on empty
			// tree space.
			TreePath path = tree.getPathForLocation (e.getX(), e.getY());
			if (path != null)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				// Only nodes holding a ServerInfo confirm; okAction is called directly with a null
				// event.
				if (node.getUserObject() instanceof ServerInfo)
				{
					//double-clicking a site confirms the selection
					dialog.okAction.actionPerformed(null);
				}
			}
		}
	}
}
