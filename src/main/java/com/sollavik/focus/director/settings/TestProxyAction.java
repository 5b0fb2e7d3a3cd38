package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Test Proxy button tests the proxy as entered and shows the results.
 */
class TestProxyAction implements ActionListener
{
	final DirectorProxyTab tab;

	TestProxyAction(final DirectorProxyTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		tab.testProxyConnection();
	}
}
