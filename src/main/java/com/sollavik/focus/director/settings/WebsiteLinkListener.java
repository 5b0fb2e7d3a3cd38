/*
 * Opens the printer registration web page in a browser, adding the current locale as a query
 * parameter.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class WebsiteLinkListener implements ActionListener
{
	final PrinterListTab printerListTab;

	WebsiteLinkListener(PrinterListTab a)
	{
		printerListTab = a;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Built-in address used when the configured one cannot be read.
		String s = "http://www.printservice.example";

		try
		{
			// Any Throwable from the config store leaves the built-in address in place.
			s = ConfigManager.getStore().getString(ConfigSettings.registerPrinterURL);

		} catch (Throwable t1) {
			// go ahead and use defaults
		}

		// The locale's string form is appended, e.g. en_US gives ?userLang=en_US at the end of the
		// address.
		s = s + "?userLang=" + AppEnvironment.getLocale().toString();
		UIUtilities.openUrl(s);
	}
}
