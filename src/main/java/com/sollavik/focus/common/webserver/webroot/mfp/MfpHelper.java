package com.sollavik.focus.common.webserver.webroot.mfp;

import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;
import com.sollavik.focus.common.util.DelimitedTokenizer;
import com.sollavik.focus.common.webserver.Rfc822Header;

import java.util.Iterator;
import java.util.Map;

/**
 * provides specialized processing of parameters from the UI that are passed via the MFP-specific CGIEnvironment.
 *
 */
public class MfpHelper {

	/**
	 * Heights between 227 and 443 match neither threshold, so maxJobsPerPage keeps whatever it
	 * already held, normally the half-panel default of "4".
	 */
	private static final int HALFPANEL_SCREEN_HEIGHT = 226;
	private static final int FULLPANEL_SCREEN_HEIGHT = 444;

	/**
	 * Kept as strings because the value is stored directly as a session attribute and read back as
	 * text by the page templates.
	 */
	private static final String HALFPANEL_JOBS_PER_PAGE = "4";
	private static final String FULLPANEL_JOBS_PER_PAGE = "10";

	/** The maximum number of jobs to display per page. */
	protected String maxJobsPerPage = HALFPANEL_JOBS_PER_PAGE;


	/**
	 * MfpHelper constructor
	 */
	public MfpHelper(Map<String,String> cgiEnv) {
		// Only the two keys below are acted on; every other CGI variable is ignored, and the order
		// of iteration does not matter since each key is handled once.
		Iterator<String> i = cgiEnv.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			String value = cgiEnv.get(key);
			if (key.equals("DEVICE_UI_RESOLUTION")) {
				parseDeviceUIResolution(value);
			}
			else if (key.equals("HTTP_USER_AGENT")) {
				parseHttpUserAgent(value);
			}
		}

	}


	/**
	 * retrieve the various resolution items, and interpret the ones needed
	 */
	protected void parseDeviceUIResolution(String value) {
		if (value == null) {
			Logger.log(Level.INFO, "Unable to parse device-ui-resolution; data is null?!");
			return;
		}
		// The resolution is expected as WIDTHxHEIGHT, for example "800X480", which yields a height
		// of 480 and therefore 10 jobs per page.
		DelimitedTokenizer tok = new DelimitedTokenizer("X", value);

		// skip past the width, which we don't care about
		if (tok.nextToken() == null) {
			Logger.log(Level.INFO, "Unable to parse device-ui width; data is null?!");
			return;
		}

		String resYString = tok.nextToken();
		if (resYString == null) {
			Logger.log(Level.INFO, "Unable to parse device-ui height; data is null?!");
		}
		else {
			try {
				// parse out the y setting; the width is ignored
				int resY = Integer.parseInt(resYString);
				// Zero or negative heights are logged and leave the default page size untouched.
				if (resY <= 0) {
					Logger.log(Level.INFO, "Unexpected device-ui height: " + resY);
				}
				else {
					if (resY > 0 && resY <= HALFPANEL_SCREEN_HEIGHT) {
						maxJobsPerPage = HALFPANEL_JOBS_PER_PAGE;
					}
					else if (resY >= FULLPANEL_SCREEN_HEIGHT) {
						maxJobsPerPage = FULLPANEL_JOBS_PER_PAGE;
					}
					Logger.log(Level.INFO, "Parsed device-ui height: " + resY + "; using maxJobsPerPage value: " + maxJobsPerPage);
				}
			}
			catch (java.lang.NumberFormatException e) {
				Logger.log(Level.INFO, "Encountered unparsable device-ui height: " + resYString);
			}
		}
	}


	/**
	 * not implemented yet..
	 */
	protected void parseHttpUserAgent(String value) {

	}

	/**
	 * Returns "4" unless a device-ui-resolution height of 444 or more was parsed.
	 */
	public String getMaxJobsPerPage() {
		return maxJobsPerPage;
	}

	/**
	 * Query the supplied header for MFP specific parameters and add them to the cgi environment.
	 *
	 * @param header The request header.
	 * @param cgiEnvironment The CGI environment
	 */
	public static void populateCGIEnvironment(Rfc822Header header, Map<String, String> cgiEnvironment) {
		if (header.getHeader("user-agent") != null) {
			cgiEnvironment.put("HTTP_USER_AGENT", header.getHeader("user-agent"));
		}

		if (header.getHeader("device-ui-color-type") != null) {
			cgiEnvironment.put("DEVICE_UI_COLOR_TYPE", header.getHeader("device-ui-color-type"));
		}

		if (header.getHeader("device-ui-dpi") != null) {
			cgiEnvironment.put("DEVICE_UI_DPI", header.getHeader("device-ui-DPI"));
		}

		if (header.getHeader("device-ui-color-depth") != null) {
			cgiEnvironment.put("DEVICE_UI_COLOR_DEPTH", header.getHeader("device-ui-color-depth"));
		}

		if (header.getHeader("device-ui-resolution") != null) {
			cgiEnvironment.put("DEVICE_UI_RESOLUTION", header.getHeader("device-ui-resolution"));
		}

		if (header.getHeader("device-ui-touchable-offset") != null) {
			cgiEnvironment.put("DEVICE_UI_TOUCHABLE_OFFSET", header.getHeader("device-ui-touchable-offset"));
		}

		if (header.getHeader("device-ui-touchable-region") != null) {
			cgiEnvironment.put("DEVICE_UI_TOUCHABLE_REGION", header.getHeader("device-ui-touchable-region"));
		}

	}

}
