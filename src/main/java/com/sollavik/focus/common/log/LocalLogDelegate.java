/*
 * Logs within the current process: each call goes straight to the Logger singleton's logMessage
 * with the same arguments. getInstance creates the one instance lazily on first use.
 */
package com.sollavik.focus.common.log;

public class LocalLogDelegate
  implements LogDelegate
{
  private static LocalLogDelegate uniqueInstance = null;

  protected LocalLogDelegate()
  {
  }

  public static LocalLogDelegate getInstance()
  {
    if (uniqueInstance == null)
    {
      uniqueInstance = new LocalLogDelegate();
    }

    return uniqueInstance;
  }

  public void log(Level level, String message)
  {
    Logger.getInstance().logMessage(level, message);
  }

  public void log(Level level, String message, Throwable t)
  {
    Logger.getInstance().logMessage(level, message, t);
  }
}
