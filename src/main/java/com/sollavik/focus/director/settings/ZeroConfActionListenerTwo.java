/*
 * Forwards every action event to the ZeroConfTab's updateEnabledState, ignoring the event's source
 * and contents.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ZeroConfActionListenerTwo implements ActionListener
{
	final ZeroConfTab tab;
	ZeroConfActionListenerTwo(final ZeroConfTab tab)
	{
		this.tab = tab;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		tab.updateEnabledState();
	}
}
