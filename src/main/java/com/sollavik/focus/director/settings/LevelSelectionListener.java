package com.sollavik.focus.director.settings;

import com.sollavik.focus.common.util.LocaleUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Choosing a log level enables the debug log directory field unless the level is OFF, the one
 * level for which no log directory is needed.
 */
class LevelSelectionListener implements ActionListener
{
	final DirectorLogTab tab;

	LevelSelectionListener(final DirectorLogTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The combo box shows localized level names, so the shown name is mapped back to its key
		// before it is compared with OFF. The selection must not be null.
		String level = LocaleUtils.getLogLevelKey(tab.levelComboBox.getSelectedItem().toString());
		tab.debugLogDirectoryTextField.setEnabled(!level.equals("OFF"));
	}
}
