package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements the listener that imports the customization data
 * 
 */
class ImportSettingsBrowseListener implements ActionListener {

	/**
	 * Browse button handler; it only forwards the click to the tab, which owns the import logic.
	 */
	final ImportSettingsTab tab;

	/** Class constructor */
	ImportSettingsBrowseListener(ImportSettingsTab tab) {
		this.tab = tab;
	}

	/** Implements the ActionListener listener method */
	@Override
	public void actionPerformed(ActionEvent ae) {
		tab.importCustomizationData();
	} // actionPerformed
}
