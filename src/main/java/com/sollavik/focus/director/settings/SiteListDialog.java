package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.ui.UIUtilities;
import com.sollavik.focus.common.util.LocaleUtils;
import com.sollavik.focus.director.settings.model.Portal;
import com.sollavik.focus.director.settings.model.PortalKeyComparator;
import com.sollavik.focus.director.settings.model.Printer;
import com.sollavik.focus.director.settings.model.Server;
import com.sollavik.focus.director.settings.model.Site;
import com.sollavik.focus.director.settings.model.SiteKeyComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Modal picker that shows sites, their enabled portals, each portal's servers and their printers
 * as a tree. The caller reads buttonPressed after the dialog closes: 0 means OK, 1 means Cancel or
 * closed.
 */
public class SiteListDialog extends JDialog {
    public static final long serialVersionUID = 1L;

    int buttonPressed;
    Action okAction, cancelAction;
    JButton okButton;
    FocusJTree siteTree;
    private Map<String, Site> siteMap;

    /**
     * The map is kept by reference and read once while the tree is built, so later changes to it
     * do not show in the tree.
     */
    public SiteListDialog(JDialog parent, Map<String, Site> map) {
        super(parent, true);
        siteMap = map;
        createActions();
        initLayout();
        setLocationRelativeTo(parent);
        // Runs after initLayout has packed the dialog, so getSize() holds the packed size and not
        // zero.
        UIUtilities.enforceWindowSize(getSize(), this);
        setResizable(true);
    }

    private void createActions() {
        // ------------------   OK ACTION - User presses "OK" button if currently-selected site/portal/printer is what you want.
        okAction = new AbstractAction("OK") {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before dispose() so the value is in place once the modal setVisible call
                // returns to the caller.
                buttonPressed = 0;
                dispose();
            }
        };

        // -------------------  CANCEL ACTION - User presses "Cancel" button
        cancelAction = new AbstractAction("Cancel") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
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
        // pack() must come before expandTree; the rows made visible afterwards do not enlarge the
        // packed size.
        pack();
        expandTree();
    }

    /**
     * Descends through nodes with only one child and makes the children of the
     * first node with several children visible.
     */
    private void expandTree() {
        // A failure here only leaves the tree collapsed; it is logged at FINER and the dialog
        // still opens.
        DefaultMutableTreeNode root;
        try {
            root = (DefaultMutableTreeNode) (siteTree.getModel().getRoot());
            showChildren(root);
        } catch (Exception e) {
            Logger.log(Level.FINER, "Caught exception: " + e.getMessage());
        }
    }

    /**
     * With one site holding one portal, this walks down to that portal and opens its servers. A
     * node with no children makes nothing visible.
     */
    private void showChildren(DefaultMutableTreeNode node) {
        if (node == null) {
            return;
        }
        // A single child is followed rather than shown, so one-child chains open on their own down
        // to the first branching level.
        if (node.getChildCount() == 1) {
            showChildren((DefaultMutableTreeNode) node.getFirstChild());
            return;
        }

        Enumeration<TreeNode> e = node.children();
        while (e.hasMoreElements()) {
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
        // Starts disabled; the tree selection listener decides when a selection makes OK usable.
        okButton.setEnabled(false);
        JButton cancelButton = new JButton(cancelAction);

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);

        // Enter in the dialog fires OK, and a disabled OK leaves Enter with no effect.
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
		GridBagConstraints layoutConstraints = new GridBagConstraints();
		layoutConstraints.insets = new Insets(1, 1, 1, 1);

		GridBagLayout tLayout = new GridBagLayout();
		JPanel tp = new JPanel(tLayout);

        // Tree pane - includes scroll pane, model and tree
		createTree();

		JScrollPane scpane = new JScrollPane(siteTree);
		// The white left matte adds a 2-pixel gap between the scroll border and the tree rows.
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
        // The tree panel goes in row 2 under the prompt and takes all spare height (weighty 1)
        // while the prompt keeps its height.
        plabelLayout.setConstraints(tp, layoutConstraints);
        pLabel.add(tp);


		return pLabel;
	}

    private void createTree() {
        DefaultMutableTreeNode rootNode = buildTreeModel();

        siteTree = new FocusJTree(this, rootNode);
        siteTree.setEditable(false);
        siteTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        siteTree.addTreeSelectionListener(new SiteListTreeSelectionListener(this));
        siteTree.addTreeWillExpandListener(new SiteListTreeExpansionGuard(this));
        siteTree.setCellRenderer(new CustomTreeRenderer(this));
        ToolTipManager.sharedInstance().registerComponent(siteTree);
        ToolTipManager.sharedInstance().setDismissDelay(15000);
    } // createTree

    /**
     * Builds root -> site -> portal -> server -> printer. Sites and portals are ordered by their
     * key comparators; servers and printers by natural String key order. A site keeps its node
     * even when every portal is filtered out, so a Site node can have no children.
     */
    private DefaultMutableTreeNode buildTreeModel() {

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(DirectorSettings.getUIStrings().getString("RootNodeText"));

        TreeMap<String, Site> sortedSites;
        TreeMap<String, Portal> sortedPortals;
        TreeMap<String, Server> sortedServers;
        TreeMap<String, Printer> sortedPrinters;
        Collection<Site> siteValues;
        Collection<Portal> portalValues;
        Collection<Server> serverValues;
        Collection<Printer> printerValues;

        sortedSites = new TreeMap<String, Site>(new SiteKeyComparator());
        sortedSites.putAll(siteMap);
        siteValues = sortedSites.values();
        for (Site site : siteValues) {
            DefaultMutableTreeNode siteNode = new DefaultMutableTreeNode(site);

            sortedPortals = new TreeMap<String, Portal>(new PortalKeyComparator());
            sortedPortals.putAll(site.getPortals());
            portalValues = sortedPortals.values();
            for (Portal portal : portalValues) {
                // Portals whose locale name LocaleUtils does not recognise are left out along with
                // their servers and printers.
                if ( !LocaleUtils.isLocaleName(portal.getLocaleName()) ) {
                    continue;
                }

                if ( !portal.isEnabled() ) {
                    continue;  // ignore portals that are not enabled
                }

                DefaultMutableTreeNode portalNode = new DefaultMutableTreeNode(portal);

                sortedServers = new TreeMap<String, Server>(portal.getServers());
                serverValues = sortedServers.values();
                for (Server server : serverValues) {
                    DefaultMutableTreeNode serverNode = new DefaultMutableTreeNode(server, true);

                    // Now collect a temp sorted collection of printers
                    sortedPrinters = new TreeMap<String, Printer>(server.getPrinters());
                    printerValues = sortedPrinters.values();
                    for (Printer printer : printerValues) {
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
     * Despite the name, returns the Portal for the selection: a selected Server gives its parent
     * portal, and a selected Site gives its first portal. Any other selection, or none, gives
     * null.
     */
    public Portal getSelectedServer() {
        Portal selectedPortal = null;
        Object userObj = getSelectedUserObject();
        if (userObj instanceof Server) {
            selectedPortal = (Portal) ((DefaultMutableTreeNode) (siteTree
                    .getSelectionPath().getParentPath())
                    .getLastPathComponent()).getUserObject();
        } else if (userObj instanceof Portal) {
            selectedPortal = (Portal) userObj;
        } else if (userObj instanceof Site) {
            // Throws if the selected site has no portal node, since getFirstChild fails on a node
            // with no children.
            selectedPortal = (Portal) ((DefaultMutableTreeNode) getSelectedNode()
                    .getFirstChild()).getUserObject();
        }

        return selectedPortal;
    }

    /**
     * Despite the name, returns the Server for the selection: a selected Portal or Site gives the
     * first server beneath it. A selected Printer or root, or no selection, gives null.
     */
    public Server getSelectedPrinter() {
        Server selectedPrinter = null;
        Object userObj = getSelectedUserObject();
        if (userObj instanceof Server) {
            selectedPrinter = (Server) userObj;
        } else if (userObj instanceof Portal) {
            selectedPrinter = (Server) ((DefaultMutableTreeNode) getSelectedNode()
                    .getFirstChild()).getUserObject();
        } else if (userObj instanceof Site) {
            // Needs the site's first portal to have at least one server; otherwise getFirstChild
            // throws.
            selectedPrinter = (Server) ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) getSelectedNode()
                    .getFirstChild()).getFirstChild()).getUserObject();
        }

        return selectedPrinter;
    }

    private DefaultMutableTreeNode getSelectedNode() {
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

        // Closing the window counts as Cancel, so buttonPressed is 1. Other window events go to
        // the normal handling.
        if (we.getID() == WindowEvent.WINDOW_CLOSING) {
            cancelAction.actionPerformed(null);
        } else {
            super.processWindowEvent(we);
        }
    }

} // class SiteListDialog
