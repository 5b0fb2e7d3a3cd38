/*
 * Holds the color-mode keyword strings as constants, and at class load builds a private set of
 * every String constant's value by reading the class's own declared fields through reflection.
 */
package com.sollavik.focus.common.pii;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * IPP Color Mode definitions
 */
public class IPPColorMode {
	public static final String IPPCOLORMODE_AUTO = "auto";
	public static final String IPPCOLORMODE_BILEVEL = "bi-level";
	public static final String IPPCOLORMODE_COLOR = "color";
	public static final String IPPCOLORMODE_HIGHLIGHT = "highlight";
	public static final String IPPCOLORMODE_MONOCHROME = "monochrome";
	public static final String IPPCOLORMODE_PROCESS_BILEVEL = "process-bi-level";
	public static final String IPPCOLORMODE_PROCESS_MONOCHROME = "process-monochrome";

	// collects the values of all String constants declared above
	private static final Set<String> recognizedValues = new HashSet<>();
	static {
		// The declared fields include recognizedValues itself; the instanceof String check skips
		// it, so only the keyword constants' values enter the set.
		for (Field field: IPPColorMode.class.getDeclaredFields()) {
			Object value = null;
			try {
				value = field.get(null);
				if (value instanceof String) {
					recognizedValues.add((String)value);
				}
			}
			catch (IllegalArgumentException | IllegalAccessException ex) {
				// Ignore this field
			}
		}
	}
}
