package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.ui.UIUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The browse button of the SSL tab lets the user pick the keystore file, which UIUtilities writes
 * into the keystore file field.
 */
class BrowseActionListener implements ActionListener
{
	final DirectorSSLTab tab;

	BrowseActionListener(final DirectorSSLTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The dialog title comes from the settings program's strings, and the chosen file ends up
		// in the tab's keyStoreFileTextField.
		UIUtilities.chooseFile(tab, tab.keyStoreFileTextField,
				DirectorSettings.getUIStrings().getString("SelectKeystoreFileTitle"));
	}
}
