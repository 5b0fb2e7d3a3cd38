/*
 * Checks the administrator ID and password entered on the security tab. Once the tab's own
 * validation passes, it builds Credentials from the fields, calls authenticate synchronously
 * inside the handler under a wait cursor, and reports the result in a message dialog owned by the
 * settings dialog.
 */
package com.sollavik.focus.director.settings;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;

/**
	 * This class implements the action listener that validates the administrator user name and
	 * password entered by the user.
	 */
	class VerifyAdminCredentialsListener implements ActionListener
	{
		final SecurityTab tab;
		VerifyAdminCredentialsListener(SecurityTab tab)
		{
			this.tab = tab;
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// When validation fails the handler stops before changing the cursor or showing any
			// dialog.
			if (!tab.validateAdministrator()) return;

			tab.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// getPassword yields a char array, which is turned into a String for Credentials.
			Credentials adminCred = new Credentials(tab.administratorIDField.getText(),
				new String(tab.administratorPassword1Field.getPassword()));

			String error = tab.authenticate(adminCred);

			// A null result from authenticate means the check passed; any other value is the error
			// text shown to the user.
			if (error == null)
			{
				// The cursor is reset before the modal dialog opens, so it isn't left busy while
				// the message waits.
				tab.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), "Administrator credentials verified OK!", AppEnvironment.getPdsName(), JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				tab.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				JOptionPane.showMessageDialog(DirectorSettingsDialog.getInstance(), error, AppEnvironment.getPdsName(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
