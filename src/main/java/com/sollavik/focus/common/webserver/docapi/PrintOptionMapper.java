package com.sollavik.focus.common.webserver.docapi;

import com.sollavik.focus.common.pii.IPPMediaName;

public class PrintOptionMapper {
	/*
	 *  input: IPP sides keyword, example: "one-sided"
	 * output: DocAPI duplex value, example: "Simplex"
	 *
	 */
	public static String toDuplexMode(String docApiDuplexMode) {
		// A null keyword is treated like any unknown keyword and yields "Default", so callers
		// always get a non-empty value.
		if (docApiDuplexMode == null)
			return "Default";

    	// Matching ignores case, unlike the colour mapping which is case-sensitive.
    	if (docApiDuplexMode.equalsIgnoreCase("one-sided"))
    		return "Simplex";
		else if (docApiDuplexMode.equalsIgnoreCase("two-sided-long-edge"))
    	    return "DuplexLong";
		else if (docApiDuplexMode.equalsIgnoreCase("two-sided-short-edge"))
			return "DuplexShort";

    	return "Default";
	}

	/*
	 *  input: IPP colour mode keyword, example: "color"
	 * output: DocAPI colour value, example: "1"
	 *
	 */
	public static String toColourModeName(String docApiColourMode) {
	    	// An empty result means no poColor part is sent, leaving colour to the server.
	    	if(docApiColourMode == null) {
	    		return "";
	    	}
	    	else if(docApiColourMode.equals("auto")) {
	    	    return "";
	    	}
	    	else if(docApiColourMode.equals("bi-level")) {
	    	    return "0";
	    	}
	    	else if(docApiColourMode.equals("color")) {
	    	    return "1";
	    	}
	    	else if(docApiColourMode.equals("highlight")) {
	    	    return "1";
	    	}
	    	else if(docApiColourMode.equals("monochrome")) {
	    	    return "0";
	    	}
	    	else if(docApiColourMode.equals("process-bi-level")) {
	    	    return "0";
	    	}
	    	else if(docApiColourMode.equals("process-monochrome")) {
	    	    return "0";
	    	}
	    	else {	// Anything else defaults to full colour.
	    	    return "1";
	    	}
	    }

	/*
	 *  input: IPP orientation enumeration value, example: 3
	 * output: DocAPI orientation value, example: "portrait"
	 *
	 */
	public static String toOrientationName(int orient) {
			// Values follow the IPP orientation-requested enumeration; anything outside 3 to 6
			// yields "auto", which callers drop.
			if (orient == 3)
					return "portrait";
			else if (orient == 4)
				return "landscape";
			else if (orient == 6)
				return "reverse-portrait";
			else if (orient == 5)
				return "reverse-landscape";
			else
				return "auto";
		}

		/**
		 * Callers send the number only when it is greater than zero.
		 */
		public static int toPaperSizeNum(String paperSize) {
			return IPPMediaName.getPaperSizeNumFromName(paperSize);
		}
}
