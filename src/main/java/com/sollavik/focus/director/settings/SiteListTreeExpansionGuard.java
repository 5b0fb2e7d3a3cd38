/*
 * Vetoes changes to the site tree through TreeWillExpandListener: Swing calls these methods before
 * a node expands or collapses, and a thrown ExpandVetoException cancels the change.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;

/**
 * This prevents leaves from being expanded and the root from being collapsed.
 */
class SiteListTreeExpansionGuard implements TreeWillExpandListener
{
	final SiteListDialog dialog;
	SiteListTreeExpansionGuard(final SiteListDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
	{
		// The cast assumes every tree node is a DefaultMutableTreeNode; any other node type throws
		// ClassCastException.
		DefaultMutableTreeNode trackedSelectionNode = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
		if (trackedSelectionNode.isLeaf())
		{
			throw new ExpandVetoException(event, "Cannot expand this node.");
		}
	}

	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
	{
		DefaultMutableTreeNode trackedSelectionNode = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
		// Because the root can't collapse, its children stay visible at all times.
		if (trackedSelectionNode.isRoot())
		{
			throw new ExpandVetoException(event, "Cannot collapse the root node.");
		}
	}
}
