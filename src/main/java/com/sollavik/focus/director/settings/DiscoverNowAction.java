package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Discover Now button runs Web Proxy Automatic Discovery and reports its outcome.
 */
class DiscoverNowAction implements ActionListener
{
	final DirectorProxyTab tab;

	DiscoverNowAction(final DirectorProxyTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Discovery and the report of its outcome are both done in
		// DirectorProxyTab.testWPADCommunication.
		tab.testWPADCommunication();
	}
}
