package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.util.LocalizedStrings;

/**
 * Labels must be matched exactly, with case, by fromLabel. Localized names are matched ignoring
 * case, in the current locale.
 */
public enum Destination$HTTP_AUTHENTICATION_TYPE {
	NONE("None", 0),
	BASIC("Basic", 1),
	DIGEST("Digest", 2);
	
	private String label;
	private int level;
	
	Destination$HTTP_AUTHENTICATION_TYPE(String label, int level) {
		this.label = label;
		this.level = level;
	}
	
	@Override
	public String toString() {
		return label;
	}

	public String getLocalizedName() {
		return LocalizedStrings.getString("HTTPAuthenticationType_" + this.label, "Common", AppEnvironment.getLocale());
	}
	
	public static Destination$HTTP_AUTHENTICATION_TYPE fromLabel(String label) {
		Destination$HTTP_AUTHENTICATION_TYPE[] authenticationTypes = Destination$HTTP_AUTHENTICATION_TYPE.values();
		for (int i = 0; i < authenticationTypes.length; i++) {
			// This comparison is case-sensitive, and any other text, or null, yields NONE.
			if (authenticationTypes[i].label.equals(label)) {
				return authenticationTypes[i];
			}
		}
		
		return Destination$HTTP_AUTHENTICATION_TYPE.NONE;
	}
	
	public static Destination$HTTP_AUTHENTICATION_TYPE fromLocalizedName(String localizedName) {
		Destination$HTTP_AUTHENTICATION_TYPE[] authenticationTypes = Destination$HTTP_AUTHENTICATION_TYPE.values();
		for (int i = 0; i < authenticationTypes.length; i++) {
			if (LocalizedStrings.getString("HTTPAuthenticationType_" + authenticationTypes[i].label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(localizedName)) {
				return authenticationTypes[i];
			}
		}
		
		return Destination$HTTP_AUTHENTICATION_TYPE.NONE;
	}
}
