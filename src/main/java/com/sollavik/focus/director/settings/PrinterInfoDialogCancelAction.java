/*
 * Cancel button action for a PrinterInfoDialog: it stores 1 as the dialog's result and disposes
 * the dialog, so buttonPressed reads as not OK.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PrinterInfoDialogCancelAction extends AbstractAction {
  private static final long serialVersionUID = 1L;

  final PrinterInfoDialog dialog;

  PrinterInfoDialogCancelAction(PrinterInfoDialog dialog, String name) {
    super(name);
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    this.dialog.buttonPressed = 1;
    this.dialog.dispose();
  }
}
