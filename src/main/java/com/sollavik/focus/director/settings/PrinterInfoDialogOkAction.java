/*
 * OK button action for a PrinterInfoDialog, which closes the dialog with result 0 only after the
 * dialog's own input check passes.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PrinterInfoDialogOkAction extends AbstractAction {
  private static final long serialVersionUID = 1L;

  final PrinterInfoDialog dialog;

  PrinterInfoDialogOkAction(PrinterInfoDialog dialog, String name) {
    super(name);
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    // On failed validation the dialog stays open and buttonPressed is left unchanged.
    if (!this.dialog.validateInput()) {
      return;
    }
    this.dialog.buttonPressed = 0;
    this.dialog.dispose();
  }
}
