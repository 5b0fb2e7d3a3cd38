/*
 * Forwards each action event from its source to QoSTab.updateURLFields and does nothing else.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QoSTabURLFieldsListener implements ActionListener {

	final QoSTab tab;
	
	QoSTabURLFieldsListener(QoSTab tab) {
		this.tab = tab;
	}
	
	public void actionPerformed(ActionEvent evt) {
		tab.updateURLFields();
	}
}
