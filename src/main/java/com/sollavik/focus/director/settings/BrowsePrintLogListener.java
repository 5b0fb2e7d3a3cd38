package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The browse button lets the user pick the print log directory.
 */
class BrowsePrintLogListener implements ActionListener
{
	final DirectorLogTab tab;

	BrowsePrintLogListener(final DirectorLogTab tab)
	{
		this.tab = tab;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Choosing and storing the directory happen in DirectorLogTab. This only forwards the
		// click.
		tab.browsePrintLogDirectory();
	}
}
