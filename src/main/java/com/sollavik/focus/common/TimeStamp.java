package com.sollavik.focus.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <P>A class for representing time in <code>yyyyMMddHHmmss.SSS</code> format.</P>
 * 
 */
public class TimeStamp implements Comparable
{
   private Date timestamp;

   /**
    * Default constructor, will create a timestamp with the current time.
    */
   public TimeStamp()
   {
      timestamp = Calendar.getInstance().getTime();
   }

   /**
    * Constructor, will create a timestamp with a specified time.
    * @param t
    */
   public TimeStamp(Date t)
   {
      timestamp = t;
   }

   /**
    * Constructor, will create a timestamp with a specified time.
    * @param tsString The time to be set, must start with the
    * <code>yyyyMMddHHmmss</code> format.
    */
   public TimeStamp(String tsString)
   {
      // Fields not set below, including milliseconds, keep the current time's values. The calendar
      // is lenient, so out-of-range parts such as month 13 roll over instead of throwing.
      Calendar c = Calendar.getInstance();
      
      try
      {
         // Month is zero-based in Calendar, hence the -1. A string shorter than 14 characters or
         // containing non-digits becomes an IllegalArgumentException.
         c.set(Integer.parseInt(tsString.substring(0, 4)),
               Integer.parseInt(tsString.substring(4, 6)) - 1,
               Integer.parseInt(tsString.substring(6, 8)),
               Integer.parseInt(tsString.substring(8, 10)),
               Integer.parseInt(tsString.substring(10, 12)),
               Integer.parseInt(tsString.substring(12, 14)));
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException(e.getMessage());
      }

      timestamp = c.getTime();
   }

   /**
    * Compare a timestamp with the current timestamp held by this object.
    * @param targetTime The time to be compared.
    * @return < 0 if this <code>TimeStamp</code> is before
    * <code>targetTime</code>; 0 if both represent the same time, and > 0
    * if this <code>TimeStamp</code> is after <code>targetTime</code>.
    */
   public int compareTimes(TimeStamp targetTime)
   {
      return timestamp.compareTo(targetTime.getDate());
   }

   /**
    * Return the timestamp value as a {@link Date java.util.Date}.
    * @return The timestamp as a {@link Date java.util.Date}.
    */
   public Date getDate()
   {
      return timestamp;
   }

   /**
    * Return the timestamp value as a standard <code>String</code>.
    * In <code>yyyyMMddHHmmss.SSS</code> format.
    * @return Timestamp value as a <code>String</code>.
    */
   public String toString()
   {
      return new SimpleDateFormat("yyyyMMddHHmmss.SSS").format(timestamp);
   }

   public String getDateTimeString()
   {      
      return(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(timestamp));
   }

   public String getLocalizedDateTime()
   {
      return(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                                            AppEnvironment.getLocale()).format(timestamp));
   }

   /**
    * Throws ClassCastException for a non-TimeStamp argument, and NullPointerException when either
    * date is null.
    */
   public int compareTo(Object o)
   {
      return compareTimes((TimeStamp) o);
   }
}
