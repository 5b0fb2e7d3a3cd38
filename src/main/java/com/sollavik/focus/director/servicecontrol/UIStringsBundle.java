package com.sollavik.focus.director.servicecontrol;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.TextResourceBundle;

/**
 * English text table of the service control window (DirectorServiceControl), supplied to
 * TextResourceBundle through getContents(). Each row is a key followed by its text. The texts
 * the window shares with the settings program are taken from that program's bundle and the
 * common one.
 */
public class UIStringsBundle extends TextResourceBundle
{
	/**
	 * The keys must match the ones the service control window asks for. The title row calls
	 * AppEnvironment.getPdsName() once for each bundle instance, when that instance is created.
	 */
	private Object[][] contents =
	{
		{"ServicePanelTitle", AppEnvironment.getPdsName() + " Service"},
		{"StartRadioLabel", "Start"},
		{"StopRadioLabel", "Stop"},
		{"ServiceRunningMessage", "The service is running."},
		{"ServiceStoppedMessage", "The service is stopped."},
		{"StoppingServiceWaitMessage", "Stopping service; please wait..."},
		{"SettingsButtonLabel", "Settings..."},
		{"VersionLabel", "Version"},
	};

	@Override
	public Object[][] getContents()
	{
		// Returns the array itself, not a copy.
		return contents;
	}
}
