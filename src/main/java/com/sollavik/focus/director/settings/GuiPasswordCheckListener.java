package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import com.sollavik.focus.common.AppEnvironment;

/**
	 * This class implements the action listener that handles changes to the state of the
	 * GUI password check box.
	 */
	class GuiPasswordCheckListener implements ActionListener
	{
		final SecurityTab tab;
		GuiPasswordCheckListener(SecurityTab tab)
		{
			this.tab = tab;
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// If they are enabling the GUI password, confirm it.
			if (tab.GUIPasswordCheckBox.isSelected())
			{
				// A YES_NO dialog returns YES_OPTION, which has the same value as OK_OPTION, so
				// only Yes keeps the box checked.
				int response = JOptionPane.showOptionDialog(DirectorSettingsDialog.getInstance(),
						tab.uistrings.getCommonText("GUIPasswordWarning"), AppEnvironment.getPdsName(),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);

				if (response != JOptionPane.OK_OPTION)
				{
					// Declining or closing the warning unchecks the box again.
					tab.getGUIPasswordCheckBox().setSelected(false);
				}
			}

			// Runs in both branches so the password fields follow the final checkbox state.
			tab.updateGUIPasswordFields();
		}

	}
