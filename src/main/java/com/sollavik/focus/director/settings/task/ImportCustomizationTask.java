package com.sollavik.focus.director.settings.task;

import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.task.TaskListener;
import com.sollavik.focus.director.settings.PortalCustomizationImporter;

/**
 * The settings program's customization import: runs PortalCustomizationImporter, which asks the
 * user for credentials and a site, and tells the listener when it is done. It takes its pool
 * from the headless import it extends, so the two never run at once.
 */
public class ImportCustomizationTask extends com.sollavik.focus.director.settings.ImportCustomizationTask
{
	private int resultCode = 0;
	private Credentials credentials = null;

	public ImportCustomizationTask(TaskListener inListener)
	{
		super(inListener);
		// The import waits for the user's answers, so it must not be timed out and run again.
		timeout = 0;
	}

	/**
	 * The importer's result: 15 for success, 32768 when cancelled, -1 when the portal had no
	 * data, anything else for failure.
	 */
	public int getResultCode()
	{
		return resultCode;
	}

	/** The credentials the import was made with. */
	public Credentials getCredentials()
	{
		return credentials;
	}

	@Override
	public void run()
	{
		initBeforeRun();
		try
		{
			PortalCustomizationImporter importer = new PortalCustomizationImporter();
			resultCode = importer.importCustomizationData();
			// Null if the importer throws.
			credentials = importer.getCredentials();
		}
		finally
		{
			// In finally, so the listener hears of the end even when the importer throws;
			// resultCode then stays 0, which is not the success code 15.
			status = STATUS_DONE;
			taskListener.taskComplete(this);
		}
	}
}
