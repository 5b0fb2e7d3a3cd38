package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * Cleans and trims the content of a JTextField when it loses focus.
 */
class TextFieldFocusListener implements FocusListener
{
	final MembershipInfoDialog dialog;

	TextFieldFocusListener(MembershipInfoDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// do nothing
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Only text field components are cleaned; other components that lose focus are ignored.
		if(e.getComponent() instanceof JTextField)
		{
			UIUtilities.cleanAndTrimTextField((JTextField) e.getComponent());
		}
	}
}
