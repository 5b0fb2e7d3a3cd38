/*
 * Forwards each action event to the dialog's updateBindingFields, so the binding controls refresh
 * whenever the registered component fires.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowInfoActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    ShowInfoActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateBindingFields();
    }
}
