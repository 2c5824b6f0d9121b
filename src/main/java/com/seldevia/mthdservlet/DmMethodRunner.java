/*
 * Runs an IDmMethod by giving it the request parameters and the raw method output stream. Such
 * methods return no status, so runIt always reports 0 and only an exception marks the call as
 * failed.
 */
package com.seldevia.mthdservlet;

import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class DmMethodRunner extends AMethodRunner
{
   public DmMethodRunner(String namespace, 
                         String requestIP,   
                         boolean launchAsync,
                         Object methodObject,
                         HttpServletResponse response,
                         Map paramMap,
                         MethodConfig methodServletConfig) throws ServletException
   {
      super(namespace, requestIP, launchAsync, methodObject,
         response, paramMap, methodServletConfig);
   }
   
   protected String getInvokeTarget()
   {
      return "execute()";
   }

   protected int runIt(OutputStream methodOutputStream) throws Exception
   {
      IDmMethod dmMethodObject = (IDmMethod) m_methodObject;
      
      dmMethodObject.execute(m_paramMap, methodOutputStream);
      
      // The constant 0 means a synchronous caller cannot tell one successful run from another by
      // status.
      return 0;
   }
}
