package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
	 * This class implements the action listener that opens the help page on the vendor's web site.
	 */
	class OpenHelpPageListener implements ActionListener
	{
		final SecurityTab tab;
		OpenHelpPageListener(SecurityTab tab)
		{
			this.tab = tab;
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			String helpUrl = "http://www.vendor.example";

			try
			{
				// The help address comes from the serialNumberURL setting.
				helpUrl = ConfigManager.getStore().getString(ConfigSettings.serialNumberURL);
			}
			catch (Throwable t)
			{
				// If anything goes wrong just use this default.
				helpUrl = "http://www.vendor.example";
			}

			// The current locale is appended as the userLang query parameter.
			UIUtilities.openUrl(helpUrl + "?userLang=" + AppEnvironment.getLocale().toString());

		}
	}
