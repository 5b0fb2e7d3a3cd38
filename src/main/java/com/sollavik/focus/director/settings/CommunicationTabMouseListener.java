package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.config.ConfigManager;

/**
 * handles events that happen within the communication tab's service list
 *
 */
class CommunicationTabMouseListener extends java.awt.event.MouseAdapter{
	  final ListenerCommunicationTab tab;
	  /**
	   * constructor
	   * @param mainTab
	   */
	CommunicationTabMouseListener(ListenerCommunicationTab mainTab){
	    tab = mainTab;
	}

	/**
	 * when a double click occurs, it sends the selected value to editListener
	 * @param arg
	 */
	@Override
	public void mouseClicked(java.awt.event.MouseEvent arg) {
		// Double-click edits only when the config store allows writing; in read-only mode it does
		// nothing.
		if ((arg.getClickCount() == 2)
				&& (!ConfigManager.getStore().isReadOnly())) {
			tab.editListener(tab.getSelectedListenerIndex());
		}
	}

}  // CommunicationTabMouseListener
