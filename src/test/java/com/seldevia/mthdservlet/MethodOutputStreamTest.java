/*
 * Checks how MethodOutputStream frames output as ".length.bytes" blocks over a 4096-byte buffer.
 * The blocks are written to a byte array that the tests read after each step.
 */
package com.seldevia.mthdservlet;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The framing of a method's output in blocks.
 */
public class MethodOutputStreamTest
{
   private final ByteArrayOutputStream m_sent = new ByteArrayOutputStream();
   private final MethodOutputStream m_output = new MethodOutputStream(m_sent);

   private static byte[] bytes(int count)
   {
      byte[] b = new byte[count];
      Arrays.fill(b, (byte) 'x');
      return b;
   }

   @Test
   public void writeThatFitsWaitsForTheZeroLengthEndBlock() throws Exception
   {
      m_output.write("hello".getBytes());
      // Five bytes fit in the buffer, so nothing reaches m_sent until methodClose sends them along
      // with the .0. end block.
      assertEquals("", m_sent.toString());
      m_output.methodClose();
      assertEquals(".5.hello.0.", m_sent.toString());
   }

   @Test
   public void writeThatFillsOrOverflowsTheBufferIsSentAtOnceWithTheBufferedBytes() throws Exception
   {
      m_output.write('a');
      m_output.write(bytes(4095));
      assertEquals(".4096.a" + new String(bytes(4095)), m_sent.toString());

      m_sent.reset();
      m_output.write(bytes(4095));
      // 4095 buffered bytes plus 2 new ones overflow the buffer, and all 4097 leave as one block
      // rather than a full 4096 block and a remainder.
      m_output.write(bytes(2));
      assertEquals(".4097." + new String(bytes(4097)), m_sent.toString());
   }

   @Test
   public void singleBytesAreSentOnceTheBufferIsFull() throws Exception
   {
      for (int i = 0; i < 4097; i++)
         m_output.write('x');
      // After 4097 single writes, only one 4096-byte block has been sent; the last byte stays
      // buffered.
      assertEquals(".4096." + new String(bytes(4096)), m_sent.toString());
   }
}
