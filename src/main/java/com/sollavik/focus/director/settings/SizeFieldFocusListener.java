package com.sollavik.focus.director.settings;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * Selects the whole value of a log size field when it gains focus, so that typing replaces it.
 */
class SizeFieldFocusListener implements FocusListener
{
	final DirectorLogTab tab;

	SizeFieldFocusListener(final DirectorLogTab tab)
	{
		this.tab = tab;
	}

	public void focusGained(FocusEvent e)
	{
		if (e.getComponent() instanceof JTextField)
		{
			((JTextField) e.getComponent()).selectAll();
		}
	}

	public void focusLost(FocusEvent e)
	{
		// The field checks its own range when it loses focus.
	}
}
