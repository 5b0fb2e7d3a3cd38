package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Choosing manual proxy configuration re-evaluates which of the proxy tab's controls are enabled.
 */
class ManualConfigSelectedAction implements ActionListener
{
	final DirectorProxyTab tab;

	ManualConfigSelectedAction(final DirectorProxyTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Shares updateControlStates with the WPAD and proxy-enabled actions, so the enabling
		// rules for the tab stay in one place.
		tab.updateControlStates();
	}
}
