/*
 * Forwards each action event to the printer info dialog's updateColourFields, so the colour
 * controls refresh whenever the registered component fires.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ColourFieldsActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    ColourFieldsActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateColourFields();
    }
}
