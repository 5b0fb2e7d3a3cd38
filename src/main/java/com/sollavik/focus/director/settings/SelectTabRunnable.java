/*
 * Selects a given tab in the advanced settings tabbed pane when run, falling back to the security
 * tab if that fails.
 */
package com.sollavik.focus.director.settings;

import java.awt.Component;

class SelectTabRunnable implements Runnable
{
	private Component component;
	final AdvancedSettingsTab advancedSettingsTab;

	public SelectTabRunnable(AdvancedSettingsTab a, Component c)
	{
		advancedSettingsTab = a;
		component = c;
	}

	public void run()
	{
		try
		{
			// JTabbedPane throws IllegalArgumentException for a component it does not contain; any
			// such failure leads to the fallback.
			advancedSettingsTab.tabbedPane.setSelectedComponent(component);
		} catch (Throwable t) {
			// gracefully degrade...
			try
			{
				// If the security tab cannot be selected either, the error is swallowed and the
				// current selection stays.
				advancedSettingsTab.tabbedPane.setSelectedComponent(SecurityTab.getInstance());
			} catch (Throwable t2) {
				// hey, we tried...
			}
		}
	}
}
