/*
 * Common contract of the local and remote log delegates: log a message at a level, optionally with
 * a throwable.
 */
package com.sollavik.focus.common.log;

public abstract interface LogDelegate
{
  public abstract void log(Level paramLevel, String paramString);

  public abstract void log(Level paramLevel, String paramString, Throwable paramThrowable);
}
