package com.sollavik.focus.common.log;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.config.ConfigManager;
import com.sollavik.focus.common.config.ConfigSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The process log. Static calls go through a LogDelegate (the core's own log over RMI in the GUI
 * VMs, else this process); each record at or above the LogLevel setting is written by a
 * LogFileWriter into the newest log file of the LogDirectory, a new file being started past
 * LogFileSize (KB) and the oldest files deleted past LogTotalSize (MB).
 */
public class Logger
{
  private static Logger uniqueInstance = null;
  private static LogDelegate delegate = null;

  private LogFileWriter writer = null;
  private File logFile = null;
  /**
   * Set while a record is written; logMessage is synchronized, so only a call from inside that
   * writing, on the same thread, can find it set.
   */
  private boolean busy = false;

  protected Logger()
  {
  }

  public static synchronized Logger getInstance()
  {
    if (uniqueInstance == null)
    {
      uniqueInstance = new Logger();
    }

    return uniqueInstance;
  }

  /**
   * The GUI VMs log through the core's log service; if it cannot be reached, or in any other VM,
   * they log locally. The local delegate is set first, so log calls made while the remote one is
   * looked up do not come back here.
   */
  private static synchronized LogDelegate getDelegate()
  {
    if (delegate == null)
    {
      delegate = LocalLogDelegate.getInstance();
      if (AppEnvironment.isDirectorGui() || AppEnvironment.isListenerGui())
      {
        try
        {
          // Any failure, an Error included, leaves the local delegate in place.
          delegate = RemoteLogDelegate.getInstance();
        }
        catch (Throwable t)
        {
        }
      }
    }

    return delegate;
  }

  public static void log(Level level, String message)
  {
    getDelegate().log(level, message);
  }

  public static void log(Level level, String message, Throwable t)
  {
    getDelegate().log(level, message, t);
  }

  public static void logStackTrace(Level level, Throwable t)
  {
    log(level, stackTrace(t));
  }

  private static String stackTrace(Throwable t)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The PrintStream and toString both use the platform's default charset, so the trace text
    // comes back unchanged.
    PrintStream ps = new PrintStream(baos);
    t.printStackTrace(ps);
    ps.flush();
    return baos.toString();
  }

  public void logMessage(Level level, String message)
  {
    logMessage(level, message, null);
  }

  /**
   * A log call made on this thread while a record is being written (opening a file reads the
   * settings, which may log) is dropped. A failure never reaches the caller: it closes the file,
   * so the next record opens one again.
   */
  public synchronized void logMessage(Level level, String message, Throwable t)
  {
    if (busy)
    {
      return;
    }

    busy = true;
    try
    {
      // Records below the LogLevel are dropped before any file is touched; the finally block still
      // clears busy.
      if (!AppEnvironment.getLogLevel().isAtLeast(level))
      {
        return;
      }

      // The record writes only its time and text, so a stack trace goes into the text. A null
      // message (e.getMessage() often is) is written as "null".
      String text = (t == null) ? String.valueOf(message) : message + "\r\n" + stackTrace(t);
      LogRecord rec = new LogRecord(System.currentTimeMillis(), AppEnvironment.getVmName(), level, null, null,
        Thread.currentThread().getName(), text);
      rec.setThrown(t);

      openLogFile();
      // Flushing each record keeps the file length that openLogFile checks up to date.
      writer.write(rec);
      writer.flush();
    }
    catch (Exception e)
    {
      // With the writer gone, the next record goes through openLogFile again.
      closeLogFile();
    }
    finally
    {
      busy = false;
    }
  }

  /**
   * Keeps the open file while it lies in the LogDirectory and is under LogFileSize; otherwise
   * continues the newest log there if it is under the size, or starts a new one.
   */
  private void openLogFile()
    throws IOException
  {
    ConfigSettings settings = ConfigManager.getStore();
    // The long factors keep large settings from overflowing int: a LogFileSize of 512 gives 524288
    // bytes, and a LogTotalSize of 20 gives 20971520.
    long maxFileSize = settings.getInt(ConfigSettings.logFileSize) * 1024L;
    long maxTotalSize = settings.getInt(ConfigSettings.logTotalSize) * 1024L * 1024L;
    File logDir = new File(FileHandler.getLogDirectory());

    // Comparing the directory makes a changed LogDirectory setting take effect on the next record.
    if (writer != null && logFile.getAbsoluteFile().getParentFile().equals(logDir.getAbsoluteFile())
      && logFile.length() < maxFileSize)
    {
      return;
    }

    closeLogFile();
    // Made here so that the listing and a new file can work in a directory that does not exist
    // yet.
    logDir.mkdirs();

    String latest = FileHandler.findLatestLog();
    // The newest file is continued, across restarts too, while it still has room.
    if (latest != null && new File(latest).length() < maxFileSize)
    {
      logFile = new File(latest);
    }
    else
    {
      logFile = FileHandler.newLogFile();
    }

    // Runs before the writer opens, with the chosen file kept, so a new file is counted at 0
    // bytes.
    FileHandler.deleteOldLogs(logFile, maxTotalSize);
    writer = new LogFileWriter(logFile.getPath());
  }

  private void closeLogFile()
  {
    if (writer != null)
    {
      writer.close();
      writer = null;
    }
  }
}
