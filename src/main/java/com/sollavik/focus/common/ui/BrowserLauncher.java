package com.sollavik.focus.common.ui;

import com.sollavik.focus.common.AppEnvironment;

import java.io.IOException;

/**
 * Opens a URL in the system's web browser through the platform's own launch command, for when
 * java.awt.Desktop cannot.
 */
public class BrowserLauncher {

	private BrowserLauncher() {
	}

	public static void launch(String url) throws IOException {
		String[] command;

		if (AppEnvironment.isWindows()) {
			// Each argument is a separate array element, so no shell splits or reads a URL
			// containing spaces or "&".
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		} else if (AppEnvironment.getOsName().startsWith("Mac")) {
			command = new String[] { "open", url };
		} else {
			command = new String[] { "xdg-open", url };
		}

		// Returns once the command has started; what the browser does is not checked.
		Runtime.getRuntime().exec(command);
	}

	public static void openURL(String url) throws IOException {
		launch(url);
	}
}
