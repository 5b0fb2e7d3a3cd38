/*
 * Forwards each action event to the printer info dialog's updateAnonymityFields, so those controls
 * refresh whenever the registered component fires.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AnonymityFieldsActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    AnonymityFieldsActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateAnonymityFields();
    }
}
