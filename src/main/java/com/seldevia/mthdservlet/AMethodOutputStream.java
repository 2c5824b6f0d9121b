package com.seldevia.mthdservlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * close() does nothing, so a method that closes its stream leaves the response open. The runner
 * closes it through methodClose().
 */
public abstract class AMethodOutputStream extends OutputStream
{             
   /**
    * Does the real close. Only the runner calls it, once, after the method returns.
    */
   abstract void methodClose() throws IOException;
    
   public void close()
   {
      // Do not do the real close; methodClose() does that
   }
}
