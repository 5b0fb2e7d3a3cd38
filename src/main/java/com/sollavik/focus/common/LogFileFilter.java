/*
 * Accepts file names that start with the given prefix and end in ".log", both case-sensitive,
 * whatever the directory.
 */
package com.sollavik.focus.common;

import java.io.File;
import java.io.FilenameFilter;

class LogFileFilter implements FilenameFilter
{

   private final String prefix, extension = ".log";
   
   public LogFileFilter(String prefix)
   {
      this.prefix = prefix;
   }

   public boolean accept(File dir, String name)
   {
      return (name.startsWith(prefix) && name.endsWith(extension));
   }

}
