/*
 * Asks for confirmation before local spooling is turned off and reverts the checkbox if the user
 * does not confirm.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import com.sollavik.focus.common.AppEnvironment;

class SpoolLocallyActionListener implements ActionListener
{
	final PrintProcessingTab printProcessingTab;

	SpoolLocallyActionListener(PrintProcessingTab p)
	{
		printProcessingTab = p;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The action fires after the checkbox has toggled, so an unchecked state means the user
		// just turned spooling off; turning it on skips the prompt.
		if (!printProcessingTab.spoolLocallyCheckBox.isSelected()) // about to
																	// uncheck
																	// Spool
																	// Locally
		{
			int result = JOptionPane.showConfirmDialog(DirectorSettingsDialog.getInstance(),
					DirectorSettings.getUIStrings().getString("ConfirmDisableLocalSpooling"),
					AppEnvironment.getPdsName(), JOptionPane.YES_NO_OPTION);
			// Any answer other than Yes, including closing the dialog, rechecks the box, so
			// spooling stays on.
			if (result != JOptionPane.YES_OPTION)
			{
				// Abort - check back the Spool Locally checkbox
				printProcessingTab.spoolLocallyCheckBox.setSelected(true);
			}

		}
		// Runs on both paths, so the dependent controls always reflect the checkbox's final state,
		// e.g. still enabled after a declined prompt.
		printProcessingTab.updateSpoolControls();
	}
}
