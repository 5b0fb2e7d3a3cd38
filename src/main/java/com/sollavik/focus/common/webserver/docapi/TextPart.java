/*
 * Named text field for a multipart form; a null name keeps "no-name", and a null value becomes an
 * empty string.
 */
package com.sollavik.focus.common.webserver.docapi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class TextPart extends FormPart {
	private String value = "";


	public TextPart(String name, String value) {
		type = "ATTRIBUTE";

		if (name != null)
			this.name = name;

		if (value != null)
			this.value = value;
	}

	@Override
	public InputStream openStream() {
		if (value == null) {
			return null;
		}
		InputStream is = null;

		// The value is sent as UTF-8 bytes, with the platform charset as the fallback if UTF-8 is
		// refused.
		try {
			is = new ByteArrayInputStream(value.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			is = new ByteArrayInputStream(value.getBytes());
		}

		return is;
	}

	/**
	 * There is nothing to release, because each openStream call builds a new in-memory stream.
	 */
	@Override
	public void close() {
	}
}
