/*
 * Lets the user pick one printer from a modal tree of printer groups (local machine, network print
 * servers and zero-conf printers) and turn the selection into a printer path string. The
 * constructor rereads the static browsing flags, builds the OK and Cancel actions, and lays out a
 * tree filled from the printer list tab's visible printers. The static scanForPrinters runs local
 * and zero-conf lookups on threads while a modal progress dialog waits on a network enumeration
 * task, then merges all three into one list of PrinterGroup. The browsing flags and cached network
 * credentials are static, so every dialog and scan shares them. After the dialog is disposed,
 * callers read buttonPressed and getSelectedPrinterUri.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.JNIWindows;
import com.sollavik.focus.common.ServerSettings;
import com.sollavik.focus.common.ZeroConfManager;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.ui.InProgressDialog;
import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.accessibility.Accessible;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Scrollable;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PrinterTreeListDialog extends JDialog {
	
	public static final long serialVersionUID = 1L;

	/**
	 * Fields
	 */
	boolean doResolve = false;

	/**
	 * Assigned by createPrinterTree; expandNodes and getSelectedPrinterUri read it afterwards, so
	 * both need the tree to be built first.
	 */
	FocusJTree printerListTree = null;

	JScrollPane scrollPane = null;

    JPanel printerInfoPanel = null;

    /**
     * Set by okAction to JOptionPane.OK_OPTION and by cancelAction to 1, in each case just before
     * dispose.
     */
    int buttonPressed;

    Action okAction = null;
    
    JButton okButton = null;

    Action cancelAction;
    
    /**
     * Credentials handed to each network enumeration task and replaced by the task's credentials
     * after a scan that is not aborted; reloadBrowsingSettings clears them.
     */
    static QualifiedKey networkResult = null;
    
    /**
     * Read once when the class loads, then overwritten by reloadBrowsingSettings and by
     * scanForPrinters.
     */
    static boolean enableLocalMachineBrowsing = ServerSettings.getEnableLocalMachinePrinterBrowsing();
    
    static boolean enableNetworkBrowsing = ServerSettings.getEnableNetworkPrinterBrowsing();
    
    /**
     * Zero-conf browsing needs both the stored setting and the discovery check box on the ZeroConf
     * tab to be true.
     */
    static boolean enableZeroConfBrowsing = (ServerSettings.getEnableZeroConfPrinterBrowsing() &&
    		ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected());

	/**
	 * Rereads all three flags from current settings and drops cached credentials. Because the
	 * constructor calls this, each new dialog forgets credentials entered during earlier scans.
	 */
	public static void reloadBrowsingSettings()
	{
		enableLocalMachineBrowsing = ServerSettings.getEnableLocalMachinePrinterBrowsing();
		enableNetworkBrowsing      = ServerSettings.getEnableNetworkPrinterBrowsing();
		enableZeroConfBrowsing     = (ServerSettings.getEnableZeroConfPrinterBrowsing() &&
									  ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected());
		networkResult = null;
	}
	
    public PrinterTreeListDialog(JDialog parent) {
        super(parent, true);
        reloadBrowsingSettings();
        // The actions must exist before initLayout, because createButtonPanel wraps okAction and
        // cancelAction in buttons.
        createActions();
        initLayout();
        setLocationRelativeTo(parent);
        // Runs after pack inside initLayout, so getSize gives the packed size rather than zero.
        UIUtilities.enforceWindowSize(getSize(), this);
        setResizable(true);
    }

    private void createActions() {
        okAction = new AbstractAction(DirectorSettings.getUIStrings().getString("OKButtonLabel")) {
                private static final long serialVersionUID = 1L;
                @Override
                public void actionPerformed(ActionEvent e) {
                    buttonPressed = JOptionPane.OK_OPTION;
                    if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
                    		doResolve = true;
                    }
                    // Disposing the modal dialog lets the caller's setVisible call return so it
                    // can read buttonPressed.
                    dispose();
                }
            };
        cancelAction = new AbstractAction(DirectorSettings.getUIStrings().getString("CancelButtonLabel")) {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                // The event argument is never read here, so processWindowEvent can call this with
                // null.
                buttonPressed = 1;
                dispose();
            }
        };
    }

    private JPanel createButtonPanel() {
        JPanel p1 = new JPanel();
        okButton = new JButton(okAction);
        JButton b2 = new JButton(cancelAction);
        
        p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
        p1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The leading glue takes all spare width, which pushes both buttons to the right edge with
        // a 5-pixel gap between them.
        p1.add(Box.createHorizontalGlue());
        p1.add(okButton);
        p1.add(Box.createRigidArea(new Dimension(5, 0)));
        p1.add(b2);
        
        okButton.setDefaultCapable(true);
        // Enter then triggers OK through the root pane, but only once the button has been enabled.
        getRootPane().setDefaultButton(okButton);
        
        // The OK button starts disabled
        okButton.setEnabled(false);

        return p1;
    }
    
    /**
     * Builds two nested grid-bag panels. The inner one holds the tree's scroll pane and a Rescan
     * button, and the outer one puts a prompt label above that inner panel. One GridBagConstraints
     * object is reused throughout, so every field set for one component carries over to the next
     * unless it is set again.
     */
    private JPanel createContentPanel() {
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.insets = new Insets(1,1,1,1);    	
        GridBagLayout gbl1 = new GridBagLayout();
        printerInfoPanel = new JPanel(gbl1);
         		
        scrollPane = new JScrollPane();
        // Adds a 2-pixel white strip on the left inside the existing scroll pane border.
        scrollPane.setBorder(BorderFactory.createCompoundBorder(scrollPane.getBorder(), BorderFactory.createMatteBorder( 0, 2, 0, 0, Color.WHITE)));
        // Must run before the viewport add below, since it creates the tree assigned to
        // printerListTree.
        createPrinterTree();
        
        scrollPane.getViewport().add(printerListTree);
        scrollPane.setPreferredSize(new Dimension(325, 300));
        
        JButton rescanButton = new JButton(DirectorSettings.getUIStrings().getString("RescanButtonLabel"));
        rescanButton.setMargin(new Insets(1,1,1,1));
        rescanButton.setPreferredSize(new Dimension(50, 20));
        
        gbc.insets = new Insets(3,3,3,3);
        
        // The scroll pane takes column 1 with weight 1 and fills both ways, so it absorbs all
        // resizing.
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbl1.setConstraints(scrollPane, gbc);

        // Weights of 0 and no fill keep the Rescan button at its 50x20 preferred size beside the
        // tree.
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbl1.setConstraints(rescanButton, gbc);
        
        printerInfoPanel.add(scrollPane);
        printerInfoPanel.add(rescanButton);
        
        // The listener gets this dialog so a rescan can act on it.
        rescanButton.addActionListener(new PrinterTreeListActionListener(this));
        
        
        GridBagLayout gbl2 = new GridBagLayout();
        JPanel myPanel = new JPanel(gbl2);
        gbc.insets = new Insets(1,3,1,3); 

        JLabel label = new JLabel(UIUtilities.wrapInSmallHtml(DirectorSettings.getUIStrings().getString("SelectNetworkPrinterPrompt")));
        gbc.gridx = 1;
        gbc.gridy = 1;
        // Pads the label by 5 pixels each way. The next component resets both pads to 0 because
        // the shared constraints would otherwise carry them over.
        gbc.ipadx = 5;
        gbc.ipady = 5;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        label.setPreferredSize(new Dimension(250, 25));
        gbl2.setConstraints(label, gbc);
        myPanel.add(label);

        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.weightx = 1;
        // Only the inner panel gets vertical weight, so the label keeps its 25-pixel height when
        // the dialog is resized.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbl2.setConstraints(printerInfoPanel, gbc);
        myPanel.add(printerInfoPanel);

        return myPanel;
    }
    
    public static QualifiedKey getNetworkResult() {
        return networkResult;
    }
    
    public static void setNetworkResult(QualifiedKey newCredentials) {
        networkResult = newCredentials;
    }
    
    /**
	 * Create a containment hierarchy for the printer server tree
	 */
    final void createPrinterTree()
    {
    	// Display the printer list
		DefaultMutableTreeNode printerNodes = buildTreeModel(PrinterListTab.getInstance().getVisiblePrinters());
		// The tree takes the dialog so its double-click listener can act on it.
		printerListTree = new FocusJTree(this, printerNodes);
		printerListTree.setEditable(false);
		// Single selection lets getSelectedPrinterUri rely on one last selected node.
		printerListTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		printerListTree.addTreeSelectionListener(new PrinterTreeSelectionListener(this));
		printerListTree.addTreeWillExpandListener(new PrinterTreeExpandListener(this));
		printerListTree.setCellRenderer(new CustomTreeRenderer(this));
		
		// Runs after the model is attached, because makeVisible works on the live tree.
		expandRootNode();
		
		// Enable tooltips for the tree.
		ToolTipManager.sharedInstance().registerComponent(printerListTree);
		// Wait 15 seconds before hiding the tooltip
		ToolTipManager.sharedInstance().setDismissDelay(15000);
    }
    
    /**
     * Any exception while expanding is logged at FINER and ignored, leaving the tree as built.
     */
    private void expandRootNode()
    {
    	try {
    		expandNodes((DefaultMutableTreeNode)printerListTree.getModel().getRoot());
    	} catch (Exception ex) {
    		Logger.log(Level.FINER, "Caught exception: " + ex.getMessage() );
    	}
    }
    
    /**
     * Walks down chains of only-children and reveals the children of the first node that has none
     * or several. Example: a root with one group holding three printers shows those three
     * printers. A root with two groups just shows the two groups. A childless node reveals
     * nothing.
     */
    private void expandNodes(DefaultMutableTreeNode node)
    {
    	if (node == null) return;

    	// Descend through single-child chains, then show the children of the first branching node
    	if (node.getChildCount() == 1) {
    		Object child = node.getFirstChild();
    		expandNodes((DefaultMutableTreeNode)child);
    		return;
    	}
    	else {
    		Enumeration children = node.children();
    		while (children.hasMoreElements()) {
    			Object child = children.nextElement();
    			TreePath path = new TreePath(((DefaultMutableTreeNode)child).getPath());
    			// makeVisible expands every ancestor of the path, which is what opens the
    			// single-child chain above it.
    			printerListTree.makeVisible(path);
    		}
    	}
    }
    
    private void initLayout() {
    	Container pane = getContentPane();
        pane.add(createContentPanel(), BorderLayout.CENTER);
        pane.add(createButtonPanel(), BorderLayout.SOUTH);
        setTitle(DirectorSettings.getUIStrings().getString("SelectNetworkPrinterTitle"));

        // Packing here fixes the initial size that the constructor then passes to
        // enforceWindowSize.
        pack();
    }
    
    /**
     * A window close goes through cancelAction instead of the default handling, so closing by the
     * frame records the same result as pressing Cancel. All other window events are passed on
     * unchanged.
     */
    @Override
    protected void processWindowEvent(WindowEvent evt) {
        if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
            cancelAction.actionPerformed(null);
        }
        else {
            super.processWindowEvent(evt);
        }
    }
    
    /**
	 * Create the list of printer servers 
	 */
    List<PrinterGroup> getPrinterList(boolean displaySelector) {
		
    	Logger.log(Level.FINEST, "This is PrinterTreeListDialog.getPrinterList().");

		List<PrinterGroup> printerList = null;
		// Defaults come from the stored settings, while zero-conf uses only the check box. The
		// optional selector can replace all three choices.
		boolean localBrowsing = ServerSettings.getEnableLocalMachinePrinterBrowsing();
		boolean netBrowsing   = ServerSettings.getEnableNetworkPrinterBrowsing();
		boolean zcBrowsing    = ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected();

		// Switch to the dialog that questions the user about what type of
		//  printers he wants to scan for.
		if (displaySelector) {
			// The selector is seeded from the static flags, which the last scanForPrinters call
			// may have changed from the stored settings.
			SelectScanTypeDialog scanSettingsDialog = new SelectScanTypeDialog(this);
			scanSettingsDialog.setLocalSelected(enableLocalMachineBrowsing);
			scanSettingsDialog.setNetworkSelected(enableNetworkBrowsing);
			scanSettingsDialog.setVisible(true);
			
			// Cancel in the selector returns null without scanning, and so does a selection with
			// no scan type chosen.
			if (scanSettingsDialog.buttonPressed == JOptionPane.CANCEL_OPTION) {
				return null;
			}
			else {
				localBrowsing = scanSettingsDialog.isLocalSelected();
				netBrowsing = scanSettingsDialog.isNetworkSelected();
				zcBrowsing = scanSettingsDialog.isZeroConfSelected();
			}
		}
		
		if (localBrowsing || netBrowsing || zcBrowsing) {
			printerList = scanForPrinters(this, localBrowsing, netBrowsing, zcBrowsing);
		}
		else {
			return null;
		}
		
    	return printerList;
    }

	/**
	 * Scans the requested sources and returns the groups in order: local machine, then network
	 * servers, then zero-conf. Returns null when the network step was interrupted or did not reach
	 * status 3, or when nothing was found. The static flags are set to the requested types and
	 * stay set afterwards, except on the interrupted path, which restores the saved values.
	 */
	public static List<PrinterGroup> scanForPrinters(JDialog parent, boolean _useLocal, boolean _useNetwork, boolean _useZeroConf) 
	{
		Logger.log(Level.FINER,  "This is PrinterTreeListDialog.scanForPrinters()" );
		Logger.log(Level.FINER,  "_useLocal: " + _useLocal );
		Logger.log(Level.FINER,  "_useNetwork: " + _useNetwork );
		Logger.log(Level.FINER,  "_useZeroConf: " + _useZeroConf );
		
		// Wait cursor on the parent covers the whole scan and is reset only at the end or while
		// the network progress dialog is up.
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		List<String> zeroConfList = null;
		List<PrinterGroup> printerList = null;
		
		// Save-off the browsing settings (so we can restore
		//  if we are interrupted).
		final boolean savedLocalBrowsing = enableLocalMachineBrowsing;
		final boolean savedNetworkBrowsing = enableNetworkBrowsing;
		final boolean savedZeroConfBrowsing = enableZeroConfBrowsing;
		
		// Set our browsing types
		enableLocalMachineBrowsing = _useLocal;
		enableNetworkBrowsing = _useNetwork;
		enableZeroConfBrowsing = _useZeroConf;
		
		// Both groups are created up front, so they can be added even when their lookup finds
		// nothing.
		PrinterGroup localMachineGroup = new PrinterGroup(PrinterGroup.localMachineLabel);
		PrinterGroup zeroConfGroup = new PrinterGroup(PrinterGroup.directPrintersLabel);

		// Start up local and ZeroConf browsing in the background;
		//  only network browsing runs behind a progress dialog.
		LocalPrinterLookupThread localPrinterThread = null;
		// Local and zero-conf lookups run on their own threads, so they overlap with the blocking
		// network step below.
		if (enableLocalMachineBrowsing) {
			localPrinterThread = new LocalPrinterLookupThread();
			localPrinterThread.start();
		}

		ZeroConfPrinterLookupThread zeroConfThread = null;	
		if (enableZeroConfBrowsing) {
			// The zero-conf listener is started before the lookup thread that reads from the
			// manager.
			ZeroConfManager.startListener(true);
			zeroConfThread = new ZeroConfPrinterLookupThread();
			zeroConfThread.start();
		}
		
		InProgressDialog progressDialog = null;
		EnumPrintServersTask task = null;
		if (enableNetworkBrowsing) {
			// Default cursor while the progress dialog is up, so the user can reach its cancel
			// control.
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			// Display a dialog to indicate that we're fetching a list of servers
			progressDialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), DirectorSettings.getUIStrings().getString("FetchingListOfServersMessage"), true);

			task = new EnumPrintServersTask(progressDialog);
			// Cached credentials are reused so a repeat scan does not need them entered again.
			if (networkResult != null) { task.setCredentials(networkResult); }
			AsynchronousDispatcher.getInstance().submit(task);

			// Show the InProgressDialog modally, so control does not return
			// here until the dialog is dismissed.
			progressDialog.setVisible(true);
			
			// If the user cancelled or the task did not complete, abort the network scan
			if (progressDialog.isWasInterrupted() || task.getStatus() != 3) {
				// Aborts the native network scan and sets the task's status to 6, then waits half
				// a second before returning.
				JNIWindows.abortNetworkScan();
				task.setStatus(6);
				
				try {
					// Just a little bit of time for the Status to be evaluated.
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				
				// Restore global settings back to normal
				enableLocalMachineBrowsing = savedLocalBrowsing;
				enableNetworkBrowsing = savedNetworkBrowsing;
				enableZeroConfBrowsing = savedZeroConfBrowsing;

				// Returns here before the join calls, so lookup threads already started keep
				// running.
				return null;
			}
			
			// Save any user entered credentials
			networkResult = task.getCredentials();
			
			// If no servers were returned and there was also an error, display the error now
			if (task.getPrintServers() == null && task.getLastError() != null) {
				// A warning with the task's error shows only when no server list came back; the
				// local and zero-conf results are still gathered afterwards.
				JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), 
					DirectorSettings.getUIStrings().getString("UnableToLocateNetworkPrinters") + "\n\n" + task.getLastError(), 
					AppEnvironment.getPdsName(), 
					JOptionPane.WARNING_MESSAGE);
			}
		}

		// Back to the wait cursor
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// Wait 5 seconds for the Zero Conf thread to finish.
		if (zeroConfThread != null) {
			try {
				// join returns early once the thread ends, so 5 seconds is only the upper limit.
				zeroConfThread.join(5 * 1000);
			} catch (InterruptedException e) {}
		}

		// Wait up to 4 minutes for the local printer thread to finish.
		if (localPrinterThread != null) {
			try {
				// 4 * 60 * 1000 = 240000 ms is the upper limit for the local lookup.
				localPrinterThread.join(4 * 60 * 1000);
			} catch (InterruptedException e) {}
		}
		
		// Let's build our printer list.
		printerList = new ArrayList<PrinterGroup>();
		
		// Names are copied only from a finished thread; an unfinished one is interrupted and its
		// names dropped, leaving the local group empty.
		if (localPrinterThread != null) {
			if (localPrinterThread.getFinished()) {
				List<String> localNames = localPrinterThread.getNames();
				if (localNames != null && localNames.size() > 0) {
					localMachineGroup.getPrinters().addAll(localNames);
				}
			}
			else {
				// Still running, so interrupt it.
				localPrinterThread.interrupt();
				localPrinterThread = null;
			}
		}
		
		// The local group is added whenever local browsing was requested, even if empty, so it can
		// appear as an empty node.
		if (enableLocalMachineBrowsing) {
			printerList.add(localMachineGroup);
		}

		// task is non-null whenever network browsing is on, because it was created in the network
		// step above.
		if (enableNetworkBrowsing && task.getStatus() == 3) {
			// Add the newly discovered servers, looping while excluding dupes
            
        	int sizea = 0;
        	if (task.getPrintServers() != null) { sizea = task.getPrintServers().size(); }
            for (int ix1 = 0; ix1 < sizea; ix1++) {
                // Make sure printerList doesn't already have this print server
                PrinterGroup curServer = task.getPrintServers().get(ix1);

                PrinterGroup foundServer = null;
                for (PrinterGroup existingServer : printerList) {
                	// Labels are compared case-insensitively against everything already in the
                	// list, the local group included. Example: servers "PS1" then "ps1" leave one
                	// entry, the "ps1" group, at the end.
                	if (existingServer.getLabel().equalsIgnoreCase(curServer.getLabel())) {
                		foundServer = existingServer;
                		break;
                	}
                }
                if (foundServer != null) {
                	printerList.remove(foundServer);
                }
                // A duplicate is removed and the new group appended, so the later group wins and
                // moves to the end.
                printerList.add(curServer);
            }
		}
		
		if (zeroConfThread != null) {
			zeroConfList = zeroConfThread.getPrinters();
			Logger.log(Level.FINER, "ZeroConf discovery has found a printer list of size: " + zeroConfList.size());
			zeroConfGroup.setPrinters(zeroConfList);
		}
		
		// As with the local group, the zero-conf group is added even when it holds no printers.
		if (enableZeroConfBrowsing) {
			printerList.add(zeroConfGroup);
		}
		
		// Turn the mouse back to normal
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		// With local or zero-conf requested the list has at least one group, so it can be empty
		// only for a network-only scan that added no server.
		if (printerList.size() == 0) {
			// The warning is skipped only when the progress dialog reports an interruption.
			if (progressDialog == null || !progressDialog.isWasInterrupted()) {
				// Tell the user that no servers were found
				JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), 
					DirectorSettings.getUIStrings().getString("UnableToLocatePrinters"), 
					AppEnvironment.getPdsName(),
					JOptionPane.WARNING_MESSAGE);
			}
			printerList = null;
		}
		
		return printerList;
	}
	
	/**
	 * Return the path to the selected printer
	 */
	public String getSelectedPrinterUri() {
		// Get the selected printer name in the tree
		DefaultMutableTreeNode printerNode = (DefaultMutableTreeNode)printerListTree.getLastSelectedPathComponent();
		// An empty string, not null, means nothing is selected.
		if (printerNode == null) return "";
		// A printer's parent is its group node, whose user object holds the group label used
		// below.
		DefaultMutableTreeNode serverNode = (DefaultMutableTreeNode)printerNode.getParent();
		if (serverNode == null) {
			serverNode = (DefaultMutableTreeNode)printerListTree.getSelectionPath().getParentPath().getLastPathComponent();
		}
		
		if (serverNode != null) {
			String computerName = ((PrinterGroup)serverNode.getUserObject()).getLabel();

			String printerName = (String)printerNode.getUserObject();

			// If this is a local machine's printers then return only the printer name
			if (computerName.equalsIgnoreCase(PrinterGroup.localMachineLabel)) {
				// Local printers return the bare printer name, for example "Laser".
				return printerName;
			}
			else if (computerName.equalsIgnoreCase(PrinterGroup.directPrintersLabel)) {
				if (doResolve && ZeroConfTab.getInstance().isEnabled() && 
					        ZeroConfTab.getInstance().enableZeroConfDiscoveryCheckBox.isSelected()) {
					String newName = ZeroConfManager.getInstance().findPrinterUrl(printerName);
					
					if (newName == null) {
						return "zc://" + printerName;
					}
					else {
						return newName;
					}
				}
				else
				{
					return "zc://" + printerName;
				}
			}
			else {
				// Any other group is a network server, so the path is built from the server label
				// and the printer name.
				String newPrinterURI = PrinterGroup.buildUncPath(computerName, printerName);
				return newPrinterURI;
			}
		}
		else {
			// We shouldn't be hitting this!
			return printerNode.toString();
		}
	}

	
	/**
	 * Build the tree nodes from the list of printers sorted by server.
	 * @param list
	 * @return
	 */
	private DefaultMutableTreeNode buildTreeModel(List<PrinterGroup> list)
	{
		// The root holds a plain label string, each group node holds its PrinterGroup and each
		// leaf holds a printer name string. The renderer and getSelectedPrinterUri depend on this
		// layout. Groups and printers keep the order of the input list.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(PrinterGroup.locatedPrintServersLabel);
    
		// Build the tree model
		Iterator<PrinterGroup> serverItr = list.iterator();
		DefaultMutableTreeNode printerServer = null;
		while (serverItr.hasNext()) {
			PrinterGroup curServer = serverItr.next();
			printerServer = new DefaultMutableTreeNode(curServer);
			Iterator<String> printerItr = curServer.getPrinters().iterator();
			while (printerItr.hasNext()) {
				String printerName = printerItr.next();
				DefaultMutableTreeNode printer = new DefaultMutableTreeNode(printerName);
				printerServer.add(printer);
			}
			printerServer.setAllowsChildren(true);
			root.add(printerServer);
		}
    	
		return root;
	}

	/**
	 * Tree that listens to its own key events, so keyboard shortcuts work without a separate
	 * listener.
	 */
	static class FocusJTree extends JTree implements KeyListener, Accessible, Scrollable {

		private static final long serialVersionUID = 1L;

		final PrinterTreeListDialog dialog;

	    public FocusJTree(PrinterTreeListDialog _dialog, DefaultMutableTreeNode root) {
	        super(root);

	        this.dialog = _dialog;

	        // Let Swing figure out what the row height should be.
	        this.setRowHeight(0);

	        // Add to this components' list of key listeners
	        this.addKeyListener(this);

	        // The double-click listener gets both the tree and the dialog.
	        addMouseListener(new PrinterTreeDoubleClickListener(this, this.dialog));
	    }

	    @Override
	    public String getToolTipText(MouseEvent evt) {
	        // Uses the per-cell tooltip that the renderer set when there is one, and otherwise
	        // falls back to the tree's own tooltip text.
	        String tip = super.getToolTipText(evt);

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
	    		// VK_ADD and VK_SUBTRACT are the numeric keypad keys, so the main-keyboard plus
	    		// and minus keys do nothing here.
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
	     * Visits the children first, then expands or collapses the path itself, so the whole
	     * subtree under the selection ends in the same state. A null selection does nothing.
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

	/**
	 * Picks the icon from the node's role: network icon for the root, separate icons for the
	 * local, zero-conf and other server groups, and a printer icon for leaves. Zero-conf printer
	 * leaves also get a resolved URL as their tooltip.
	 */
	static class CustomTreeRenderer extends DefaultTreeCellRenderer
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

			// Each icon is loaded once per renderer and reused for every row.
			networkIcon = new ImageIcon(loadImage("network.gif"));
			serverIcon = new ImageIcon(loadImage("computer.gif"));
			printerIcon = new ImageIcon(loadImage("print.gif"));
			localMachineIcon = new ImageIcon(loadImage("director_up.gif"));
			zeroConfIcon = new ImageIcon(loadImage("bird64.gif"));
		}

		private Image loadImage(String _imageUrl) {
			// The name is resolved relative to this class's package on the classpath.
			URL imgURL = getClass().getResource(_imageUrl);

			ImageIcon temp = new ImageIcon(imgURL);
			Image image = temp.getImage();
			int iconWidth = 16;
			int iconHeight = 16;
			// Scaling every image to 16x16 keeps the rows even whatever size the source image is.
			return image.getScaledInstance(iconWidth, iconHeight, Image.SCALE_SMOOTH);
		} 

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The default renderer returns itself, so c and this are the same reused component.
			Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			// Set the icon and text.  If you want, you can check for leafness here
			//  and use a different icon.
			String toolTipText = null;
			if (value instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode node = ((DefaultMutableTreeNode)value);
				// The root is recognized by its string matching the root label that buildTreeModel
				// uses.
				if (node != null && node.toString().equals(PrinterGroup.locatedPrintServersLabel)) {
					setIcon(this.networkIcon);
				}
				else {
					Object obj = node.getUserObject();
					if (obj instanceof PrinterGroup) {
						PrinterGroup group = (PrinterGroup)obj;

						if (group != null) {
							// These group label checks are case-sensitive, unlike the
							// case-insensitive checks in getSelectedPrinterUri.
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
							// Asks the ZeroConf manager for the printer's URL each time the row is
							// drawn; a null result means no tooltip.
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
			// One component draws every row, so non-leaf rows get their tooltip cleared to stop a
			// previous leaf's URL from carrying over.
			if (c != null) {
				((JComponent)c).setToolTipText(leaf ? toolTipText : null);
			}
			return this;
		}
	}
}
