package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Test button sends a sample PMS notification and reports the outcome.
 */
class TestPmsButtonListener implements ActionListener
{
	final DirectorLogTab tab;

	TestPmsButtonListener(final DirectorLogTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		tab.testPmsNotification();
	}
}
