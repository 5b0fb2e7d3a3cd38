package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ticking or unticking local print logging re-evaluates which of the print log controls are enabled.
 */
class PrintLogEnabledListener implements ActionListener
{
	final DirectorLogTab tab;

	PrintLogEnabledListener(final DirectorLogTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The enabling rules are in DirectorLogTab.updatePrintLogEnabled. The event itself is not
		// inspected here.
		tab.updatePrintLogEnabled();
	}
}
