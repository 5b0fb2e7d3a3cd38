/*
 * Forwards each action event to the dialog's updateIPPAuthFields, so the IPP authentication
 * controls refresh whenever the registered component fires.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IPPAuthFieldsActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    IPPAuthFieldsActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateIPPAuthFields();
    }
}
