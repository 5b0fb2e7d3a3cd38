package com.sollavik.focus.common.webserver;

import com.sollavik.focus.common.util.HashArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A header map keyed by lower-cased names, so lookups through these overrides ignore case. One
 * name can hold several values.
 */
public class Rfc822Header extends HashArray {

	private static final long serialVersionUID = 1L;

	public Rfc822Header(InputStream in) throws IOException {
		
		parseHeaders(in);
		
	}
	
	
	/**
		Parses an rfc822 style set of headers into a hash.  Each
		left of the field name will be converted to lower case 
		for case insensitive header processing.
	*/
	public void parseHeaders(InputStream in) throws IOException
	{
		StringBuilder buf = new StringBuilder(128);
		String line = null;
		String name = null;
	
		while ((line = HttpUtil.readLine(in)) != null) {
			// An empty line ends the header block and leaves the stream at the body.
			if (line.length() <= 0)
				break;
	
			// chew through leading whitespace
			int start = 0;
			int end = line.length();
			while ((start < end) && (Character.isWhitespace(line.charAt(start))))
		    	start += 1;
			
			// if we see whitespace, then this is a continuation
			// of a previous header.  That is, the line starts with 
			// spaces
			if (start > 0) {
				buf.append(" ");
				buf.append(line.substring(start)); // only append the meaningful information.
			}
			else {
				// A new header begins here, so the previous one, with any folded lines, is stored
				// first.
				if (name != null)
					addValue(name, buf.toString());
				
				int n = line.indexOf(":");
					// A line without a colon is dropped, along with any continuation lines that
					// follow it.
					if (n == -1) {
					name = null;
					continue;
				}
			
				name = line.substring(0, n);
				buf.setLength(0);
				buf.append(line.substring(n + 1).trim());  
			}
		}
	
		// The last header has no following line to trigger its storage.
		if (name != null)
			addValue(name, buf.toString());
	}
	
	@Override
	public List<String> addValue(String name, String value) { 
		return super.addValue(name.toLowerCase(), value);
	}
	
	@Override
	public String getFirst(String name) {
		return super.getFirst(name.toLowerCase());
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getValues(String name) {
		return super.get(name.toLowerCase());
	}
	
	
}
