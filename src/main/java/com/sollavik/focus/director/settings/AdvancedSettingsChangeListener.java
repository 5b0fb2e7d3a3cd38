/*
 * Reacts to tab changes in the advanced settings tabbed pane by optionally refreshing security,
 * then recording which tab is now selected.
 */
package com.sollavik.focus.director.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class AdvancedSettingsChangeListener implements ChangeListener
{
	final AdvancedSettingsTab advancedSettingsTab;

	AdvancedSettingsChangeListener(AdvancedSettingsTab a)
	{
		advancedSettingsTab = a;
	}

	public void stateChanged(ChangeEvent e)
	{
		// Only the refresh depends on doUpdate; the selected component is stored on every change,
		// so oldComponent always holds the tab selected by the latest event.
		if (advancedSettingsTab.doUpdate)
		{
			advancedSettingsTab.refreshSecurity();
		}

		advancedSettingsTab.oldComponent = advancedSettingsTab.tabbedPane.getSelectedComponent();

	}
}
