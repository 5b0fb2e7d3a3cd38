/*
 * Picks one of three browse actions on the printer info dialog from the modifier keys held when
 * the action fired: Ctrl browses the directory, Shift browses for printers with true, and no
 * modifier browses with false.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModifierAwareActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    ModifierAwareActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        int modifiers = ev.getModifiers();

        // Ctrl is tested first, so Ctrl+Shift counts as Ctrl.
        if ((modifiers & ActionEvent.CTRL_MASK) != 0) {
            // CTRL-click browses the directory
            parentDialog.browseDirectory();
        } else if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {
            // SHIFT-click
            parentDialog.browseForPrinters(true);
        } else {
            // Plain click
            parentDialog.browseForPrinters(false);
        }
    }
}
