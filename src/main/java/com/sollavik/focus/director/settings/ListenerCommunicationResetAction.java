package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action fired to reset the given tab.
 */
class ListenerCommunicationResetAction implements ActionListener
{
	final ListenerCommunicationTab tab;

	/**
	 * Creates a new instance of the reset action for the specified tab.
	 * 
	 * @param tab
	 *            - <code>ListenerCommunicationTab</code> to reset.
	 */
	ListenerCommunicationResetAction(ListenerCommunicationTab tab)
	{
		this.tab = tab;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		tab.updateAdditional1PortState();
	}
}
