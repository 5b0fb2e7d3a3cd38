/*
 * Forwards each action event to the dialog's updatePrivacyFields, so the privacy controls refresh
 * whenever the registered component fires.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrivacyFieldsActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    PrivacyFieldsActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updatePrivacyFields();
    }
}
