package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Choosing Web Proxy Automatic Discovery re-evaluates which of the proxy tab's controls are enabled.
 */
class WpadSelectedAction implements ActionListener
{
	final DirectorProxyTab tab;

	WpadSelectedAction(final DirectorProxyTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		tab.updateControlStates();
	}
}
