package com.sollavik.focus.director.settings;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Turns the letters typed into an entry field of the membership dialog into capitals; the entry
 * it is added to is the serial number, which is stored and checked in capitals.
 */
class EntryKeyListener extends KeyAdapter
{
	final MembershipInfoDialog dialog;

	EntryKeyListener(final MembershipInfoDialog dialog)
	{
		this.dialog = dialog;
	}

	public void keyTyped(KeyEvent e)
	{
		// Changing the key char in keyTyped changes the character that gets inserted. Digits and
		// symbols pass through toUpperCase unchanged.
		e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
	}
}
