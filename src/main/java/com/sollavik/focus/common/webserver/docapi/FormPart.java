package com.sollavik.focus.common.webserver.docapi;

import java.io.InputStream;

/**
 * A multipart form part; type is "ATTRIBUTE" for text fields or "FILE" for document data.
 */
public abstract class FormPart {
	protected String type = "ATTRIBUTE"; // Or "FILE".
	protected String name = "no-name";

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/* Returns the stream holding this part's data. */
	public abstract InputStream openStream();

	/* Releases any stream held by this part. */
	public abstract void close();
}
