/*
 * Runs an IDfMethod by calling execute with the request parameters and a PrintWriter over the
 * method output stream, and returns its integer result as the status.
 */
package com.seldevia.mthdservlet;

import com.seldevia.fc.methodserver.IDfMethod;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class DfMethodRunner extends AMethodRunner
{
   public DfMethodRunner(String namespace, 
                         String requestIP,   
                         boolean launchAsync,
                         Object methodObject,
                         HttpServletResponse response,
                         Map paramMap,
                         MethodConfig config) throws ServletException
   {
      super(namespace, requestIP, launchAsync, methodObject,
            response, paramMap, config);
   }

   protected String getInvokeTarget()
   {
      return "execute()";
   }

   /**
    * The writer is flushed in finally so that text the method printed reaches the stream even when
    * execute throws. runAndReturnStatus closes the stream later.
    */
   protected int runIt(OutputStream methodOutputStream) throws Exception
   {
      IDfMethod dfMethodObject = (IDfMethod) m_methodObject;
      PrintWriter writer = new PrintWriter(methodOutputStream);
      int status = 0;
      try 
      {
         
            status = dfMethodObject.execute(m_paramMap, writer);
 
     }
     finally 
     {
     /* The writer is flushed rather than closed so that the output buffer is
     emptied while the underlying stream stays open for later output. */
             writer.flush(); 

     }
     return (status);
   }
}
