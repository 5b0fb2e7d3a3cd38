/*
 * Pairs a text with an optional prefix; toString joins them with one space, or returns the text
 * alone when the prefix is null or empty.
 */
package com.sollavik.focus.common;

public class PrefixedText {
	private String prefix = null;
	private String text = null;

	public PrefixedText(String text, String prefix) {
		this.text = text;
		this.prefix = prefix;
	}

	public PrefixedText(String text) {
		this.text = text;
		this.prefix = null;
	}

	@Override
	public String toString() {
		if ((prefix == null) || (prefix.length() == 0)) {
			return text;
		} else {
			return prefix + " " + text;
		}
	}
}
