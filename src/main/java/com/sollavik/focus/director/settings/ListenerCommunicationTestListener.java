package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements a specialized action listener that asks the listener
 * communications tab to update its API controls.
 * 
 */
class ListenerCommunicationTestListener implements ActionListener {

	final ListenerCommunicationTab tab;

	ListenerCommunicationTestListener(ListenerCommunicationTab tab) {
		this.tab = tab;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Updates the tab's API controls on the event thread that delivered the click.
		tab.updateApiControls();
	}

}
