package com.sollavik.focus.director.settings;

import com.sollavik.focus.director.settings.portal.PortalInfo;
import com.sollavik.focus.director.settings.portal.ServerInfo;
import com.sollavik.focus.director.settings.portal.SiteInfo;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

class SiteListTreeSelectionListener implements TreeSelectionListener
{
	final SiteListDialog dialog;
	SiteListTreeSelectionListener(final SiteListDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void valueChanged(TreeSelectionEvent event)
	{
		boolean enableOkButton = false;

		//the node that is currently selected in the site tree
		DefaultMutableTreeNode trackedSelectionNode = (DefaultMutableTreeNode) dialog.siteTree.getLastSelectedPathComponent();

		// No selection leaves OK disabled.
		if ( trackedSelectionNode == null )
		{
			enableOkButton = false;
		}
		else if (trackedSelectionNode.isRoot())
		{
			//the root is never a valid choice
			enableOkButton = false;
		}
		else
		{
			//in all other cases, the kind of node object decides
			Object userObj = trackedSelectionNode.getUserObject();
			
			if (userObj instanceof ServerInfo)
			{
				enableOkButton = true;
			}
			else if (userObj instanceof PortalInfo)
			{
				//valid only when a single site lies below this node
				enableOkButton = trackedSelectionNode.getChildCount() == 1;
			}
			else if (userObj instanceof SiteInfo)
			{
				//valid only when a single site lies two levels below this node
				enableOkButton = (trackedSelectionNode.getChildCount() == 1) && (trackedSelectionNode.getFirstChild().getChildCount() == 1);
			}
			else
			{
				//any other node is not a valid choice
				enableOkButton = false;
			}
		}
		// Every path sets the button, so an earlier state never carries over.
		dialog.okButton.setEnabled(enableOkButton);
	}
}
