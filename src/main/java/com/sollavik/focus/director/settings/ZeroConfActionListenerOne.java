/*
 * Calls the ZeroConfTab's updateEnabledState on every action event it is registered for.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ZeroConfActionListenerOne implements ActionListener
{
	final ZeroConfTab tab;
	ZeroConfActionListenerOne(final ZeroConfTab tab)
	{
		this.tab = tab;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		tab.updateEnabledState();
	}
}
