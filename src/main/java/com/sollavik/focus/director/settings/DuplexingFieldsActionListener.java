/*
 * Forwards each action event to the dialog's updateDuplexingFields, so the duplexing controls
 * refresh whenever the registered component fires.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DuplexingFieldsActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    DuplexingFieldsActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateDuplexingFields();
    }
}
