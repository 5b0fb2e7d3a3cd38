/*
 * Form part that supplies file data as a stream; the constructor takes a ready stream, which
 * openStream hands out and close releases.
 */
package com.sollavik.focus.common.webserver.docapi;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FilePart extends FormPart {
	private String filePath = null;
	private byte[] bytes = null;
	private File file = null;
	private InputStream stream = null;

	public FilePart(String name, InputStream s) {
		type = "FILE";
		this.name = name;
		stream    = s;
	}

	@Override
	public InputStream openStream() {
		// When no stream is held, openStream falls back to a file, a byte array or a path, in that
		// order; a missing file yields null.
		if (stream == null) {
			if (file != null) {
				try {
					stream = new BufferedInputStream(new FileInputStream(file), 32768);
				}
				catch (FileNotFoundException e) {
				}
			}
			else if (bytes != null) {
				stream = new ByteArrayInputStream(bytes);
			}
			else if (filePath != null) {
				try {
					stream = new BufferedInputStream(new FileInputStream(new File(filePath)), 32768);
				}
				catch (FileNotFoundException e) {
				}
			}
		}

		return stream;
	}

	@Override
	public void close() {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (Throwable e) {
			}

			// Dropping the reference after closing makes a second close do nothing, and later
			// openStream calls rebuild from the fallbacks or return null.
			stream = null;
		}
	}

    @Override
	public void finalize() {
    	// Closes any stream the caller never released.
    	close();
    }
}
