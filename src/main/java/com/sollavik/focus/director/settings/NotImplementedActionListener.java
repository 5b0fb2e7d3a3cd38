/*
 * Shows a fixed warning message box, titled with the application name, over the print valet dialog
 * whenever the attached control is activated.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import com.sollavik.focus.common.AppEnvironment;

class NotImplementedActionListener implements ActionListener
{
	final PrintValetDialog printValetDialog;

	NotImplementedActionListener(PrintValetDialog a)
	{
		printValetDialog = a;
	}

	public void actionPerformed(ActionEvent e)
	{
		JOptionPane.showMessageDialog(printValetDialog, "Feature not implemented.\n\n",
				AppEnvironment.getPdsName(), JOptionPane.WARNING_MESSAGE);
	}
}
