package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements the listener that resets the customization data
 * 
 */
class ImportSettingsRunListener implements ActionListener {

	/**
	 * Run button handler; it forwards to the tab's reset, not to an import, despite the class
	 * name.
	 */
	final ImportSettingsTab tab;

	/** Class constructor */
	ImportSettingsRunListener(ImportSettingsTab tab) {
		this.tab = tab;
	}

	/** Implements the ActionListener listener method */
	@Override
	public void actionPerformed(ActionEvent ae) {
		tab.resetCustomizationData();
	} // actionPerformed
}
