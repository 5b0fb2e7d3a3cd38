/*
 * Keeps the remote listener settings in a synchronized list, which add caps at 10 entries, and
 * moves them to and from the configuration store. reload reads the stored count and loads each
 * entry by index. save writes entries back at their list positions, clears the unused slots up to
 * index 9 and records the new count.
 */
package com.sollavik.focus.common;

import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.exceptions.ConfigKeyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsList {
	private List<RemoteListenerSettings> items = null;
	
	public SettingsList() {
		items = Collections.synchronizedList(new ArrayList<RemoteListenerSettings>());
	}
	
	public SettingsList(List<RemoteListenerSettings> list) {
		items = Collections.synchronizedList(new ArrayList<RemoteListenerSettings>(list));
	}
	
	public List<RemoteListenerSettings> getItems() {
		return items;
	}
	
	public void clear() {
		items.clear();
	}
	
	public void reload() {
		clear();
		int numItems = 0;
		try {
			numItems = ConfigManager.getStore().getInt(ConfigSettings.numOfRemoteListeners);
		} catch (ConfigKeyException ex) {
			numItems = 1;
		}

		// always load at least one item, in case num items setting is missing
		if (numItems == 0) {
			numItems = 1;
		}
		for (int i = 0; i < numItems; i++) {
			RemoteListenerSettings rls = new RemoteListenerSettings();
			// A ConfigKeyException at index i ends loading, so with a stored count of 3 and no
			// entry at index 1 the list holds only entry 0.
			try {
				rls.loadSettings(i);
			} catch (ConfigKeyException e) {
				break;
			}
			items.add(rls);
		}
	}

	public void save(boolean saveToConfigFile) {
		for (int i = 0; i < items.size(); i++) {
			RemoteListenerSettings rls = items.get(i);
			rls.saveSettings(i, false);
		}

		try {
			// With 3 items this clears slots 3 through 9; an exception ends the clearing at the
			// slot that raised it.
			for (int i = items.size(); i < 10; i++) {
				RemoteListenerSettings.clearSettings(i, false);
			}
		} catch (ConfigKeyException e) {
		}

		ConfigManager.getStore().setIntOption(ConfigSettings.numOfRemoteListeners,
				     				  	   items.size());
		if (saveToConfigFile) {
			ConfigManager.getStore().save();
		}
	}

	public int size() {
		return items.size();
	}
	
	public RemoteListenerSettings get(int index) {
		// An index past the end gives null, but a negative index still reaches items.get.
		if ((items != null) && (index < items.size())) {
			return(items.get(index));
		}
		return null;
	}
	
	public void set(int index, RemoteListenerSettings settings) {
		items.set(index, settings);
	}
	
	public void add(RemoteListenerSettings settings) {
		if (items.size() < 10) {
			items.add(settings);
		}
	}
	
	public boolean isSameAs(SettingsList settingsList) {
		if (settingsList == null) {
			return false;
		}
		
		if (size() != settingsList.size()) {
			return false;
		}
		
		// Matching ignores order and counts: [A, A] and [A, B] compare as the same, since each
		// item of this list finds an equal one in the other.
		for (RemoteListenerSettings listenerSettings1 : getItems()) {
			boolean found = false;
			for (RemoteListenerSettings listenerSettings2 : settingsList.getItems()) {
				if (listenerSettings1.equals(listenerSettings2)) {
					found = true;
					break;
				}
			}
			
			if (found == false) {
				return false;
			}
		}
		
		return true;
	}
}
