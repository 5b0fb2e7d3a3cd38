/*
 * Closing the window disposes the CollectRandom dialog with exit status 0, and opening it moves
 * keyboard focus to the dialog's canvas.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CollectRandomWindowListener extends WindowAdapter {

	final CollectRandom collectRandom;
	
	CollectRandomWindowListener(CollectRandom dialog) {
		this.collectRandom = dialog;
	}
	
	public void windowClosing(WindowEvent e) {
		collectRandom.exitStatus = 0;
		collectRandom.dispose();
	}
	
	public void windowOpened(WindowEvent e) {
		collectRandom.canvas.requestFocus();
	}
}
