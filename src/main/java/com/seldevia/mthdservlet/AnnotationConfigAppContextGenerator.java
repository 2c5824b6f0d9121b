/*
 * Holds one shared Spring annotation application context, built once when the class loads. The
 * static block scans the comma-separated packages listed under scan.packages in a bundled
 * properties file, then refreshes the context so its beans are ready before anyone can obtain it.
 */
package com.seldevia.mthdservlet;

import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

public class AnnotationConfigAppContextGenerator
{
   private static final String COMMA = ",";
   private static final String SCAN_PACKAGES = "scan.packages";
   private static final String DISCAN_PROPERTIES = 
      "com/seldevia/mthdservlet/discan.properties";

   private static final AnnotationConfigApplicationContext s_instance = new AnnotationConfigApplicationContext();

   static
   {
      new ClassPathBeanDefinitionScanner(s_instance)
         .scan(getDIScanPackages());
      
      s_instance.refresh();
   }

   public static AnnotationConfigApplicationContext getApplicationContext()
   {
      return s_instance;
   }
   
   private static String[] getDIScanPackages()
   {
      try
      {
         Properties props = PropertyLoader.getProperties(
            DISCAN_PROPERTIES, AnnotationConfigAppContextGenerator.class);

         return props.getProperty(SCAN_PACKAGES).split(COMMA);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
         // On any failure the stack trace is printed and a one-element array is returned, so the
         // scan still runs and class initialization does not fail.
         return new String[] { "" };
      }
   }
}
