package org.example;

import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.mthdservlet.TestMethods;

import java.io.PrintWriter;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A component outside the packages that discan.properties names: not a bean, so nothing is injected.
 */
@Component
public class OutsideBean implements IDfMethod
{
   @Autowired
   private TestMethods.Greeting m_greeting;

   public int execute(Map parameters, PrintWriter output)
   {
      // Prints "no bean" when nothing was injected, which is the case because org.example lies
      // outside the scanned packages.
      output.print(m_greeting == null ? "no bean" : "bean");
      return 0;
   }
}
