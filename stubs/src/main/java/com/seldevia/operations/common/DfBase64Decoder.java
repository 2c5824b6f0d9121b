/*
 * Stand-in for the repository client library, which can't be had here: decodes the Base64 text of
 * an input stream into an output stream, through java.util.Base64's MIME decoder.
 */
package com.seldevia.operations.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

public class DfBase64Decoder
{
   private final InputStream m_in;
   private final OutputStream m_out;

   public DfBase64Decoder(InputStream in, OutputStream out)
   {
      m_in = in;
      m_out = out;
   }

   public void process() throws IOException, DfBase64FormatException
   {
      byte[] decoded;
      try
      {
         decoded = Base64.getMimeDecoder().decode(m_in.readAllBytes());
      }
      catch (IllegalArgumentException e)
      {
         throw new DfBase64FormatException(e.getMessage());
      }
      m_out.write(decoded);
      m_out.flush();
   }
}
