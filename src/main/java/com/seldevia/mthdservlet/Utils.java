package com.seldevia.mthdservlet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers shared by the servlet's classes.
 */
public class Utils
{
   private Utils()
   {
   }

   public static boolean isNull(String s)
   {
      // An empty string counts as null too.
      return s == null || s.length() == 0;
   }

   public static boolean isWindows()
   {
      // Without an os.name property the default "" is used, so the answer is false.
      return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
   }

   /**
    * Writes the number in decimal between two dots, e.g. ".0.", as ASCII.
    */
   public static void writeDotIntDot(OutputStream os, int value) throws IOException
   {
      writeString(os, "." + value + ".");
   }

   public static void writeString(OutputStream os, String s) throws IOException
   {
      // For the digits and dots of writeDotIntDot, UTF-8 bytes are the same as ASCII.
      os.write(s.getBytes(StandardCharsets.UTF_8));
   }
}
