package com.sollavik.focus.director.settings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

/**
 * This class implements the action listener that reloads the printer list and rebuilds
 * the printer tree. Whether the shift modifier is held is passed on to the lookup.
 */
class PrinterTreeListActionListener implements ActionListener {
	final PrinterTreeListDialog dialog;

	PrinterTreeListActionListener(final PrinterTreeListDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent event) {
		List list = null;
		// Holding Shift passes true to getPrinterList.
		if ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
			list = this.dialog.getPrinterList(true);
		} else {
			list = this.dialog.getPrinterList(false);
		}

		// A null list leaves the current tree and cache as they are.
		if(list==null) {
			return;
		}

		PrinterListTab.getInstance().setCachedPrinters(list);

		// The old tree is removed before createPrinterTree replaces it, and the new tree is then
		// added.
		this.dialog.scrollPane.getViewport().remove(this.dialog.printerListTree);
		this.dialog.createPrinterTree();
		this.dialog.scrollPane.getViewport().add(this.dialog.printerListTree);

		this.dialog.scrollPane.setPreferredSize(new Dimension(300, 300));
		// Repaints at once rather than waiting for the event queue.
		this.dialog.scrollPane.paintImmediately(this.dialog.scrollPane.getBounds());

		this.dialog.printerInfoPanel.paintImmediately(this.dialog.printerInfoPanel.getBounds());
		// The new tree has no selection, so OK starts disabled.
		this.dialog.okButton.setEnabled(false);
	}
}
