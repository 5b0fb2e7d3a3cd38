package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.util.LocalizedStrings;

/**
 * The labels are what config and XML carry. fromLabel and fromLocalizedName match them ignoring
 * case, and the integers are not used by the lookups.
 */
public enum Destination$DUPLEXING_TYPE {
	NOT_MANAGED("Not Managed", 0),
	SINGLE_SIDED_ONLY("Single Sided Only", 1), 
	DOUBLE_SIDED_ONLY("Double Sided Only", 2),
	DEFAULT_TO_SINGLE_SIDED("Default to Single Sided", 3), 
	DEFAULT_TO_DOUBLE_SIDED("Default to Double Sided", 4);
	
	private String label;
	private int type;
	
	Destination$DUPLEXING_TYPE(String name, int type) {
		this.label = name;
		this.type = type;
	}		
	
	@Override
	public String toString() {
		return this.label;
	}
	
	public String getLocalizedName() {
		return LocalizedStrings.getString("DuplexingType_" + this.label, "Common", AppEnvironment.getLocale());
	}
	
	/**
	 * An unknown or null label gives NOT_MANAGED.
	 */
	public static Destination$DUPLEXING_TYPE fromLabel(String label) {
		Destination$DUPLEXING_TYPE[] types = Destination$DUPLEXING_TYPE.values();
		for (int i = 0; i < types.length; i++) {
			if (types[i].label.equalsIgnoreCase(label)) {
				return types[i];
			}
		}
		
		return Destination$DUPLEXING_TYPE.NOT_MANAGED;
	}
	
	public static Destination$DUPLEXING_TYPE fromLocalizedName(String localizedName) {
		Destination$DUPLEXING_TYPE[] types = Destination$DUPLEXING_TYPE.values();
		for (int i = 0; i < types.length; i++) {
			if (LocalizedStrings.getString("DuplexingType_" + types[i].label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(localizedName)) {
				return types[i];
			}
		}
		
		return Destination$DUPLEXING_TYPE.NOT_MANAGED;
	}
}
