/*
 * Lets a Ctrl-modified mouse release invert every "apply" checkbox of the printer info dialog at
 * once and then has the dialog refresh each group of fields those boxes govern. Each box is
 * flipped on its own, so a mixed set stays mixed rather than all becoming ticked or all clear.
 * Only mouseReleased acts; the other four handlers are empty and a release without Ctrl does
 * nothing.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class ControlClickSelectAllListener implements MouseListener {
    final PrinterInfoDialog dialog;

    ControlClickSelectAllListener(PrinterInfoDialog parentDialog) {
        super();
        dialog = parentDialog;
    }

    public void mouseClicked(MouseEvent ev) {
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mousePressed(MouseEvent ev) {
    }

    public void mouseReleased(MouseEvent ev) {
        if (ev.isControlDown()) {
            // Toggle all "apply" checkboxes
            dialog.applyBindingTypeCheckBox.setSelected(!dialog.applyBindingTypeCheckBox.isSelected());
            dialog.applyPrivacyCheckBox.setSelected(!dialog.applyPrivacyCheckBox.isSelected());
            dialog.applyAnonymityCheckBox.setSelected(!dialog.applyAnonymityCheckBox.isSelected());
            dialog.applyIsColourCheckBox.setSelected(!dialog.applyIsColourCheckBox.isSelected());
            dialog.applyDuplexingTypeCheckBox.setSelected(!dialog.applyDuplexingTypeCheckBox.isSelected());
            dialog.applyIPPAuthenticationTypeCheckBox.setSelected(!dialog.applyIPPAuthenticationTypeCheckBox.isSelected());
            dialog.applyEnableReprintsCheckBox.setSelected(!dialog.applyEnableReprintsCheckBox.isSelected());
            dialog.applyMaxReprintsCheckBox.setSelected(!dialog.applyMaxReprintsCheckBox.isSelected());
            dialog.applyReprintIntervalCheckBox.setSelected(!dialog.applyReprintIntervalCheckBox.isSelected());
            dialog.applyDataFormatsCheckBox.setSelected(!dialog.applyDataFormatsCheckBox.isSelected());
            dialog.applyEnableDataFormatDiscoveryCheckBox.setSelected(!dialog.applyEnableDataFormatDiscoveryCheckBox.isSelected());

            // Update state of all fields
            dialog.updateBindingFields();
            dialog.updatePrivacyFields();
            dialog.updateAnonymityFields();
            dialog.updateColourFields();
            dialog.updateDuplexingFields();
            dialog.updateIPPAuthFields();
            dialog.updateEnableReprintsField();
            dialog.updateMaxReprintsField();
            dialog.updateReprintIntervalField();
            dialog.updateDataFormatsEditor();
            dialog.updateDiscoveryEnabled();

            dialog.updateDiscoveryEnabled();
        }
    }
}
