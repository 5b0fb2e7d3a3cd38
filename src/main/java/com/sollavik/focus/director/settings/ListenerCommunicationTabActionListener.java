package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Refreshes the listener controls of the tab when the listener is enabled.
class ListenerCommunicationTabActionListener implements ActionListener {
	final ListenerCommunicationTab tab;

	ListenerCommunicationTabActionListener(ListenerCommunicationTab listenerTab) {

		tab = listenerTab;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		// Controls are refreshed only when the listener is enabled. Turning it off leaves them as
		// they are.
		if (tab.isLocalCommSelected())
		{
			tab.updateLocalPortStates();
		}
	}
}
