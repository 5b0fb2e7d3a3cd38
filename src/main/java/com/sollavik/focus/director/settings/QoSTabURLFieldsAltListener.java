/*
 * Forwards each action event to QoSTab.updateURLFields, doing the same work as
 * QoSTabURLFieldsListener.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QoSTabURLFieldsAltListener implements ActionListener {

	final QoSTab tab;
	
	QoSTabURLFieldsAltListener(QoSTab tab) {
		this.tab = tab;
	}
	
	public void actionPerformed(ActionEvent evt) {
		tab.updateURLFields();
	}
}
