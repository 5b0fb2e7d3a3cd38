package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.util.LocalizedStrings;

/**
 * Each level integer is the value stored in configuration and written to the anonymityLevel
 * element. Keep the integers unique, because lookups return the first match.
 */
public enum Destination$ANONYMITY_LEVEL {
	NONE("None", 0), 
	OPTIONAL("Optional", 1),
	ANONYMOUS("Anonymous", 2), 
	MINIMAL("Minimal", 3), 
	ANONYMOUS_MINIMAL("Anonymous+Minimal", 4);
	
	private String label;
	private int level;
	
	Destination$ANONYMITY_LEVEL(String label, int level) {
		this.label = label;
		this.level = level;
	}
	
	@Override
	public String toString() {
		return this.label;
	}
	
	public String getLocalizedName() {
		return LocalizedStrings.getString("AnonymityLevel_" + this.label, "Common", AppEnvironment.getLocale());
	}
	
	public int getLevel() {
		return this.level;
	}
	
	public static boolean isValidLevel(int levelValue) {
		Destination$ANONYMITY_LEVEL[] levels = values();
		
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].level == levelValue) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Any integer not in the table, such as a missing config value, maps to NONE rather than
	 * throwing.
	 */
	public static Destination$ANONYMITY_LEVEL fromLevel(int levelValue) {
		Destination$ANONYMITY_LEVEL[] levels = values();
		
		for (int i = 0; i < levels.length; i++) {
			if (levels[i].level == levelValue) {
				return levels[i];
			}
		}
		
		return Destination$ANONYMITY_LEVEL.NONE;
	}
	
	public static Destination$ANONYMITY_LEVEL fromLocalizedName(String localizedName) {
		Destination$ANONYMITY_LEVEL[] levels = values();
		
		for (int i = 0; i < levels.length; i++) {
			// Matches in the current locale only, ignoring case. An unmatched name falls back to
			// NONE.
			if (LocalizedStrings.getString("AnonymityLevel_" + levels[i].label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(localizedName)) {
				return levels[i];
			}
		}
		
		return Destination$ANONYMITY_LEVEL.NONE;
	}
}
