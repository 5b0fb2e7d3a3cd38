/*
 * Opens a directory chooser for the print job directory when its button fires, passing the tab's
 * directory text field to the shared chooser helper.
 */
package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseJobDirectoryListener implements ActionListener
{
	final PrintProcessingTab printProcessingTab;

	BrowseJobDirectoryListener(PrintProcessingTab p)
	{
		printProcessingTab = p;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The chooser is parented to the static PrintProcessingTab.instance rather than the held
		// reference, and its title is the localized SelectPrintJobDirectoryTitle string.
		UIUtilities.chooseDirectory(PrintProcessingTab.instance, printProcessingTab.directoryTextField,
				DirectorSettings.getUIStrings().getString("SelectPrintJobDirectoryTitle"));
	}
}
