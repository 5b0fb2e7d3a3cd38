/*
 * Forwards each action event to QoSTab.updateEnabledState, so the tab refreshes its enabled state
 * whenever the source changes.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QoSTabEnabledStateListener implements ActionListener {

	final QoSTab tab;
	
	QoSTabEnabledStateListener(QoSTab tab) {
		this.tab = tab;
	}
	
	public void actionPerformed(ActionEvent evt) {
		tab.updateEnabledState();
	}
}
