/*
 * Moves keyboard focus to the RemoteListenerDialog's ip2 text field whenever a '.' is typed;
 * pressed and released events are ignored.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class Ip2DotKeyListener implements KeyListener {

	final RemoteListenerDialog dialog;
	
	Ip2DotKeyListener(RemoteListenerDialog dialog) {
		this.dialog = dialog;
	}
	
	public void keyPressed(KeyEvent e) { }
	
	public void keyReleased(KeyEvent e) { }

	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == '.')
			dialog.ip2TextField.requestFocus();
	}
}
