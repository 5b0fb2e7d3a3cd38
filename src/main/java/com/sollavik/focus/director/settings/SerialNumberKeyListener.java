package com.sollavik.focus.director.settings;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Turns the letters typed into the serial number field of the Security tab into capitals, the
 * form in which serial numbers are stored and checked.
 */
class SerialNumberKeyListener extends KeyAdapter
{
	final SecurityTab tab;

	SerialNumberKeyListener(final SecurityTab tab)
	{
		this.tab = tab;
	}

	public void keyTyped(KeyEvent e)
	{
		e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
	}
}
