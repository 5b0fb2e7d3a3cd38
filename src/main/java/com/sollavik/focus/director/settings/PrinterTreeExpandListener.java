package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.JNIWindows;
import com.sollavik.focus.common.ZeroConfManager;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.task.AsynchronousDispatcher;
import com.sollavik.focus.common.ui.InProgressDialog;

import java.awt.Cursor;
import java.util.List;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;

/**
 * Provide the tree expansion action for the printer tree list.  This event is called in
 * response to the user clicking the node handle to expand a node.
 *
 */
class PrinterTreeExpandListener implements TreeWillExpandListener {

	final PrinterTreeListDialog dialog;
	
	PrinterTreeExpandListener(PrinterTreeListDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Runs on the event thread before a node opens. Throwing ExpandVetoException keeps the node
	 * closed, so every path that leaves no printers in the group refuses the expansion.
	 */
	public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
		String label = ((PrinterGroup) node.getUserObject()).getLabel();
		PrinterGroup pgroup = (PrinterGroup) node.getUserObject();
		
		// set the wait cursor
		if (label.equalsIgnoreCase(PrinterGroup.localMachineLabel)) {
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			long start = System.currentTimeMillis();
	        LocalPrinterLookupThread thread = new LocalPrinterLookupThread();
	        thread.start();
	        try {
	        	// The join gives up after 240000 ms. If the lookup is still running, the group
	        	// keeps its earlier printer list.
	        	thread.join(240000);  // wait at most 4 minutes for the printers to be enumerated
	    	}
	    	catch (java.lang.InterruptedException e) {}
	        // The lookup is only used once it has finished, so the list is never rebuilt from
	        // partial results.
	        if (thread.getFinished()) {
	        	// rebuild the tree node to include the printers
	        	pgroup.getPrinters().clear();
	        	for (String printer : thread.getNames()) {
            		pgroup.getPrinters().add(printer);
            	}
	        }
	        // Supply at least a quarter of a second delay, so the user knows something is happening
	        if (System.currentTimeMillis() - start < 250) {
	            try { Thread.sleep(250 - (System.currentTimeMillis() - start)); } catch (InterruptedException ex) {}
	        }
	        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} 
		else if (label.equalsIgnoreCase(PrinterGroup.directPrintersLabel)) {
			dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			long start = System.currentTimeMillis();
			// This call blocks the event thread until discovery returns.
			List<String> pfl = ZeroConfManager.getInstance().getPrinterList();
			Logger.log(Level.FINER, "ZeroConfManager discovered a list of size: " + pfl.size());
			pgroup.setPrinters(pfl);
	        // Supply at least a quarter of a second delay, so the user knows something is happening
	        if (System.currentTimeMillis() - start < 250) {
	            try { Thread.sleep(250 - (System.currentTimeMillis() - start)); } catch (InterruptedException ex) {}
	        }
	        dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else {
		    // The normal cursor comes back before the modal progress dialog opens. setVisible
		    // blocks until the dialog closes, while the task runs on the dispatcher.
		    dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    InProgressDialog progressDialog = new InProgressDialog(DirectorSettingsDialog.getInstance(), 
		    		DirectorSettings.getUIStrings().a("FetchingListOfPrintersMessage"), true);
		    EnumPrintSharesTask task = new EnumPrintSharesTask(progressDialog, pgroup);
		    if (PrinterTreeListDialog.networkResult != null)
		    	task.setCredentials(PrinterTreeListDialog.networkResult);
	        AsynchronousDispatcher.getInstance().submit(task);
	        progressDialog.setVisible(true);
	        
	        // status 3 means the scan succeeded; 6 marks it as interrupted
	        if (progressDialog.isWasInterrupted() || task.getStatus() != 3) {
	        	JNIWindows.abortNetworkScan();
	        	task.setStatus(6);
	        	// Gives the native abort a short time to take effect before the veto is thrown.
	        	try { Thread.sleep(500); } catch (InterruptedException ex) {}
	        	throw new ExpandVetoException(evt, "Printer scan aborted!");
	        }
	        List<String> printers = task.getShares();
	        // rebuild the tree node to include the printers
	        pgroup.setPrinters(printers);
	        DefaultMutableTreeNode subnode = node;
	        // Child nodes are rebuilt only in this branch. The other two branches change only the
	        // group's printer list.
	        subnode.removeAllChildren();
	        int psize = printers.size();
	        
            for (int p = 0; p < psize; p++) {
                String printer = printers.get(p);
                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(printer);
                subnode.add(newNode);
            }
		}			                
        					
		// refuse to expand if we get no printers
		if (pgroup.getPrinters().size() == 0)
    		throw new ExpandVetoException(evt, "No printers on this server.");
	}
	
	/**
	 * Vetoes any collapse of the root, so the top level always stays open.
	 */
	public void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
		boolean collapse = !node.isRoot();
		
		if (!collapse)
			throw new ExpandVetoException(evt, "Cannot collapse the root node.");
	}
}
