/*
 * Forwards each action event to the dialog's updateMaxReprintsField, so that field refreshes
 * whenever the registered component fires an action.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MaxReprintsFieldActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    MaxReprintsFieldActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateMaxReprintsField();
    }
}
