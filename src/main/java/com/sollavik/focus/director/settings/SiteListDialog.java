/*
 * Shows the sites, portals, servers and printers in the supplied map as a sorted tree in a modal
 * dialog, so the user can pick a node and close with OK or Cancel. The constructor creates the two
 * actions, builds the tree panel and button panel, packs, and then opens the tree down to the
 * first level that has several children. Both actions write buttonPressed (0 for OK, 1 for Cancel)
 * and dispose, and closing the window takes the Cancel path. After the dialog closes,
 * getSelectedServer and getSelectedPrinter turn the single selected node into a PortalInfo or
 * ServerInfo by stepping up to a parent or down to first children. The nested FocusJTree adds
 * Ctrl+keypad expand and collapse of a whole subtree, and CustomTreeRenderer picks an icon per
 * node type and builds child-count tooltips.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.director.settings.portal.KeyComparator;
import com.sollavik.focus.director.settings.portal.PortalInfo;
import com.sollavik.focus.director.settings.portal.PrinterInfo;
import com.sollavik.focus.director.settings.portal.ServerInfo;
import com.sollavik.focus.director.settings.portal.SiteInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Modal child of the given dialog; the tree is built once from the map passed in, so changes made
 * to that map afterwards do not show in the tree.
 */
public class SiteListDialog extends JDialog {
    public static final long serialVersionUID = 1L;

    /**
     * Written only by the two actions: 0 after OK, 1 after Cancel or a window close.
     */
    int buttonPressed;
    Action okAction, cancelAction;
    JButton okButton;
    FocusJTree siteTree;
    /**
     * Read only by buildTreeModel while the dialog is being constructed.
     */
    private Map<String, SiteInfo> siteMap;

    public SiteListDialog(JDialog parent, Map<String, SiteInfo> map) {
        super(parent, true);
        siteMap = map;
        // createActions must come before initLayout, because createButtonPanel wraps okAction and
        // cancelAction in buttons; initLayout packs, so getSize below already holds the packed
        // size handed to enforceWindowSize.
        createActions();
        initLayout();
        setLocationRelativeTo(parent);
        UIUtilities.enforceWindowSize(getSize(), this);
        setResizable(true);
    }

    private void createActions() {
        // ------------------   OK ACTION - User presses "OK" button if currently-selected site/portal/printer is what you want.
        okAction = new AbstractAction("OK") {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                // 0 marks OK; dispose closes the modal dialog, which hands control back to whoever
                // made it visible.
                buttonPressed = 0;
                dispose();
            }
        };

        // -------------------  CANCEL ACTION - User presses "Cancel" button
        cancelAction = new AbstractAction("Cancel") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // 1 marks Cancel; processWindowEvent also lands here when the window is closed.
                buttonPressed = 1;
                dispose();
            }
        };
    }

    private void initLayout() {
        Container root = getContentPane();
        root.add(createTreePanel(), BorderLayout.CENTER);
        root.add(createButtonPanel(), BorderLayout.SOUTH);
        setTitle(DirectorSettings.getUIStrings().getString("SelectSiteDialogTitle"));
        pack();
        // Runs after createTreePanel has assigned siteTree, so the model root is available here.
        expandTree();
    }

    /**
     * Descends through nodes with only one child and makes the children of the
     * first node with several children visible.
     */
    private void expandTree() {
        DefaultMutableTreeNode root;
        try {
            root = (DefaultMutableTreeNode) (siteTree.getModel().getRoot());
            showChildren(root);
        } catch (Exception e) {
            Logger.log(Level.FINER, "Caught exception: " + e.getMessage());
        }
    }

    /**
     * Recurses through each node that has exactly one child. Example: a root with one site that
     * has three portals recurses into the site, then makes the three portal paths visible, which
     * expands both root and site; a root with two sites just shows the two sites. A node with no
     * children ends the walk with nothing shown.
     */
    private void showChildren(DefaultMutableTreeNode node) {
        if (node == null) {
            return;
        }
        if (node.getChildCount() == 1) {
            showChildren((DefaultMutableTreeNode) node.getFirstChild());
            return;
        }

        Enumeration<TreeNode> e = node.children();
        while (e.hasMoreElements()) {
            // makeVisible expands every ancestor on the path, so the child row itself can be seen.
            siteTree.makeVisible(new TreePath(((DefaultMutableTreeNode) e.nextElement()).getPath()));
        }

    }

    // ===============================================
    // ======       BUTTON PANEL START           =====
    // ===============================================

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        okButton = new JButton(okAction);
        okButton.setDefaultCapable(true);
        // OK starts disabled, so no node has been confirmed until something enables it.
        okButton.setEnabled(false);
        JButton cancelButton = new JButton(cancelAction);

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);

        // As the root pane's default button, OK is triggered by Enter, but only once it is
        // enabled.
        getRootPane().setDefaultButton(okButton);

        return buttonPanel;
    }

    // ===============================================
    // ============       BUTTON PANEL END       =====
    // ===============================================

    /**
     * Builds the panel holding the prompt label and the site tree.
     *
     * @return the tree panel
     */
	private JPanel createTreePanel() {
		// One constraints object serves both layouts; GridBagLayout.setConstraints keeps its own
		// copy, so changing fields after each call does not change components already placed.
		GridBagConstraints layoutConstraints = new GridBagConstraints();
		layoutConstraints.insets = new Insets(1, 1, 1, 1);

		GridBagLayout tLayout = new GridBagLayout();
		JPanel tp = new JPanel(tLayout);

        // Tree pane - includes scroll pane, model and tree
		createTree();

		JScrollPane scpane = new JScrollPane(siteTree);
		// Adds a 2-pixel white strip on the left, inside the scroll pane's existing border.
		scpane.setBorder(BorderFactory.createCompoundBorder(scpane.getBorder(),  BorderFactory.createMatteBorder(0,2,0,0,Color.WHITE)));
		scpane.setPreferredSize(new java.awt.Dimension(350, 300));

		//--- Placement in panel
		layoutConstraints.insets = new Insets(3, 3, 3, 3);
		layoutConstraints.gridx = 1;
		layoutConstraints.gridy = 1;
		layoutConstraints.anchor = GridBagConstraints.EAST;
		layoutConstraints.weightx = 1.0;
		layoutConstraints.weighty = 1.0;
		layoutConstraints.fill = GridBagConstraints.BOTH;
		tLayout.setConstraints(scpane, layoutConstraints);
		tp.add(scpane);

        // Do the label "prompt" panel
        GridBagLayout plabelLayout = new GridBagLayout();
        JPanel pLabel = new JPanel(plabelLayout);
        // Prompt panel: the label in row 1 gets weighty 0, while the tree panel in row 2 gets
        // weighty 1 and fill BOTH, so extra height goes to the tree.
        layoutConstraints.insets = new Insets(1, 3, 1, 3); // extra padding for this box
        JLabel panelLabel = new JLabel(UIUtilities.wrapInSmallHtml(DirectorSettings.getUIStrings().getString("SelectSitePrompt")));
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 1;
        layoutConstraints.ipadx = 5;
        layoutConstraints.ipady = 5;
        layoutConstraints.anchor = GridBagConstraints.CENTER;
        layoutConstraints.weightx = 1.0;
        layoutConstraints.weighty = 0;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelLabel.setPreferredSize(new Dimension(250, 25));
        plabelLayout.setConstraints(panelLabel, layoutConstraints);
        pLabel.add(panelLabel);
        layoutConstraints.gridx = 1;
        layoutConstraints.gridy = 2;
        layoutConstraints.ipadx = 0;
        layoutConstraints.ipady = 0;
        layoutConstraints.anchor = GridBagConstraints.CENTER;
        layoutConstraints.weightx = 1.0;
        layoutConstraints.weighty = 1.0;
        layoutConstraints.fill = GridBagConstraints.BOTH;
        // The tree panel is nested inside the prompt panel, and the prompt panel is what the
        // method returns.
        plabelLayout.setConstraints(tp, layoutConstraints);
        pLabel.add(tp);


		return pLabel;
	}

    private void createTree() {
        DefaultMutableTreeNode rootNode = buildTreeModel();

        // FocusJTree's constructor also attaches the double-click listener and its own key
        // listener.
        siteTree = new FocusJTree(this, rootNode);
        siteTree.setEditable(false);
        // Single selection means getLastSelectedPathComponent is the whole selection, which the
        // getSelected methods rely on.
        siteTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        siteTree.addTreeSelectionListener(new SiteListTreeSelectionListener(this));
        siteTree.addTreeWillExpandListener(new SiteListTreeExpansionGuard(this));
        siteTree.setCellRenderer(new CustomTreeRenderer(this));
        // The tree must be registered with the ToolTipManager before the per-cell tooltips set by
        // the renderer can show.
        ToolTipManager.sharedInstance().registerComponent(siteTree);
        // The dismiss delay is a property of the shared ToolTipManager, so these 15000 ms apply to
        // every component, not just this tree.
        ToolTipManager.sharedInstance().setDismissDelay(15000);
    } // createTree

    /**
     * Builds root, then sites, portals, servers and printers in four levels. A portal is skipped
     * when LocaleUtils does not accept its locale name or when it is disabled. A site whose
     * portals are all skipped is still added, with no children.
     */
    private DefaultMutableTreeNode buildTreeModel() {

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(DirectorSettings.getUIStrings().getString("RootNodeText"));

        TreeMap<String, SiteInfo> sortedSites;
        TreeMap<String, PortalInfo> sortedPortals;
        TreeMap<String, ServerInfo> sortedServers;
        TreeMap<String, PrinterInfo> sortedPrinters;
        Collection<SiteInfo> siteValues;
        Collection<PortalInfo> portalValues;
        Collection<ServerInfo> serverValues;
        Collection<PrinterInfo> printerValues;

        // Sites and portals are ordered by KeyComparator on their map keys, not by the map's own
        // order.
        sortedSites = new TreeMap<String, SiteInfo>(new KeyComparator());
        sortedSites.putAll(siteMap);
        siteValues = sortedSites.values();
        for (SiteInfo site : siteValues) {
            DefaultMutableTreeNode siteNode = new DefaultMutableTreeNode(site);

            sortedPortals = new TreeMap<String, PortalInfo>(new KeyComparator());
            sortedPortals.putAll(site.getPortals());
            portalValues = sortedPortals.values();
            for (PortalInfo portal : portalValues) {
                if ( !LocaleUtils.isLocaleName(portal.getLocaleName()) ) {
                    continue;
                }

                if ( !portal.isEnabled() ) {
                    continue;  // ignore portals that are not enabled
                }

                DefaultMutableTreeNode portalNode = new DefaultMutableTreeNode(portal);

                // Unlike sites and portals, servers and printers are copied into TreeMaps without
                // KeyComparator.
                sortedServers = new TreeMap<String, ServerInfo>(portal.getServers());
                serverValues = sortedServers.values();
                for (ServerInfo server : serverValues) {
                    DefaultMutableTreeNode serverNode = new DefaultMutableTreeNode(server, true);

                    // Now collect a temp sorted collection of printers
                    sortedPrinters = new TreeMap<String, PrinterInfo>(server.getPrinters());
                    printerValues = sortedPrinters.values();
                    for (PrinterInfo printer : printerValues) {
                        DefaultMutableTreeNode printerNode = new DefaultMutableTreeNode(printer);
                        serverNode.add(printerNode);
                    } // sorted printers for server

                    // attach the server to its parent portal
                    serverNode.setAllowsChildren(true);
                    portalNode.add(serverNode);
                }

                // attach the portal to its parent site
                portalNode.setAllowsChildren(true);
                siteNode.add(portalNode);
            } // sorted portals for site

            // add the site node to the root
            siteNode.setAllowsChildren(true);
            rootNode.add(siteNode);
        } // sites in list

        return rootNode;

    } // buildTreeModel()

    /**
     * Returns a PortalInfo: the parent portal when a server is selected, the portal itself, or the
     * first portal under a selected site. A selected printer, the root or no selection gives null.
     */
    public PortalInfo getSelectedServer() {
        PortalInfo selectedPortal = null;
        Object userObj = getSelectedUserObject();
        if (userObj instanceof ServerInfo) {
            selectedPortal = (PortalInfo) ((DefaultMutableTreeNode) (siteTree
                    .getSelectionPath().getParentPath())
                    .getLastPathComponent()).getUserObject();
        } else if (userObj instanceof PortalInfo) {
            selectedPortal = (PortalInfo) userObj;
        } else if (userObj instanceof SiteInfo) {
            selectedPortal = (PortalInfo) ((DefaultMutableTreeNode) getSelectedNode()
                    .getFirstChild()).getUserObject();
        }

        return selectedPortal;
    }

    /**
     * Returns a ServerInfo: the selected server itself, the first server under a selected portal,
     * or the first server of a site's first portal. A printer, the root or no selection gives
     * null.
     */
    public ServerInfo getSelectedPrinter() {
        ServerInfo selectedPrinter = null;
        Object userObj = getSelectedUserObject();
        if (userObj instanceof ServerInfo) {
            selectedPrinter = (ServerInfo) userObj;
        } else if (userObj instanceof PortalInfo) {
            selectedPrinter = (ServerInfo) ((DefaultMutableTreeNode) getSelectedNode()
                    .getFirstChild()).getUserObject();
        } else if (userObj instanceof SiteInfo) {
            selectedPrinter = (ServerInfo) ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) getSelectedNode()
                    .getFirstChild()).getFirstChild()).getUserObject();
        }

        return selectedPrinter;
    }

    private DefaultMutableTreeNode getSelectedNode() {
        // null when nothing is selected; getSelectedUserObject checks for that before use.
        return (DefaultMutableTreeNode) siteTree.getLastSelectedPathComponent();
    }

    private Object getSelectedUserObject() {
        Object userObject = null;
        if (getSelectedNode() != null) {
            userObject = (getSelectedNode()).getUserObject();
        }
        return userObject;
    }

    @Override
    protected void processWindowEvent(WindowEvent we) {

        // The title-bar close goes through cancelAction, so buttonPressed becomes 1; because
        // WINDOW_CLOSING is not passed to super, the default close operation is never applied.
        if (we.getID() == WindowEvent.WINDOW_CLOSING) {
            cancelAction.actionPerformed(null);
        } else {
            super.processWindowEvent(we);
        }
    }

    /**
     * Listens to its own key events and carries the dialog reference, which it passes to the
     * double-click listener.
     */
    static class FocusJTree extends JTree implements java.awt.event.KeyListener, javax.accessibility.Accessible, javax.swing.Scrollable {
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

            // JTree's version asks the renderer component for the hovered cell's tooltip; when
            // that is null, the tree-wide tooltip is used.
            String tooltip = super.getToolTipText(pEvent);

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
    		// Ctrl with keypad plus or minus (VK_ADD and VK_SUBTRACT) expands or collapses the
    		// whole subtree under the selection, and acts on key release.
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
    		// No selection means a null path, and the method does nothing.
    		if(path == null){
    			return;
    		}

    		javax.swing.tree.TreeNode node = (javax.swing.tree.TreeNode)path.getLastPathComponent();

    		if( node == null){
    			return;
    		}

    		if(node.getChildCount() >= 0){
    			// Children are handled before the node itself, so a collapse closes the inner
    			// levels first and they stay closed when the parent is opened again; expanding a
    			// child path also expands its ancestors.
    			for(java.util.Enumeration<? extends javax.swing.tree.TreeNode> e = node.children(); e.hasMoreElements(); ){
    				javax.swing.tree.TreeNode n = e.nextElement();
    				javax.swing.tree.TreePath tP = path.pathByAddingChild(n);
    				setExpandedRecursively(tP,expand);
    			}
    		}
    		if(expand){
    			// expandPath has no effect on a leaf, so printer rows are harmless here.
    			expandPath(path);
    		} else {
    			collapsePath(path);
    		}
    	}
    } // class FocusJTree

    /**
     * Icons are loaded once when the renderer is created; the one component this renderer returns
     * draws every cell.
     */
    static class CustomTreeRenderer extends DefaultTreeCellRenderer {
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
        // Loads the file relative to this class's package and scales it to 16x16 with
        // SCALE_SMOOTH.
        return new ImageIcon(getClass().getResource(pIconName)).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        }

        /**
         * Sets the icon and the tooltip for each node of the tree.
         */

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {

            // The superclass sets the text from the node's toString and the selection colours; the
            // icon is replaced below.
            Component c = super.getTreeCellRendererComponent(tree, value, sel,expanded, leaf, row, hasFocus);
            String tipText = null;
            DefaultMutableTreeNode dmtn;
            Object userObj = null;

            if (value instanceof DefaultMutableTreeNode) {
                dmtn = (DefaultMutableTreeNode) value;

                // Each tooltip counts the next level down: the root counts sites, a site counts
                // portals, a portal counts servers and a server counts printers.
                if (dmtn.isRoot()) {
                    setIcon(networkIcon);
                    tipText = buildTooltip(dmtn,
                            DirectorSettings.getUIStrings().getString("SiteText"),
                            DirectorSettings.getUIStrings().getString("SitesText"));
                } else {
                    userObj = dmtn.getUserObject();
                    if (userObj instanceof SiteInfo) {
                        setIcon(siteIcon);
                        tipText = buildTooltip(dmtn,
                                DirectorSettings.getUIStrings().getString("PortalText"),
                                DirectorSettings.getUIStrings().getString("PortalsText"));
                    } else if (userObj instanceof PortalInfo) {
                        setIcon(portalIcon);
                        tipText = buildTooltip(dmtn,
                                DirectorSettings.getUIStrings().getString("ServerText"),
                                DirectorSettings.getUIStrings().getString("ServersText"));
                    } else if (userObj instanceof ServerInfo) {
                        setIcon(serverIcon);
                        // A server with no printers gets no tooltip at all, while the other levels
                        // report "No" for zero children.
                        if (dmtn.getChildCount() > 0) {
                            tipText = buildTooltip(dmtn,
                                    DirectorSettings.getUIStrings().getString("PrinterText"),
                                    DirectorSettings.getUIStrings().getString("PrintersText"));
                        }
                    }
                    else if (userObj instanceof PrinterInfo) {
                     // Printers and unknown user objects leave tipText null.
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

            // Setting the tooltip on every call, even to null, clears text left over from the cell
            // drawn before, since the same component is reused.
            if (c != null) {
                ((JComponent) c).setToolTipText(tipText);
            }
            return this;
        }

    	/**
    	 * Builds text only when the default locale's language is English, and returns an empty
    	 * string otherwise. With the resource strings in order: 3 children gives ContainsText,
    	 * "3", ActiveText, then the plural word and a period; 1 child gives the singular word; 0
    	 * children gives NoText with the plural.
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

} // class SiteListDialog
