/*
 * Disposes the printer details dialog passed to the constructor on every action event, ignoring
 * the event's contents and keeping no other state.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseDialogActionListener implements ActionListener {
    final PrinterDetailsDialog parentDialog;

    CloseDialogActionListener(PrinterDetailsDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.dispose();
        return;
    }
}
