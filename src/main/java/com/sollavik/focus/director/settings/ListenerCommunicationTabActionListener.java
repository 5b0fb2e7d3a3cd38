package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Refreshes the listener controls of the tab when the listener is switched on or off.
class ListenerCommunicationTabActionListener implements ActionListener {
	final ListenerCommunicationTab tab;

	ListenerCommunicationTabActionListener(ListenerCommunicationTab listenerTab) {

		tab = listenerTab;
	}

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		// Controls are refreshed both ways, so turning the listener off disables them.
		tab.updateLocalPortStates();
	}
}
