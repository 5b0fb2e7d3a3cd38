package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ZeroConfManager;

import java.awt.Component;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Picks an icon by node kind: the root, the Local Machine group, the ZeroConf group, other
 * servers, and printers. ZeroConf printers get a tooltip.
 */
class CustomTreeRenderer extends DefaultTreeCellRenderer
{
	private static final long serialVersionUID = 1L;
	private ImageIcon networkIcon = null;
	private ImageIcon serverIcon = null;
	private ImageIcon printerIcon = null;
	private ImageIcon localMachineIcon = null;
	private ImageIcon zeroConfIcon = null;
	
	final PrinterTreeListDialog dialog;
	
	public CustomTreeRenderer(PrinterTreeListDialog _dialog) {
		super();
        
		this.dialog = _dialog;
		
		networkIcon = new ImageIcon(loadImage("network.gif"));
		serverIcon = new ImageIcon(loadImage("computer.gif"));
		printerIcon = new ImageIcon(loadImage("print.gif"));
		localMachineIcon = new ImageIcon(loadImage("director_up.gif"));
		zeroConfIcon = new ImageIcon(loadImage("bird64.gif"));
	}
	
	/**
	 * Every icon is scaled to 16x16. A missing resource gives a null URL, which ImageIcon does not
	 * accept.
	 */
	private Image loadImage(String _imageUrl) {
		URL imgURL = getClass().getResource(_imageUrl);
		
		ImageIcon temp = new ImageIcon(imgURL);
		Image image = temp.getImage();
		int iconWidth = 16;
		int iconHeight = 16;
		return image.getScaledInstance(iconWidth, iconHeight, Image.SCALE_SMOOTH);
	} 

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    
		// Set the icon and text.  If you want, you can check for leafness here
		//  and use a different icon.
		String toolTipText = null;
		if (value instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode node = ((DefaultMutableTreeNode)value);
			// The root is recognised by its text, so a group whose toString() equals this label
			// would also get the network icon.
			if (node != null && node.toString().equals(PrinterGroup.locatedPrintServersLabel)) {
				setIcon(this.networkIcon);
			}
			else {
				Object obj = node.getUserObject();
				if (obj instanceof PrinterGroup) {
					PrinterGroup group = (PrinterGroup)obj;

					if (group != null) {
						if (group.getLabel().equals(PrinterGroup.localMachineLabel)) {
							setIcon(this.localMachineIcon);
						}
						else if (group.getLabel().equals(PrinterGroup.directPrintersLabel)) {
							setIcon(this.zeroConfIcon);
						}
						else {
							setIcon(this.serverIcon);
						}
					}
					else {
						setIcon(this.serverIcon);
					}
				}
				else {
					TreeNode parent = node.getParent();
					if (parent != null && parent.toString().equals(PrinterGroup.directPrintersLabel)) {
						// The resolved URL is looked up on every repaint of the cell and is null
						// when nothing is found, which leaves the cell without a tooltip.
						toolTipText = ZeroConfManager.getInstance().findPrinterUrl(value.toString());
					}
					setIcon(this.printerIcon);
				}
			}
		}
		else {
			// Whatever this is, we didn't expect it!
			setIcon(this.printerIcon);
		}
		if (c != null) {
			((JComponent)c).setToolTipText(leaf ? toolTipText : null);
		}
		return this;
	}
}
