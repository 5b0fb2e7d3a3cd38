/*
 * Typing a '.' moves keyboard focus to the RemoteListenerDialog's ip4 text field; key pressed and
 * released events do nothing.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class Ip4DotKeyListener implements KeyListener {

	final RemoteListenerDialog dialog;
	
	Ip4DotKeyListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void keyPressed(KeyEvent e) { }
	
	public void keyReleased(KeyEvent e) { }

	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == '.')
			dialog.ip4TextField.requestFocus();
	}
}
