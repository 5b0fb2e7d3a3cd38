package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The XMPP test button tests the connection to the XMPP server with the settings as entered.
 */
class XmppTestListener implements ActionListener
{
	final ListenerCommunicationTab tab;

	XmppTestListener(final ListenerCommunicationTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		tab.testXmppConnection();
	}
}
