package com.sollavik.focus.common.destination;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.util.LocalizedStrings;

/**
 * AUTO carries the label "None", so its toString and XML form is "None". fromLabelIgnoreCase maps
 * that label back to AUTO.
 */
public enum Destination$PRIVACY_LEVEL {
	AUTO("None", 0), 
	OPTIONAL("Optional", 1),
	GENERAL_DELIVERY("General Delivery", 2), 
	MEMBER("Members Only", 3), 
	OPERATOR("Operators Only", 4);
	
	private String label;
	private int level;
	
	Destination$PRIVACY_LEVEL(String name, int level) {
		this.label = name;
		this.level = level;
	}
	
	@Override
	public String toString() {
		return this.label;
	}
	
	public String getLocalizedName() {
		return LocalizedStrings.getString("PrivacyPolicy_" + this.label, "Common", AppEnvironment.getLocale());
	}
	
	public static boolean isValidLabel(String s) {
		Destination$PRIVACY_LEVEL[] policies = Destination$PRIVACY_LEVEL.values();
		for (int i = 0; i < policies.length; i++) {
			// Exact, case-sensitive check, stricter than fromLabelIgnoreCase. For example,
			// "optional" fails here but parses there.
			if (policies[i].label.equals(s)) {
				return true;
			}
		}
		
		return false;
	}
	
	public static Destination$PRIVACY_LEVEL fromLabelIgnoreCase(String text) {
		Destination$PRIVACY_LEVEL[] policies = Destination$PRIVACY_LEVEL.values();
		for (int i = 0; i < policies.length; i++) {
			if (policies[i].label.equalsIgnoreCase(text)) {
				return policies[i];
			}
		}
		
		// An unknown label gives AUTO rather than the OPTIONAL default used for new destinations.
		return Destination$PRIVACY_LEVEL.AUTO;
	}
	
	public static Destination$PRIVACY_LEVEL fromLocalizedName(String text) {
		Destination$PRIVACY_LEVEL[] policies = Destination$PRIVACY_LEVEL.values();
		for (int i = 0; i < policies.length; i++) {
			if (LocalizedStrings.getString("PrivacyPolicy_" + policies[i].label, "Common", AppEnvironment.getLocale()).equalsIgnoreCase(text)) {
				return policies[i];
			}
		}
		
		return Destination$PRIVACY_LEVEL.AUTO;
	}
}
