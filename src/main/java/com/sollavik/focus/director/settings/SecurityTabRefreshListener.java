package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
	 * This class is an action listener that updates the timestamp field of the security tab.
	 */
	class SecurityTabRefreshListener implements ActionListener
	{
		final SecurityTab tab;
		SecurityTabRefreshListener(SecurityTab tab)
		{
			this.tab = tab;
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			// Fired by the tab's refresh timer, which the focus listener starts and stops.
			tab.updateTimestampFieldColor();
		}
	}
