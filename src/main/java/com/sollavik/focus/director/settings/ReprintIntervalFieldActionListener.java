/*
 * Forwards each action event to the dialog's updateReprintIntervalField, so that field refreshes
 * whenever the registered component fires an action.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReprintIntervalFieldActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    ReprintIntervalFieldActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateReprintIntervalField();
    }
}
