/*
 * Stand-in for the repository client library, which can't be had here: its logger, which logs
 * through log4j to the logger of the source's class.
 */
package com.seldevia.fc.common;

import org.apache.log4j.Logger;

public class DfLogger
{
   private DfLogger()
   {
   }

   public static void debug(Object source, String message, String[] params, Throwable t)
   {
      getLogger(source).debug(message, t);
   }

   public static void info(Object source, String message, String[] params, Throwable t)
   {
      getLogger(source).info(message, t);
   }

   public static void warn(Object source, String message, String[] params, Throwable t)
   {
      getLogger(source).warn(message, t);
   }

   public static void error(Object source, String message, String[] params, Throwable t)
   {
      getLogger(source).error(message, t);
   }

   public static void fatal(Object source, String message, String[] params, Throwable t)
   {
      getLogger(source).fatal(message, t);
   }

   public static Logger getRootLogger()
   {
      return Logger.getRootLogger();
   }

   private static Logger getLogger(Object source)
   {
      return Logger.getLogger(source instanceof Class ? (Class) source : source.getClass());
   }
}
