/*
 * Stand-in for the repository client library, which can't be had here: the exception its calls throw.
 */
package com.seldevia.fc.common;

public class DfException extends Exception
{
   public DfException(String message)
   {
      super(message);
   }

   public DfException(Throwable cause)
   {
      super(cause);
   }
}
