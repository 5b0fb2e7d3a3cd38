package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements a specialized action listener, on the second additional port check box, that asks the
 * listener communications tab to refresh that port's controls.
 * 
 */
class ListenerCommunicationRefreshListener implements ActionListener {

	final ListenerCommunicationTab tab;

	ListenerCommunicationRefreshListener(ListenerCommunicationTab tab) {
		this.tab = tab;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only forwards the click; the tab decides what a refresh re-reads.
		tab.updateAdditional2PortState();
	}

}
