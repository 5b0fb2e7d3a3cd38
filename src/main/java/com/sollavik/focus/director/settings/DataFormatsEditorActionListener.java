/*
 * Forwards each action event to the dialog's updateDataFormatsEditor, so the data formats editor
 * state follows the registered component whenever it fires.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataFormatsEditorActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    DataFormatsEditorActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateDataFormatsEditor();
    }
}
