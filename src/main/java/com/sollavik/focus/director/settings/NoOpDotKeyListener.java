/*
 * Receives key events for a RemoteListenerDialog field but does nothing for any of them, including
 * a typed '.'.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class NoOpDotKeyListener implements KeyListener {

	final RemoteListenerDialog dialog;
	
	NoOpDotKeyListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void keyPressed(KeyEvent e) { }
	
	public void keyReleased(KeyEvent e) { }

	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == '.')
			;  // do nothing
	}
}
