/*
 * On an action, opens the printer details dialog's geocode URL in a browser, but only when the geo
 * location field holds at least one character; an IOException from the launch is caught and
 * nothing further happens.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ui.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

class GeoLocationActionListener implements ActionListener {
    final PrinterDetailsDialog parentDialog;

    GeoLocationActionListener(PrinterDetailsDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        try {
            // The test uses the raw text, so a field holding only spaces still counts as
            // non-empty.
            if (parentDialog.geoLocationField.getText().length() > 0) {
                BrowserLauncher.openURL(parentDialog.getGeocodeUrl());
            }
        } catch (IOException ioe) {
            // Nothing to do here.
        }
        return;
    }
}
