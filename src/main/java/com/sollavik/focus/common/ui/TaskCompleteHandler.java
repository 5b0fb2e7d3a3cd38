package com.sollavik.focus.common.ui;

import java.awt.Window;

/**
 * Closes an InProgressDialog's window once its task has completed. A task may complete before
 * the modal dialog is up, so it waits until the window shows (or the dialog was cancelled).
 */
final class TaskCompleteHandler implements Runnable {
	final InProgressDialog dialog;
	final Window window;

	TaskCompleteHandler(InProgressDialog dialog, Window window) {
		this.dialog = dialog;
		this.window = window;
	}

	public void run() {
		// Polls every 50 ms. An interrupt of the sleep is swallowed and the wait goes on, so only
		// the two conditions end it.
		while (!window.isVisible() && !dialog.wasInterrupted) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		window.dispose();
	}
}
