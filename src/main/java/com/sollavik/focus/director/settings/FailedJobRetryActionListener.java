/*
 * Forwards every action event to the print processing tab so it refreshes its failed-job retry
 * controls; the event itself is never inspected.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FailedJobRetryActionListener implements ActionListener
{
	final PrintProcessingTab printProcessingTab;

	FailedJobRetryActionListener(PrintProcessingTab p)
	{
		printProcessingTab = p;
	}

	public void actionPerformed(ActionEvent e)
	{
		printProcessingTab.updateFailedJobRetryControls();
	}
}
