package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * XMPP listener check box handler that refreshes the XMPP controls of the tab it was built with.
 */
class ListenerCommunicationRefreshListener2 implements ActionListener 
{

	final ListenerCommunicationTab tab;

	ListenerCommunicationRefreshListener2(ListenerCommunicationTab _tab) {
		this.tab = _tab;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.tab.updateXmppControls();
	}
}
