/*
 * Stand-in for the repository client library, which can't be had here: input that is not Base64.
 */
package com.seldevia.operations.common;

public class DfBase64FormatException extends Exception
{
   public DfBase64FormatException(String message)
   {
      super(message);
   }
}
