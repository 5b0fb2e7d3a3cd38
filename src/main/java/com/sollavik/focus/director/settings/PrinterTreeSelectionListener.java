package com.sollavik.focus.director.settings;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class implements the tree selection listener that gets notified anytime
 * a new node is selected in the tree.
 */
class PrinterTreeSelectionListener implements TreeSelectionListener {
	final PrinterTreeListDialog dialog;

	PrinterTreeSelectionListener(PrinterTreeListDialog dialog) {
		this.dialog = dialog;
	}

	public void valueChanged(TreeSelectionEvent event) {
		// Null when the selection is cleared.
		DefaultMutableTreeNode trackedSelectionNode = (DefaultMutableTreeNode) (this.dialog.printerListTree.getLastSelectedPathComponent());
		if (trackedSelectionNode == null) {
			//nothing selected
			this.dialog.okButton.setEnabled(false);
			return;
		}
		Object userObj = trackedSelectionNode.getUserObject();
		if (userObj instanceof PrinterGroup) {
			//this means it is a 'group node', so it is not specific enough of a selection
			this.dialog.okButton.setEnabled(false);
		} else if (userObj.toString().equals(PrinterGroup.locatedPrintServersLabel)) {
			//this is another non-specific selection!
			this.dialog.okButton.setEnabled(false);
		} else {
			//any other node can be confirmed
			this.dialog.okButton.setEnabled(true);
		}
	}
}
