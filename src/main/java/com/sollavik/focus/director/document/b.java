/*
 * Appends one tab-separated line per call to a file named by the current day, and does nothing
 * while logging is off. Writes from all threads pass through one shared lock, so lines never
 * interleave.
 */
package com.sollavik.focus.director.document;

import com.sollavik.focus.common.DocumentInfo;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The print log: while EnablePrintLogging is set, one line per finished job (printed or discarded)
 * in the day's file of the PrintLoggingDirectory.
 */
public class b
{
	private static final Object lock = new Object();

	public static void doSimplePrintLog(DocumentInfo job)
	{
		ConfigSettings settings = ConfigManager.getStore();
		if (!settings.getBoolean(ConfigSettings.enablePrintLogging))
		{
			return;
		}
		// One Date serves both the file name and the timestamp, so each line lands in the file for
		// its own day.
		Date now = new Date();
		File directory = new File(settings.getString(ConfigSettings.printLoggingDirectory));
		File logFile = new File(directory, "PrintLog_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".txt");
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + "\t" + job.jobId + "\t" + job.sollavikID + "\t"
			+ job.documentName + "\t" + job.userEmail + "\t" + job.pages + "\t" + job.copiesRequested + "\t"
			+ job.printCount + "\t" + job.getStatusName() + "\t" + job.status + "\r\n";
		synchronized (lock)
		{
			OutputStream out = null;
			try
			{
				// The result of mkdirs is ignored; a directory that can't be made surfaces when
				// the stream is opened.
				directory.mkdirs();
				// Opened in append mode, so earlier lines of the day are kept.
				out = new FileOutputStream(logFile, true);
				out.write(line.getBytes("UTF-8"));
			}
			catch (IOException e)
			{
				// A failed write is only logged; the caller is not told.
				Logger.log(Level.FINE, "Unable to write the print log " + logFile + ": " + e.getMessage());
			}
			finally
			{
				try
				{
					if (out != null)
					{
						out.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}
	}
}
