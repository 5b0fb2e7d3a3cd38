/*
 * Forwards list selection changes to the held tab, which refreshes its selection-dependent state
 * once each change settles.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listener that handles selection changes for the ListenerCommunicationTab.
 * 
 */
class ListenerCommunicationTabSelectionListener implements ListSelectionListener {
	final ListenerCommunicationTab tab;

	ListenerCommunicationTabSelectionListener(ListenerCommunicationTab listenerTab) {

		tab = listenerTab;
	}

	@Override
	public void valueChanged(ListSelectionEvent listselectionevent) {
		// Events fired while a selection is still being dragged or extended are skipped; the
		// final, settled event triggers the one refresh.
		if (!listselectionevent.getValueIsAdjusting()) {
			tab.updateSelectionState();
		}
	}
}
