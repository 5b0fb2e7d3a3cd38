package com.sollavik.focus.director.settings;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.accessibility.Accessible;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * JTree that sizes its rows from the renderer, adds Ctrl+keypad plus and minus to expand or
 * collapse the whole selected subtree, and passes double-clicks to the dialog.
 */
class FocusJTree extends JTree implements KeyListener, Accessible, Scrollable {

	private static final long serialVersionUID = 1L;

	final PrinterTreeListDialog dialog;
	
    public FocusJTree(PrinterTreeListDialog _dialog, DefaultMutableTreeNode root) {
        super(root);
        
        this.dialog = _dialog;
        
        // Let Swing figure out what the row height should be.
        this.setRowHeight(0);
        
        // Add to this components' list of key listeners
        this.addKeyListener(this);
        
        addMouseListener(new PrinterTreeDoubleClickListener(this, this.dialog));
    }

    @Override
    public String getToolTipText(MouseEvent evt) {
        String tip = super.getToolTipText(evt);

        // Falls back to the tree's own tooltip when the cell gives none.
        if (tip != null) {
            return tip;
        } else {
            return getToolTipText();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    	// Ctrl+plus expands and Ctrl+minus collapses the selected subtree
    	if (e.isControlDown()) {
    		if (e.getKeyCode() == KeyEvent.VK_ADD) {
    			this.expandSelectedRecursively();
    		}
    		else if (e.getKeyCode() == KeyEvent.VK_SUBTRACT) {
    			this.collapseSelectedRecursively();
    		}
    	}
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    private void expandSelectedRecursively() {
    	this.setExpandedRecursively(this.getSelectionPath(), true);
    }

    private void collapseSelectedRecursively() {
    	this.setExpandedRecursively(this.getSelectionPath(), false);
    }

    /**
     * Handles children before the node itself, depth first; this makes collapse fold the
     * descendants as well. A null path, meaning no selection, does nothing.
     */
    private void setExpandedRecursively(TreePath path, boolean expanded) {

    	if (path == null) return;
    	
        TreeNode node = (TreeNode)path.getLastPathComponent();
        if (node == null) return;
        if (node.getChildCount() >= 0) {
            for (Enumeration defaultNodes = node.children(); defaultNodes.hasMoreElements();) {
                TreeNode n = (TreeNode)defaultNodes.nextElement();
                TreePath newPath = path.pathByAddingChild(n);
                setExpandedRecursively(newPath, expanded);
            }
        }
        
        if (expanded) {
        	this.expandPath(path);
        }
        else {
        	this.collapsePath(path);
        }
    }
}
