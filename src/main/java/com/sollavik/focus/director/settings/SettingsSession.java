package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.IOException;

/**
 * A class to save and handle changes to the Director Settings.
 * 
 */
public class SettingsSession {
	public DirectorSettings originalSettings = null;
	public DirectorSettings editedSettings = null;
	/**
	 * Set only when the tabs' pending edits differ from the loaded settings; save and revert do
	 * nothing when it is false.
	 */
	public Boolean changed = false;
	
	public SettingsSession() {
		originalSettings = new DirectorSettings();
		editedSettings = new DirectorSettings();
		// Any failure while loading or collecting leaves changed as false, so the session then
		// does nothing; the failure is logged.
		try {
			originalSettings.load();
			editedSettings.load();
			
			// Collect the pending edits of all tabs
			
			ImportSettingsTab.getInstance().collectSettings(editedSettings);
			AdvancedSettingsTab.getInstance().collect(editedSettings);
			PrinterListTab.getInstance().saveSettings(editedSettings);
			UILanguageTab.getInstance().collectSettings(editedSettings);
			
			changed = hasChanges();
		} catch (Throwable t){
			Logger.log(Level.INFO, "Could not collect the pending settings; they are not saved or reverted: " + t, t);
		}		
	}

	private boolean hasChanges() {
		return !editedSettings.equals(originalSettings);
	}
	
	public void savePending() {
		if (changed) {
			try {
				editedSettings.savePendingEdits();
			} catch (Throwable t) { }
		}
	}

	public void revertPending() {
		if (changed) {
			try {
				editedSettings.revertPendingEdits(originalSettings);
			} catch (Throwable t) { }
		}
	}

	public void saveSettings() throws IOException {
		// check if personality changed
		if (!editedSettings.personality.equalsIgnoreCase(originalSettings.personality)) {
			editedSettings.setDefaultsForPersonality();
			PrinterListTab.getInstance().clearCachedPrinters();
		}
		editedSettings.save(originalSettings);
	}
}
