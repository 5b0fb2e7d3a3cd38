package com.sollavik.focus.common.log;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.ServerSettings;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The log files of this VM in the LogDirectory: "Director_<time>.log" or "Listener_<time>.log",
 * the time in the name ordering them from oldest to newest.
 */
public class FileHandler
{
  private FileHandler()
  {
  }

  /**
   * The LogDirectory setting; a relative one (the default is ".") lies in the working directory.
   */
  public static String getLogDirectory()
  {
    File dir = new File(ServerSettings.getLogDirectory());

    if (!dir.isAbsolute())
    {
      dir = new File(AppEnvironment.getWorkingDirectory(), dir.getPath());
    }

    return dir.getPath();
  }

  private static String getPrefix()
  {
    return AppEnvironment.isListener() ? "Listener" : "Director";
  }

  /**
   * This VM's log files, oldest first; none if the directory cannot be listed.
   */
  private static File[] listLogs()
  {
    final String prefix = getPrefix();
    File[] logs = new File(getLogDirectory()).listFiles(new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        // The prefix keeps the other VM's logs out, so each VM rotates and deletes only its own
        // files.
        return name.startsWith(prefix + "_") && name.endsWith(".log");
      }
    });

    if (logs == null)
    {
      return new File[0];
    }

    // The time in the name is fixed-width and zero-padded, so sorting by name sorts oldest first.
    Arrays.sort(logs);
    return logs;
  }

  /**
   * Returns the path of the newest log file, or null if there is none.
   */
  public static String findLatestLog()
  {
    File[] logs = listLogs();

    if (logs.length == 0)
    {
      return null;
    }

    return getLogDirectory() + File.separator + logs[logs.length - 1].getName();
  }

  static File newLogFile()
  {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
    return new File(getLogDirectory(), getPrefix() + "_" + sdf.format(new Date()) + ".log");
  }

  /**
   * Deletes the oldest log files until all of them, the current one included, fit in maxTotalSize.
   * The current file is never deleted.
   */
  static void deleteOldLogs(File current, long maxTotalSize)
  {
    File[] logs = listLogs();
    // The current file is counted once whether or not it is already in the listing; a file not yet
    // created has length 0.
    long total = current.length();

    for (File log : logs)
    {
      if (!log.getName().equals(current.getName()))
      {
        total += log.length();
      }
    }

    // Deletes from the oldest and stops as soon as the total fits. With a 10 MB limit and files of
    // 4, 4 and 4 MB, the current one being the last, the total of 12 MB drops to 8 MB after the
    // first deletion and the loop stops.
    for (int i = 0; i < logs.length && total > maxTotalSize; i++)
    {
      if (!logs[i].getName().equals(current.getName()))
      {
        total -= logs[i].length();
        logs[i].delete();
      }
    }
  }
}
