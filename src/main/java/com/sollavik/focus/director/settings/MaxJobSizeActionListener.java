/*
 * Forwards every action event to the print processing tab so it refreshes its maximum job size
 * controls, ignoring the event details.
 */
package com.sollavik.focus.director.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MaxJobSizeActionListener implements ActionListener
{
	final PrintProcessingTab printProcessingTab;

	MaxJobSizeActionListener(PrintProcessingTab p)
	{
		printProcessingTab = p;
	}

	public void actionPerformed(ActionEvent e)
	{
		printProcessingTab.updateMaxJobSizeControls();
	}
}
