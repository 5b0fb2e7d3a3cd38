package com.sollavik.focus.director;

/**
 * Controls the collector of this VM.
 */
public class CollectorManager
{
	private static CollectorManager instance = null;

	protected CollectorManager()
	{
	}

	public static synchronized CollectorManager getInstance()
	{
		if (instance == null)
		{
			instance = new CollectorManager();
		}
		return instance;
	}

	/**
	 * Stops the collector thread, if this VM runs one.
	 */
	public void stop()
	{
		// Uses getRunningInstance rather than getInstance, so stopping never creates a collector
		// that was not there.
		CollectorThread collector = CollectorThread.getRunningInstance();
		if (collector != null)
		{
			collector.stopCollecting();
		}
	}
}
