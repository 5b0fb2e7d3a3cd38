/*
 * Opens the dialog's data formats editor on every action, passing the dialog's editMultiple field
 * as it stands at the moment of the click.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditMultipleActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    EditMultipleActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.editDataFormats(parentDialog.editMultiple);
    }
}
