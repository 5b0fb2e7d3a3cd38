package com.sollavik.focus.common.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Cancel button of an InProgressDialog: marks the dialog interrupted and closes it. The task
 * sees the mark through isCancelled.
 */
final class CancelActionListener implements ActionListener {
	final InProgressDialog dialog;

	CancelActionListener(InProgressDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		// Set before dispose, so the task finds the cancellation even once the dialog is gone.
		dialog.wasInterrupted = true;
		dialog.dispose();
	}
}
