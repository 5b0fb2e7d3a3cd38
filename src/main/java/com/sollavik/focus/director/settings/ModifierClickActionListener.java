/*
 * Ctrl-modified actions show the printer details through the dialog; any other action, Shift-click
 * included, opens the printer's web page instead.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModifierClickActionListener implements ActionListener {
    final PrinterInfoDialog parentDialog;

    ModifierClickActionListener(PrinterInfoDialog dialog) {
        super();
        parentDialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        if ((ev.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
            // CTRL-click shows the printer details
            parentDialog.showPrinterDetails();
        } else {
            parentDialog.openPrinterWebPage();
        }
    }
}
