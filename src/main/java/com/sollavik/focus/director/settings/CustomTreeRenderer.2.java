package com.sollavik.focus.director.settings;

import com.sollavik.focus.director.settings.model.Portal;
import com.sollavik.focus.director.settings.model.Printer;
import com.sollavik.focus.director.settings.model.Server;
import com.sollavik.focus.director.settings.model.Site;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Gives each tree level its own icon and a tooltip stating how many children the node has.
 */
class CustomTreeRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = 1L;


    final SiteListDialog dialog;
    private ImageIcon networkIcon = null;
    private ImageIcon siteIcon = null;
    private ImageIcon portalIcon = null;
    private ImageIcon serverIcon = null;
    private ImageIcon printerIcon = null;

    public CustomTreeRenderer(SiteListDialog pDialog) {
        super();
        dialog = pDialog;
        networkIcon = new ImageIcon(loadIcon("network.gif"));
        siteIcon = new ImageIcon(loadIcon("bird64.gif"));
        portalIcon = new ImageIcon(loadIcon("computer.gif"));
        serverIcon = new ImageIcon(loadIcon("director_up.gif"));
        printerIcon = new ImageIcon(loadIcon("print.gif"));
    }

    private Image loadIcon(String pIconName) {
    // getResource resolves the name next to this class; icons are scaled to 16x16 to match row
    // height.
    return new ImageIcon(getClass().getResource(pIconName)).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
    }

    /**
     * Sets the icon and the tooltip for each node of the tree.
     */

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {

        Component c = super.getTreeCellRendererComponent(tree, value, sel,expanded, leaf, row, hasFocus);
        String tipText = null;
        DefaultMutableTreeNode dmtn;
        Object userObj = null;

        if (value instanceof DefaultMutableTreeNode) {
            dmtn = (DefaultMutableTreeNode) value;

            if (dmtn.isRoot()) {
                setIcon(networkIcon);
                tipText = buildTooltip(dmtn,
                        DirectorSettings.getUIStrings().getString("SiteText"),
                        DirectorSettings.getUIStrings().getString("SitesText"));
            } else {
                userObj = dmtn.getUserObject();
                if (userObj instanceof Site) {
                    setIcon(siteIcon);
                    tipText = buildTooltip(dmtn,
                            DirectorSettings.getUIStrings().getString("PortalText"),
                            DirectorSettings.getUIStrings().getString("PortalsText"));
                } else if (userObj instanceof Portal) {
                    setIcon(portalIcon);
                    tipText = buildTooltip(dmtn,
                            DirectorSettings.getUIStrings().getString("ServerText"),
                            DirectorSettings.getUIStrings().getString("ServersText"));
                } else if (userObj instanceof Server) {
                    setIcon(serverIcon);
                    // A server without printers gets no tooltip, and the null clears any tooltip
                    // left from an earlier cell.
                    if (dmtn.getChildCount() > 0) {
                        tipText = buildTooltip(dmtn,
                                DirectorSettings.getUIStrings().getString("PrinterText"),
                                DirectorSettings.getUIStrings().getString("PrintersText"));
                    }
                }
                else if (userObj instanceof Printer) {
                 setIcon(printerIcon);
             }
                else {
                    setIcon(serverIcon);
                }
            }
         }
        else {
            setIcon(serverIcon);
           }
        
        if (c != null) {
            ((JComponent) c).setToolTipText(tipText);
        }
        // Returns this renderer; the super call above already configured it and c is this same
        // component.
        return this;
    }

	/**
	 * The tooltip is built only when the default locale's language is English, and is empty
	 * otherwise. Example: 3 children gives "<ContainsText> 3 <ActiveText> <plural>."; 0 uses
	 * NoText with the plural, 1 uses the singular.
	 */
	private String buildTooltip(DefaultMutableTreeNode dmtn, String string, String string2) {
		String toolTip = "";
		if (java.util.Locale.getDefault().getLanguage().equalsIgnoreCase(java.util.Locale.ENGLISH.getLanguage())) {
            toolTip += DirectorSettings.getUIStrings().getString("ContainsText")
                    + " "
                    + (dmtn.getChildCount() == 0 ? DirectorSettings.getUIStrings().getString("NoText") : Integer.toString(dmtn
                            .getChildCount()))
                    + " "
                    + DirectorSettings.getUIStrings().getString("ActiveText")
                    + " "
                    + (dmtn.getChildCount() == 1 ? string : string2) + ".";
        }
		return toolTip;
	}

} // class CustomTreeRenderer
