/*
 * Handles action events by asking the SSL tab to update its enabled state.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SslTabActionListener implements ActionListener {

	final DirectorSSLTab				m_tab;

	SslTabActionListener (DirectorSSLTab tab) {
		m_tab = tab;
	}

	public void actionPerformed(ActionEvent e) {
		m_tab.updateEnabledState();
	}

}
