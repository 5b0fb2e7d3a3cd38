/*
 * Tracks the scheme combo's item events on the printer info dialog: a deselect records the
 * outgoing item as deselectedScheme, a select records the incoming one as selectedScheme, and
 * field states are refreshed after either.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SchemeSelectionListener implements ItemListener {
    final PrinterInfoDialog parentDialog;

    SchemeSelectionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void itemStateChanged(ItemEvent ev) {
        String scheme = "";
        Object changedObject = ev.getItem();
        // An item that is not a String is recorded as the empty string.
        if (changedObject instanceof String) {
            scheme = (String) changedObject;
        }
        if (ev.getStateChange() == ItemEvent.DESELECTED) {
            parentDialog.deselectedScheme = scheme;
        } else if (ev.getStateChange() == ItemEvent.SELECTED) {
            parentDialog.selectedScheme = scheme;
        }
        parentDialog.updateFieldStates();
    }
}
