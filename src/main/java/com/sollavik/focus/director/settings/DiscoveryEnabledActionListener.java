/*
 * Forwards each action event to the dialog's updateDiscoveryEnabled, so discovery-related controls
 * refresh whenever the registered component fires.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DiscoveryEnabledActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    DiscoveryEnabledActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        parentDialog.updateDiscoveryEnabled();
    }
}
