/*
 * Runs a loaded method object for one HTTP request and, for synchronous calls, reports how it
 * went. runAndReturnStatus logs the call, picks an output stream, hands it to the subclass's
 * runIt, then closes that stream and writes an error flag, a status and an optional message into
 * the response. Async launches get a SinkOutputStream instead of the response stream, and
 * writeStatus writes nothing for them. Subclasses supply only getInvokeTarget for the log line and
 * runIt for the actual call.
 */
package com.seldevia.mthdservlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

abstract class AMethodRunner
{
   protected final Object m_methodObject;
   protected final HttpServletResponse m_response;
   protected final Map m_paramMap;
   protected final MethodConfig m_methodConfig;
   protected final String m_namespace;
   protected final String m_requestIP;
   protected final boolean m_launchAsync;

   AMethodRunner(
      String namespace,
      String requestIP,
      boolean launchAsync,
      Object methodObject, 
      HttpServletResponse response, 
      Map paramMap,
      MethodConfig methodConfig) throws ServletException 
   {
      m_namespace = namespace;
      m_requestIP = requestIP;
      m_launchAsync = launchAsync;
      m_methodObject = methodObject;
      m_response = response;
      m_paramMap = paramMap;
      m_methodConfig = methodConfig;
   }

   /**
    * Rethrows whatever runIt throws, but only after the finally block has closed the method stream
    * and written the status. An exception raised by methodClose or writeStatus inside finally
    * would replace the original one.
    */
   void runAndReturnStatus() throws Exception
   {
      logInvoke();
         
      AMethodOutputStream methodOutputStream = getOutputStream();

      int status = 0;
      // Starts as true so that any exception leaving runIt, before this flag is cleared, is
      // reported as 1 in the status frame.
      boolean error = true;
      String errorMessage = null;
      try
      {
         status = runIt(methodOutputStream);
         error = false;
      }
      catch (Exception e)
      {
         // getMessage may return null, and writeStatus then leaves the message part out.
         errorMessage = e.getMessage();
         throw e;
      }
      finally
      {
         // Close the method's standard output stream and return back status code to caller.

         methodOutputStream.methodClose();
          
         // Runs after methodClose so the status follows the method's own output on the response
         // stream.
         writeStatus(error, status, errorMessage);
      }
   }

   /**
    * Writes, for synchronous calls only, the error flag (1 or 0), then the status, then the length
    * and text of a nonempty message, each number through Utils.writeDotIntDot. For example, a call
    * that threw "boom" writes 1, 0, 4 and then boom, because status was never assigned. Readers
    * use the flag and the length to tell whether text follows.
    */
   private void writeStatus(boolean error, int status, String errorMessage) throws IOException
   {
      if(!m_launchAsync)
      {
         ServletOutputStream outputStream = m_response.getOutputStream();
   
         Utils.writeDotIntDot(outputStream, (error) ? 1 : 0);
         Utils.writeDotIntDot(outputStream, status);     
         
         // write error message if any
         if (errorMessage != null && errorMessage.length() > 0)
         {
            Utils.writeDotIntDot(outputStream, errorMessage.length());
            Utils.writeString(outputStream, errorMessage);        
         }
         outputStream.flush();
      }
   }
   
   private void logInvoke() throws Exception
   {
      StringBuffer sb = new StringBuffer();
      sb.append("HTTP request from ");
      sb.append(m_requestIP);
      sb.append(", invoking ");
      sb.append(m_namespace);
      sb.append(".");
      sb.append(getInvokeTarget());
      sb.append(", ARGUMENTS ");
      sb.append(extractArgsStringFromMap());
      
      Log.debug(this, sb.toString());
   }

   private AMethodOutputStream getOutputStream() throws Exception
   {
      if(m_launchAsync)
      {
         return new SinkOutputStream();
      }
      else
         return new MethodOutputStream(m_response.getOutputStream());
   }
  
   /**
    * Flattens the parameters so that each key becomes "-key" followed by all its values, in the
    * map's iteration order. For example, user=[a] and id=[1,2] give entries like -user, a, -id, 1,
    * 2. Every value must be a String array, as in a servlet parameter map.
    */
   private String extractArgsStringFromMap()
   {
      Vector v = new Vector();
      Iterator iter = m_paramMap.keySet().iterator();
      String key;
      String[] values;

      while (iter.hasNext())
      {
         key = (String) iter.next();
         v.add("-" + key);
         values = (String[]) m_paramMap.get(key);
         for (int i=0; i<values.length; i++)
         {
            v.add(values[i]);
         }
      }
      return v.toString();
   }

   protected abstract String getInvokeTarget();
   
   /**
    * Returns the status that is written back to synchronous callers. runAndReturnStatus closes the
    * stream passed in, so implementations must not rely on closing it themselves.
    */
   protected abstract int runIt(OutputStream methodOutputStream) throws Exception;
}
