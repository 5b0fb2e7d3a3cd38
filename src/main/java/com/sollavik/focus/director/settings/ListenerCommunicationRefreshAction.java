package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action fired by the default IPP port check box; it refreshes the default port controls of the
 * given tab.
 */
class ListenerCommunicationRefreshAction implements ActionListener
{
	final ListenerCommunicationTab tab;

	/**
	 * Creates a new instance of refresh action for the given tab.
	 * 
	 * @param tab
	 *            - <code>ListenerCommunicationTab</code> to refresh.
	 */
	ListenerCommunicationRefreshAction(ListenerCommunicationTab tab)
	{
		this.tab = tab;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		tab.updateDefaultPortState();
	}
}
