/*
 * Forwards every action event to the print processing tab so it refreshes its failed-job purge
 * controls; the event itself is never inspected.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FailedJobPurgeActionListener implements ActionListener
{
	final PrintProcessingTab printProcessingTab;

	FailedJobPurgeActionListener(PrintProcessingTab p)
	{
		printProcessingTab = p;
	}

	public void actionPerformed(ActionEvent e)
	{
		printProcessingTab.updateFailedJobPurgeControls();
	}
}
