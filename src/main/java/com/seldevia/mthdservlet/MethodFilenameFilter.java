package com.seldevia.mthdservlet;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Picks the jar and zip files of a method location.
 */
public class MethodFilenameFilter implements FilenameFilter
{
   public boolean accept(File dir, String name)
   {
      // Case is ignored, so methods.JAR is accepted too. The folder is not looked at.
      String lowerName = name.toLowerCase();
      return lowerName.endsWith(".jar") || lowerName.endsWith(".zip");
   }
}
