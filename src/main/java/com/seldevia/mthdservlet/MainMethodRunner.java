/*
 * Runs a method class that implements neither IDmMethod nor IDfMethod by calling its
 * main(String[]). runIt resolves the class through the configured method loader using m_namespace
 * and builds command-line style arguments from the user parameters. It then invokes main on
 * m_methodObject and reports status 0 whenever main returns without throwing.
 */
package com.seldevia.mthdservlet;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * This method runner invokes the main method.
 * 
 */
public class MainMethodRunner extends AMethodRunner
{
	/*
	 * @see com.seldevia.mthdservlet.AMethodRunner#AMethodRunner(String,String,boolean,Object,HttpServletResponse,Map,MethodConfig)
	 */
	public MainMethodRunner(String methodName, String host_id, boolean isLaunchAsync,
			Object methodObject, HttpServletResponse servletOut,
			Map paramMap, MethodConfig methodConfig) throws ServletException
	{
		super(methodName, host_id, isLaunchAsync, methodObject, servletOut, paramMap,
				methodConfig);
	}

	/*
	 * Returns "main()" as the name of the target of the 
	 * invocation for this runner.
	 * 
	 */
	protected String getInvokeTarget()
	{
		return "main()";
	}

	protected int runIt(OutputStream os) throws Exception
	{
		Method mainMtd = findMainImplementation(m_methodConfig.getMethodLoader().getMethodClass(m_namespace));
		String[] args = extractArgsForMainInvocation(m_paramMap);
		// Wrapping args in an Object[] makes Method.invoke pass the array as main's single
		// parameter. An exception thrown by main arrives wrapped in InvocationTargetException.
		mainMtd.invoke(m_methodObject, new Object[] { args });
		return 0;
	}

	/*
	 * Extract the parameters to be passed to main.
	 * 
	 */
	private String[] extractArgsForMainInvocation(Map paramMap)
	{
		// Each parameter becomes "-name" followed by all of its values, in the map's iteration
		// order; {a=[1,2], b=[x]} can yield -a 1 2 -b x. A name with an empty value array still
		// adds its flag.
		Vector mainArgs = new Vector();
		Set paramSet = paramMap.keySet();
		for (Iterator iterator = paramSet.iterator(); iterator.hasNext();)
		{
			String paramName = (String) iterator.next();
			mainArgs.add("-" + paramName);
			String[] tmpParamVals = (String[]) paramMap.get(paramName);
			for (int i = 0; i < tmpParamVals.length; i++)
				mainArgs.add(tmpParamVals[i]);
		}
		return (String[]) mainArgs.toArray(new String[mainArgs.size()]);
	}

	private Method findMainImplementation(Class mthdClass)
			throws ServletException
	{
		// getDeclaredMethods sees only methods declared on this class itself, so a main inherited
		// from a superclass is not found.
		Method[] mthds = mthdClass.getDeclaredMethods();
		Method mainMethod = null;
		for (int i = 0; i < mthds.length; i++)
		{
			// Matches on the name and an exact String[] parameter list; the first such declared
			// method wins, static or not.
			if (mthds[i].getName().equals("main")
					&& Arrays.equals(mthds[i].getParameterTypes(), new Class[] { String[].class }))
			{
				mainMethod = mthds[i];
				break;
			}
		}
		if (mainMethod == null)
		{
			String errStr = "Java class must implement IDmMethod or IDfMethod interface "
					+ "or have a main() method.";
			Log.error(this,errStr);
			throw new ServletException(errStr);
		}
		return mainMethod;
	}

}
