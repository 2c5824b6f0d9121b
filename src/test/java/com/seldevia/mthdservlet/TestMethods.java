/*
 * Holds the classes that the tests name in method_verb: plain IDfMethod and IDmMethod
 * implementations, a class with only main, and Spring components for the injection test.
 */
package com.seldevia.mthdservlet;

import com.seldevia.fc.methodserver.IDfMethod;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The methods that the tests ask the servlet to run.
 */
public class TestMethods
{
   public static class Echo implements IDfMethod
   {
      /**
       * Static and volatile so that a test can read the last who value after the servlet has run
       * the method.
       */
      static volatile String s_lastWho;

      public int execute(Map parameters, PrintWriter output) throws Exception
      {
         // Only the first value of who is used; the value fail makes the method throw instead of
         // printing.
         s_lastWho = ((String[]) parameters.get("who"))[0];
         if (s_lastWho.equals("fail"))
            throw new Exception("it failed");
         output.print("Hello " + s_lastWho);
         return 7;
      }
   }

   public static class DmEcho implements IDmMethod
   {
      public void execute(Map parameters, OutputStream output) throws Exception
      {
         output.write(("dm " + ((String[]) parameters.get("x"))[0]).getBytes());
      }
   }

   public static class MainEcho
   {
      /**
       * Keeps the arguments that main received, for the test to compare.
       */
      static String[] s_args;

      public static void main(String[] args)
      {
         s_args = args;
      }
   }

   @Component
   public static class Greeting
   {
      String text()
      {
         return "injected";
      }
   }

   @Component
   public static class Bean implements IDfMethod
   {
      /**
       * Set by Spring only when the class is found by the package scan.
       */
      @Autowired
      private Greeting m_greeting;

      public int execute(Map parameters, PrintWriter output)
      {
         output.print(m_greeting.text());
         return 0;
      }
   }
}
