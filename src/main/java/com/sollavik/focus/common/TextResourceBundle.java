/*
 * Adds a lookup that returns the bundle value's toString text, or null instead of an exception
 * when the key is missing.
 */
package com.sollavik.focus.common;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

abstract public class TextResourceBundle extends ListResourceBundle {
	public String getText( String key ) {
		String val = null;
		try {
			val = getObject( key ).toString();
		} catch ( MissingResourceException mre ) {
			// ignore
		}

		return val;
	} // getText

} // class TextResourceBundle
