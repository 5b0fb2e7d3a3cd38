package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ticking or unticking PMS notification re-evaluates which of the PMS controls are enabled.
 */
class PmsEnabledListener implements ActionListener
{
	final DirectorLogTab tab;

	PmsEnabledListener(final DirectorLogTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The enabling rules are in DirectorLogTab.updatePmsEnabled. The event itself is not
		// inspected.
		tab.updatePmsEnabled();
	}
}
