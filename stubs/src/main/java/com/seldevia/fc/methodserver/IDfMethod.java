/*
 * Stand-in for the repository client library, which can't be had here: the interface of the
 * methods that the servlet runs with their output as a PrintWriter.
 */
package com.seldevia.fc.methodserver;

import java.io.PrintWriter;
import java.util.Map;

public interface IDfMethod
{
   int execute(Map parameters, PrintWriter output) throws Exception;
}
