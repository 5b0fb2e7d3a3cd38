package com.sollavik.focus.director.settings;

/**
 * Action listener that refreshes the table of a ListenerCommunicationTab.
 * @see ListenerCommunicationTab#updateLocalPortStates()
 *
 */
class CommunicationTabRefreshListener implements java.awt.event.ActionListener{
	  final ListenerCommunicationTab tab;
	
	/**
	 * Constructor for a CommunicationTabRefreshListener object.
	 * @param pMainTab 
	 */
	CommunicationTabRefreshListener(ListenerCommunicationTab pMainTab){
		tab = pMainTab;
	}
	
	/**
	 * refreshes the table of the tab.
	 * @param arg event type
	 */
	@Override
	public void actionPerformed(java.awt.event.ActionEvent arg) {
			// Only asks the tab to refresh; the event contents are not used.
			tab.updateLocalPortStates();
	}
} // CommunicationTabRefreshListener
