/*
 * Treats a double click on a leaf node of the printer tree as confirming the dialog, and runs its
 * OK action with a null event.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class PrinterTreeDoubleClickListener extends MouseAdapter {

	final PrinterTreeListDialog.FocusJTree tree;
	final PrinterTreeListDialog dialog;
	
	PrinterTreeDoubleClickListener(PrinterTreeListDialog.FocusJTree tree, PrinterTreeListDialog dialog) {
		this.tree = tree;
		this.dialog = dialog;
	}
	
	@Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) { // it was a double clicked
            // getPathForLocation returns null when the click hits no node, so double clicks on
            // empty space are ignored.
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (path != null) {
            	DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();

                if (node.isLeaf()) {
                	dialog.okAction.actionPerformed(null);
                }
            }
        }
    }
}
