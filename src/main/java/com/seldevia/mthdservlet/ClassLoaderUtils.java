package com.seldevia.mthdservlet;

import java.io.InputStream;

public class ClassLoaderUtils
{
   private ClassLoaderUtils()
   {
   }

   /**
    * Returns the resource from the thread's context class loader, else from the class's own
    * loader; null when neither has it.
    */
   public static InputStream getResourceAsStream(String path, Class clazz)
   {
      InputStream in = null;
      // A thread may have no context class loader; then only the class's own loader is asked.
      ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
      if (contextLoader != null)
         in = contextLoader.getResourceAsStream(path);
      // A class from the bootstrap loader has a null getClassLoader(), so no second lookup is made
      // for it. clazz must not be null when the first lookup misses.
      if (in == null && clazz.getClassLoader() != null)
         in = clazz.getClassLoader().getResourceAsStream(path);
      return in;
   }
}
