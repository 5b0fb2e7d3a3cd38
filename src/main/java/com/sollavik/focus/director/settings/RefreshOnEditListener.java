/*
 * Has the printer info dialog re-evaluate its details button on every insertion, removal or
 * attribute change in the watched document, so the button tracks each edit as it happens.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RefreshOnEditListener implements DocumentListener {
    final PrinterInfoDialog parentDialog;

    RefreshOnEditListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void changedUpdate(DocumentEvent ev) {
        parentDialog.updateDetailsButton();
    }

    public void insertUpdate(DocumentEvent ev) {
        parentDialog.updateDetailsButton();
    }

    public void removeUpdate(DocumentEvent ev) {
        parentDialog.updateDetailsButton();
    }
}
