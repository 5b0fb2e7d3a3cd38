/*
 * Defines a fixed, ordered set of log severities, each a name paired with a number, from OFF (8)
 * down to ALL (-1), with helpers to look one up by name and to compare two by their numbers.
 * Because the constructor is private, the constants are the only instances.
 */
package com.sollavik.focus.common.log;

import java.io.Serializable;

public class Level implements Serializable
{
  private static final long serialVersionUID = 1L;
  public static final Level OFF = new Level("OFF", 8);

  public static final Level SEVERE = new Level("SEVERE", 7);

  public static final Level WARNING = new Level("WARNING", 6);

  public static final Level INFO = new Level("INFO", 5);

  public static final Level CONFIG = new Level("CONFIG", 4);

  public static final Level FINE = new Level("FINE", 3);

  public static final Level FINER = new Level("FINER", 2);

  public static final Level FINEST = new Level("FINEST", 1);

  public static final Level TRACE = new Level("TRACE", 0);

  public static final Level ALL = new Level("ALL", -1);

  private String name;

  private int level;

  private Level(String name, int level)
  {
    this.name = name;
    this.level = level;
  }

  /**
   * Matches case-insensitively against the nine names from OFF to TRACE. Any other text, including
   * "ALL" itself, falls through to ALL. A null name throws NullPointerException on the first
   * comparison.
   */
  public static Level getLevel(String levelName)
  {
    if (levelName.equalsIgnoreCase("OFF"))
    {
      return OFF;
    }

    if (levelName.equalsIgnoreCase("SEVERE"))
    {
      return SEVERE;
    }

    if (levelName.equalsIgnoreCase("WARNING"))
    {
      return WARNING;
    }

    if (levelName.equalsIgnoreCase("INFO"))
    {
      return INFO;
    }

    if (levelName.equalsIgnoreCase("CONFIG"))
    {
      return CONFIG;
    }

    if (levelName.equalsIgnoreCase("FINE"))
    {
      return FINE;
    }

    if (levelName.equalsIgnoreCase("FINER"))
    {
      return FINER;
    }

    if (levelName.equalsIgnoreCase("FINEST"))
    {
      return FINEST;
    }

    if (levelName.equalsIgnoreCase("TRACE"))
    {
      return TRACE;
    }

    return ALL;
  }

  /**
   * Unlike getLevel, this rejects null and unknown names, so it can tell a real "ALL" from a
   * misspelling that getLevel would also map to ALL.
   */
  public static boolean isValidLevel(String levelName)
  {
    if (levelName == null)
    {
      return false;
    }

    if (levelName.equalsIgnoreCase("OFF"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("SEVERE"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("WARNING"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("INFO"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("CONFIG"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("FINE"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("FINER"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("FINEST"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("TRACE"))
    {
      return true;
    }

    if (levelName.equalsIgnoreCase("ALL"))
    {
      return true;
    }

    return false;
  }

  /**
   * Compares the raw numbers only: SEVERE (7) against INFO (5) gives true.
   */
  protected boolean isHigherThanOrEqualTo(Level severity)
  {
    return level >= severity.level;
  }

  @SuppressWarnings("unused")
  private boolean isLessThan(Level severity)
  {
    return level < severity.level;
  }

  private boolean isLessThanOrEqualTo(Level severity)
  {
    return level <= severity.level;
  }

  /**
   * True when this level's number is at or below the argument's. FINE (3) against INFO (5) gives
   * true; SEVERE (7) against INFO gives false.
   */
  public boolean isAtLeast(Level severity)
  {
    boolean retVal = isLessThanOrEqualTo(severity);

    return retVal;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Yields the number, not the name, so INFO prints as "5"; getName gives the text.
   */
  public String toString()
  {
    return Integer.toString(level);
  }
}
