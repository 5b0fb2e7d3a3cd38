/*
 * Reacts to any property change by pausing the handling thread for half a second, reinstalling the
 * look and feel, then telling the association table model its structure changed so the table
 * rebuilds columns and rows.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ui.UIUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RefreshAssociationListener implements PropertyChangeListener {
    final PrinterAssociationDialog parentDialog;

    RefreshAssociationListener(PrinterAssociationDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void propertyChange(PropertyChangeEvent ev) {
        try {
            // An interruption during the pause is ignored and the refresh still goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException ie) {
            // Nothing to do here!
        }

        UIUtilities.installLookAndFeel();
        parentDialog.destinationAssociationTableModel.fireTableStructureChanged();
        return;
    }
}
