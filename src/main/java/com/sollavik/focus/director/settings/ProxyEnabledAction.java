package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Turning the HTTP proxy on or off re-evaluates which of the proxy tab's controls are enabled.
 */
class ProxyEnabledAction implements ActionListener
{
	final DirectorProxyTab tab;

	ProxyEnabledAction(final DirectorProxyTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Runs the same updateControlStates as the WPAD and manual choices, so the enabling of the
		// whole tab is worked out together.
		tab.updateControlStates();
	}
}
