/*
 * Accepts action events and does nothing in response, so attaching it leaves a component's
 * behaviour unchanged.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NoOpActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    NoOpActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        // Nothing to do
    }
}
