/*
 * Forwards every action event to the print processing tab so it refreshes its abandoned-job purge
 * controls; the event's contents are never read.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AbandonedJobPurgeActionListener implements ActionListener
{
	final PrintProcessingTab printProcessingTab;

	AbandonedJobPurgeActionListener(PrintProcessingTab p)
	{
		printProcessingTab = p;
	}

	public void actionPerformed(ActionEvent e)
	{
		printProcessingTab.updateAbandonedJobPurgeControls();
	}
}
