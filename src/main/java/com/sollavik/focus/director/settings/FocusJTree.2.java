package com.sollavik.focus.director.settings;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree used by SiteListDialog: Ctrl+Add expands and Ctrl+Subtract collapses the selected subtree,
 * and double-clicks go to SiteListDoubleClickListener.
 */
class FocusJTree extends JTree implements java.awt.event.KeyListener, javax.accessibility.Accessible, javax.swing.Scrollable {
    private static final long serialVersionUID = 1L;

    final SiteListDialog dialog;

    public FocusJTree(SiteListDialog pDialog, DefaultMutableTreeNode rootNode) {
        super(rootNode);
        dialog = pDialog;
        addKeyListener(this);
       addMouseListener(new SiteListDoubleClickListener(this, pDialog));
    }

    @Override
    public String getToolTipText(java.awt.event.MouseEvent pEvent) {

        String tooltip = super.getToolTipText(pEvent);

        // The cell's tooltip wins; the tree's own tooltip is used only when the cell has none.
        if (tooltip != null) {
         return tooltip;
        }

        // fall back to the tree's own tooltip
        return getToolTipText();
    }

	@Override
	public void keyPressed(java.awt.event.KeyEvent arg0) {
	}

	@Override
	public void keyReleased(java.awt.event.KeyEvent arg0) {
		// Handled on key release, and only the numeric keypad plus and minus keys (VK_ADD,
		// VK_SUBTRACT) are matched.
		if (arg0.isControlDown()) {
			if (arg0.getKeyCode() == java.awt.event.KeyEvent.VK_ADD) {
				expandSelected();
			} else if(arg0.getKeyCode() == java.awt.event.KeyEvent.VK_SUBTRACT){
				collapseSelected();
			}
		}		
	}

	@Override
	public void keyTyped(java.awt.event.KeyEvent arg0) {
	}
	
	/**
	 * expands the tree from the selected point down
	 */
	private void expandSelected(){
		setExpandedRecursively(getSelectionPath(),true);
	}
	
	/**
	 * collapses the tree from the selected point down
	 */
	private void collapseSelected(){
		setExpandedRecursively(getSelectionPath(),false);
	}
	
	/**
	 * sets the expanded state of an entire tree based on the expand boolean
	 * @param path
	 * @param expand
	 */
	private void setExpandedRecursively(javax.swing.tree.TreePath path,boolean expand){
		if(path == null){
			return;
		}
		
		// Children are handled before the node itself, so on collapse the deepest paths close
		// first.
		javax.swing.tree.TreeNode node = (javax.swing.tree.TreeNode)path.getLastPathComponent();
		
		if( node == null){
			return;
		}
		
		if(node.getChildCount() >= 0){
			for(java.util.Enumeration<? extends javax.swing.tree.TreeNode> e = node.children(); e.hasMoreElements(); ){
				javax.swing.tree.TreeNode n = e.nextElement();
				javax.swing.tree.TreePath tP = path.pathByAddingChild(n);
				setExpandedRecursively(tP,expand);
			}
		}
		if(expand){
			expandPath(path);
		} else {
			collapsePath(path);
		}
	}
} // class FocusJTree
