/*
 * Receives HTTP POST calls that name a Java method and runs it. Before running it, the servlet
 * checks the request's digital signature, or, when signature failure is tolerated through an
 * environment variable, the caller's IP address. Reserved control parameters are then read, and
 * all other parameters are passed to a runner chosen by the type of the loaded method object. init
 * must complete first: it loads MethodConfig, rebuilds the signature validator over it and creates
 * the module loader. GET returns only a static HTML banner.
 */
package com.seldevia.mthdservlet;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.IDfMethod;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet of the Documentum Java Method Server that invokes Java methods
 * requested through HTTP Post.
 * 
 */

public class DoMethod extends HttpServlet
{
    static final long	serialVersionUID							= 48542178841947L;				

	/**
	 * Shared by the signature validator, the runners and the IP check; it also carries the
	 * debug-tracing flag that every POST resets from __debug_trace__.
	 */
	private MethodConfig		m_methodConfig								= null;					

	/**
	 * Null until init succeeds; getMethodObject consults it first when resolving a method_verb.
	 */
	private ModuleLoader		m_moduleLoader								= null;					

	/**
	 * Verifies the reconstructed query string against the signature and the install owner name
	 * taken from m_methodConfig.
	 */
	private DigitalSignatureValidator		m_signatureValidator				= null;					

	private static final String	HTTP_CONTENT_TYPE_HEADER_NAME				= "Content-Type";

	/**
	 * Sent, together with the BINARY transfer-encoding header, on each POST response before the
	 * runner writes its output.
	 */
	private static final String	HTTP_METHOD_RESPONSE_CONTENT_TYPE			= "X-EMC/dm_method_response";

	private static final String	HTTP_CONTENT_TRANSFER_ENCODING_HEADER_NAME	= "Content-Transfer-Encoding";

	private static final String	HTTP_BINARY_ENCODING						= "BINARY";

	public DoMethod()
	{
	    // Creating both objects here makes the fields non-null from construction; init then loads
	    // the configuration and replaces the validator.
	    m_methodConfig = new MethodConfig();
	    m_signatureValidator = new DigitalSignatureValidator(m_methodConfig);
	}

	public void init(ServletConfig config) throws ServletException
	{
		// Lets HttpServlet keep the config so getServletConfig returns it.
		super.init(config);

		try
		{
		    m_methodConfig.init(config);
	        // Need to reinit the signature validator as the signature value maybe set/read in MethodConfig 
	        m_signatureValidator = new DigitalSignatureValidator(m_methodConfig);
		} catch (Exception e)
		{
			Log.error(this,"Could not start Documentum Java Method Server",e);
			// Throwing from init keeps the container from putting this servlet into service, so no
			// POST reaches doPost with a half-loaded configuration.
			throw new ServletException(e);
		}
		try
		{
			m_moduleLoader = new ModuleLoader();
		}
		catch (DfException e)
		{
			Log.error(this,"Documentum Java Method Server - could not create module loader",e);
			// Without a module loader every method lookup would fail, so startup is aborted here
			// too.
			throw new ServletException(e);
		}
	}

	/**
	 * Handles HTTP Post requests from Content Server
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		// Must come before the first getParameter call on this request, because the container
		// ignores an encoding change once parameters have been parsed, and non-ASCII values would
		// then decode with the wrong charset.
		request.setCharacterEncoding("UTF-8");		
        
		// Has to be called every time to make sure that the debug trace is reset according to parameter
		initHttpPostDebugTracing(request);		
        
		boolean isAllowed = false;
		try
        {
            // Returns false when a signing input is missing or verification fails. A
            // ServletException it throws, for example for a missing __dm_docbase__ or an unknown
            // signed name, lands in the catch below and also counts as a failure.
            isAllowed = validateDigitalSignature(request);
            
        }
        catch (Exception e)
        {
            isAllowed = false;
            Log.error(this, "Failed to validate digital signature: " + e.getMessage());
        }

        if (!isAllowed)
        {
            // A failed check rejects the request unless the process environment sets
            // DM_IGNORE_DIGSIG_FAILURE to exactly "1"; "true" or "yes" do not count. With "1", the
            // request goes on to the IP check below.
            String envValue = System.getenv("DM_IGNORE_DIGSIG_FAILURE");
            if (envValue == null|| !envValue.equals("1"))
            {
                String errStr = "Digital signature Validation Failed.";
                Log.error(this, errStr);        		    
                throw new ServletException(errStr);
            }
            Log.debug(this, "DM_IGNORE_DIGSIG_FAILURE is set to 1");
        }
			
		String remoteAddr = null;
		// With a verified signature the caller's address is used as is; without one,
		// validateRequestIPAddress must accept the address or it throws, ending the request.
		if (isAllowed)
		{
            remoteAddr = request.getRemoteAddr();			
		} else {
	        remoteAddr = validateRequestIPAddress(request);			
		}

		// Each of the three getters for method_verb, __dm_docbase__ and __dm_server_config__
		// throws ServletException when its parameter is missing, so such a request ends before any
		// response header is set.
		String method_verb = getNamespace(request);
		
		boolean isLaunchAsync = getIsAsyncLaunchType(request);
		
		boolean traceCurrent = getMethodTrace(request);
		boolean printStackTrace = getStackTrace(request);
		String docbaseName = getDocbase(request);
		String serverConfigName = getServerConfig(request);
		Map paramsMap = extractUserParams(request);
		
		// Headers are set before invokeMethod so they are in place before the runner starts
		// writing the body.
		response.setHeader(HTTP_CONTENT_TYPE_HEADER_NAME, HTTP_METHOD_RESPONSE_CONTENT_TYPE);
		response.setHeader(HTTP_CONTENT_TRANSFER_ENCODING_HEADER_NAME,
				HTTP_BINARY_ENCODING);
		
		invokeMethod(method_verb, remoteAddr, isLaunchAsync, response, paramsMap, docbaseName, 
		             serverConfigName, traceCurrent, printStackTrace);
	}

	/**
	 * Presence alone turns tracing on: __trace_current_method__=0 or an empty value still returns
	 * true.
	 */
	private boolean getMethodTrace(HttpServletRequest request)
	{
	    boolean traceCurrent = false;
		String traceParam = request.getParameter("__trace_current_method__");
		if (traceParam != null)
		    traceCurrent = true;
		return traceCurrent;
	}

	/**
	 * Stack traces default to on; only the value F, in either case, turns them off, so "false" or
	 * "N" leave them on. invokeMethod uses this only when handling SocketException.
	 */
	private boolean getStackTrace(HttpServletRequest request)
	{
		String printStackTraceStr = request
				.getParameter("__print_stack_trace__");
		boolean printStackTrace = true;
		if ((!Utils.isNull(printStackTraceStr))
				&& printStackTraceStr.equalsIgnoreCase("F"))
			printStackTrace = false;
		return printStackTrace;
	}

	/**
	 * Handles HTTP Get requests
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		request.setCharacterEncoding("UTF-8");
		
		StringBuffer sbOut = new StringBuffer();
		sbOut
				.append("<html><title>Documentum Java Method Server</title>");
		sbOut.append("<body>");
		sbOut.append("<font face=\"Verdana, Arial\" size=\"-1\">");
		sbOut.append("<p>Documentum Java Method Server</p>");
		sbOut.append("</body></html>");

		// The character count matches the byte count only because every character of this page is
		// ASCII.
		response.setContentLength(sbOut.length());
		PrintWriter out = response.getWriter();
		out.print(new String(sbOut));
		out.close();
	}

	private void traceMethod(String methodName, String message)
	{
		// Logged at INFO rather than DEBUG, so trace lines appear whenever Log passes INFO; the
		// thread name separates lines from concurrent requests.
		Log.info(this,"[" + Thread.currentThread().getName() + ":Method name=" + methodName + "] " + message);
	}

	private void invokeMethod(String method_verb, String host_id,
			boolean launch_async, HttpServletResponse out,
			Map paramMap, String docbaseName, String serverConfigName,
			boolean traceCurrent, 
			boolean printStackTrace)
			throws ServletException
	{
		// Either the config-wide flag set from __debug_trace__ or the per-request
		// __trace_current_method__ flag turns on the trace lines below.
		boolean traceMethod = false;
		// Tracing is on if either of them is true
		if (m_methodConfig.isTracingEnabled() || traceCurrent)
			traceMethod = true;

		try
		{
			AMethodRunner methodRunner = null;
			Object mtd = getMethodObject(method_verb, docbaseName, serverConfigName);
			if (traceMethod)
				traceMethod(method_verb, " Successfully located java method/module");

			// Interfaces are tested in this order, so a class implementing both IDfMethod and
			// IDmMethod runs through DfMethodRunner. Anything else falls to MainMethodRunner,
			// which throws if the class has no main(String[]).
			if (mtd instanceof IDfMethod)
			{
				methodRunner = new DfMethodRunner(method_verb, host_id, launch_async, mtd, out,
						paramMap, m_methodConfig);
				if (traceMethod)
					traceMethod(method_verb, " Is an instance of IDfMethod");
			}
			else if (mtd instanceof IDmMethod)
			{
				methodRunner = new DmMethodRunner(method_verb, host_id, launch_async, mtd, out,
						paramMap, m_methodConfig);
				if (traceMethod)
					traceMethod(method_verb, " Is an instance of IDmMethod");
			}
			else
			{
				methodRunner = new MainMethodRunner(method_verb, host_id, launch_async, mtd, out,
						paramMap, m_methodConfig);
				if (traceMethod)
					traceMethod(method_verb, " Invoking main");
			}

			long startTime = 0;
			
			if (traceMethod)
			{
				traceMethod(method_verb, " Preparing to execute.");
				startTime = System.currentTimeMillis();
			}
			// The returned status is not used here; only an exception changes the outcome of the
			// request.
			methodRunner.runAndReturnStatus();
			if (traceMethod)
			{
				long endTime = System.currentTimeMillis();
				// Integer division truncates to whole seconds: a run of 2,999 ms is reported as 2
				// secs, and anything under a second as 0.
				long totalTime = (endTime - startTime) / 1000;
				traceMethod(method_verb, " Completed executing. Total Time Taken: " + totalTime + " secs");
			}
		} catch (SocketException se) {
			// only display a stack trace when requested
			if (printStackTrace)
			{
				// When stack traces are requested, a SocketException is logged with its trace and
				// rethrown. Otherwise only a short line is logged and doPost returns normally.
				Log.error(this,"Exception invoking " + method_verb + ".",se);
				throw new ServletException(se.toString());
			}
			else
			{
				Log.error(this,"Method " + method_verb + " did not finish sending a response to the Content Server ");
			}
		} catch (Exception e)
		{
			// Any other failure, including a ServletException from lookup or the runner, is
			// rethrown as a new ServletException carrying only the original's toString; the full
			// stack survives only in this log line.
			Log.error(this,"Exception invoking " + method_verb + ".", e);
			throw new ServletException(e.toString());
		}
		
	}

	/**
	 * Modules the loader already knows for this docbase go straight to it. Otherwise the method
	 * loader's class path lookup runs first, and a null result or an exception there falls back to
	 * the module loader. If that fallback throws DfException, the class path exception is rethrown
	 * rather than the module one.
	 */
	private Object getMethodObject(String method_verb, String docbaseName, String serverConfigName ) throws Exception
	{
		Object mtd = null;
		
		if (m_moduleLoader.isKnownModule(docbaseName, method_verb))
			mtd = m_moduleLoader.getMethodObject(docbaseName, serverConfigName, method_verb);
		else 
		{
			try
			{
				// try to find it in the classpath
				mtd = m_methodConfig.getMethodLoader().getMethodObjectEx(method_verb);
				if (mtd == null)
					mtd = m_moduleLoader.getMethodObject(docbaseName, serverConfigName, method_verb);
			} 
			catch (Exception e)
			{
				// do one final attempt to find it as a module, if this fails, then report
				// the previous exception
				try
				{
					// Only DfException is caught here; any other exception from the module loader
					// propagates in place of the original.
					mtd = m_moduleLoader.getMethodObject(docbaseName, serverConfigName, method_verb);
				}
				catch (DfException ee)
				{
					Log.error(this,"Exception attempting to load module " + method_verb + ".",ee);
					throw e;
				}
			}		
		}
		return mtd;
	}

	/*
	 * Extract the user parameters
	 */
	private Map extractUserParams(HttpServletRequest request)
	{
		// Copies every parameter except the nine reserved control names, matched
		// case-insensitively, keeping all values as the request's String[]. For example,
		// a=1&a=2&METHOD_VERB=x gives {a=[1,2]}.
		Map paramMap = new HashMap();
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements())
		{
			String paramName = (String) paramNames.nextElement();
			String[] paramValues = request.getParameterValues(paramName);
			if (paramName.equalsIgnoreCase("method_verb")
					|| paramName.equalsIgnoreCase("launch_async")
					|| paramName.equalsIgnoreCase("__trace_current_method__")
					|| paramName.equalsIgnoreCase("__print_stack_trace__")
					|| paramName.equalsIgnoreCase("__dm_docbase__")
					|| paramName.equalsIgnoreCase("__dm_server_config__")
					|| paramName.equalsIgnoreCase("__signature_params__")
					|| paramName.equalsIgnoreCase("__debug_trace__")
					|| paramName.equalsIgnoreCase("__digital_signature__")
			)
				continue;
			paramMap.put(paramName, paramValues);
		}
		return paramMap;
	}

	/*
	 * parameter flag launch_async indicates if should run method asynchronously
	 * or not.
	 */
	private boolean getIsAsyncLaunchType(HttpServletRequest request)
	{
		// Presence alone requests an async launch; launch_async=false still returns true.
		boolean launch_async = false;
		String launch_async_val = request.getParameter("launch_async");
		if (launch_async_val != null)
			launch_async = true;

		return launch_async;
	}

	/*
	 * Parameter method_verb indicates the name of the java method to invoke.
	 */
	private String getNamespace(HttpServletRequest request)
			throws ServletException
	{
		String method_verb = request.getParameter("method_verb");
		if (Utils.isNull(method_verb))
		{
			String errStr = "method_verb to invoke Java method not specified.";
			Log.error(this,errStr);    		
			throw new ServletException(errStr);
		}

		return method_verb;
	}

	/*
	 * Parameter __dm_docbase__ indicates the name of the Documentum
	 * repository for which the Java method must be invoked.
	 */
	private String getDocbase(HttpServletRequest request)
			throws ServletException
	{
		String docbase_name = request.getParameter("__dm_docbase__");
		if (Utils.isNull(docbase_name))
		{
			String errStr = "__dm_docbase__ to invoke Java method not specified.";
			Log.error(this, errStr);    		
			throw new ServletException(errStr);
		}

		return docbase_name;
	}

	/*
	 * Parameter __dm_server_config__ indicates the name of the
	 * server config of the Documentum repository in
	 * which the Java method must be invoked.
	 */
	private String getServerConfig(HttpServletRequest request)
			throws ServletException
	{
		String method_server_config_name = request
				.getParameter("__dm_server_config__");
		if (Utils.isNull(method_server_config_name))
		{
			String errStr = "__dm_server_config__ to invoke Java method not specified.";
			Log.error(this,errStr);    		
			throw new ServletException(errStr);
		}

		return method_server_config_name;
	}

	/*
	 * Parameter __signature_params__ contains a comma separated list of
	 * the names of the digitally signed query parameters, in signed order.
	 * It is used to reconstruct the query string to verify the digital
	 * signature. A missing value is only logged; the signature then
	 * cannot be verified.
	 * 
	 */
	private String getSignatureParams(HttpServletRequest request)
			throws ServletException
	{
		String method_signature_params = request
				.getParameter("__signature_params__");
		if (Utils.isNull(method_signature_params))
		{
			String logErr = "__signature_params__ to invoke Java method not specified.";
			Log.error(this,logErr);
		}

		return method_signature_params;
	}

	/*
	 * Initialize whether debug trace should be turned on
	 * 
	 */
	private void initHttpPostDebugTracing(HttpServletRequest request)
			throws ServletException
	{
		String debug_trace = request.getParameter("__debug_trace__");
		{
			// Both flags are cleared first. They are set again only for 1, y, yes, t or true, with
			// the letters in any case, so "on" or "2" leave tracing off. The config flag also
			// gates the debug lines in constructQueryString and validateDigitalSignature.
			m_methodConfig.setIsTracingEnabled(false);
			m_signatureValidator.setIsTracingEnabled(false);
			if (!Utils.isNull(debug_trace)
					&& (   debug_trace.equals("1")
						|| debug_trace.equalsIgnoreCase("y")
						|| debug_trace.equalsIgnoreCase("yes")
						|| debug_trace.equalsIgnoreCase("t")
						|| debug_trace.equalsIgnoreCase("true")
						)
			)
			{
				if(!m_methodConfig.isTracingEnabled())
				{
					m_methodConfig.setIsTracingEnabled(true);
					m_signatureValidator.setIsTracingEnabled(true);
				}
				
			}
		}
	}

	/*
	 * Parameter digital_signature contains the digital signature of the docbase.
	 * 
	 */
	private String getDigitalSignatureVal(HttpServletRequest request)
			throws ServletException
	{
		String signature = request.getParameter("__digital_signature__");
		if (Utils.isNull(signature))
		{
		    Log.error(this,  "__digital_signature__ to invoke Java method not specified.");
		}

		return signature;
	}
	
	/*
	 * Check if the source of the HTTP POST request is legal, 
	 * by checking whether the ip address is among the configured IP addresses
	 * 
	 */
	private String validateRequestIPAddress(HttpServletRequest request)
	throws ServletException
	{
		String remoteAddr = request.getRemoteAddr();
		// With IP checking off, any address is returned unchecked. On a miss, refreshIPs runs once
		// and the lookup repeats; only a second miss rejects the request.
		if (m_methodConfig.checkIPAddresses())
		{
			if (!m_methodConfig.getIPAddresses().contains(remoteAddr))
			{
				m_methodConfig.refreshIPs();
				if (!m_methodConfig.getIPAddresses().contains(remoteAddr))
				{
					String errStr = "Request originated from illegal IP Address:" + remoteAddr;
					Log.error(this, errStr);
					throw new ServletException(errStr);
				}
			}
		}
		return remoteAddr;
	}
	
	/*
	 * Determines if an argument to this http servlet represents a real request parameter name
	 * 
	 */
	private boolean isHttpRequestParamName(HttpServletRequest request, String paramName)
	{
		boolean found = false;
		Enumeration e = request.getParameterNames();
		// Compares exactly and case-sensitively against the request's parameter names; a name that
		// Utils.isNull rejects returns false without scanning.
		while ((e != null) && (e.hasMoreElements()) && (!Utils.isNull(paramName)))
		{
			String httpParamName = (String)e.nextElement();
			if (httpParamName.equals(paramName))
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
	/*
	 * Construct the query string to be verified
	 * 
	 */
	private String constructQueryString(HttpServletRequest request)
	throws ServletException
	{
		// Get the signature params
		String signatureParams = getSignatureParams(request);
		if(m_methodConfig.isTracingEnabled()) {Log.debug(this, "constructQueryString(): signatureParams=" + signatureParams);}
		
		String queryString = "";
		Map indexMap = new HashMap();
		
		// signatureParams can be null
		if (!Utils.isNull(signatureParams))
		{
			// Each comma-separated token is a parameter name in signed order. StringTokenizer
			// skips empty tokens, so "a,,b" yields a then b.
			StringTokenizer st = new StringTokenizer(signatureParams, ",");
			while ((st != null) && (st.hasMoreTokens()))
			{
				String paramName = st.nextToken();				
				String decodedParamName = paramName;
				if(m_methodConfig.isTracingEnabled()) {Log.debug(this, "constructQueryString(): paramName=" + paramName);}

				// A listed name that is absent from the request is tried URL-decoded. If the
				// decoded form is also absent, the ServletException aborts reconstruction and
				// doPost treats the signature as failed. The raw token, not the decoded name, goes
				// into the query string and the index map.
				if ((request.getParameterValues(paramName) == null) && (!isHttpRequestParamName(request, paramName)))
				{
				    // the name may be URL-encoded; try the decoded form
					try
					{
						decodedParamName = URLDecoder.decode(paramName, "UTF-8");
						if (isHttpRequestParamName(request, decodedParamName))
						{
							if(m_methodConfig.isTracingEnabled()) {Log.debug(this, "constructQueryString(): decodedParamName=" + decodedParamName);}
						}
						else
						{
							String errStr = paramName + " is not a parameter in HTTP request.";
							throw new ServletException(errStr);
						}
					} catch (UnsupportedEncodingException e)
					{
						decodedParamName = paramName;
					}
				}

				// Get the next index of params in security signed order.
				int index = 0;
				// indexMap counts uses of each name so that a name listed several times takes
				// successive values. For "a,b,a" with a=[x,y], the first a finds no entry, uses
				// index 0 (x) and stores "0"; the second a reads "0", increments it to 1 and uses
				// y.
				String tmpIndex = (String)indexMap.get(paramName);
				if (!Utils.isNull(tmpIndex))
				{
					try
					{
						index = Integer.parseInt(tmpIndex);
					}
					catch (Exception e)
					{
						Log.error(this, "Failed to parse Integer: " + tmpIndex + ": " + e.getMessage());
					}
					index++;
				}
				
				String[] paramVals = request.getParameterValues(decodedParamName);
				// When a name has fewer values than listings, nothing is appended for the extra
				// listing, but its index is still stored below so later listings keep advancing.
				if((paramVals != null) && (index < paramVals.length) && (paramVals[index] != null))
				{
					try
					{
						if(m_methodConfig.isTracingEnabled()) {Log.debug(this, "constructQueryString(): paramVals["+ index + "]=" + paramVals[index]);}
						// Values are re-encoded as UTF-8 with URLEncoder, so a space becomes + in
						// the string passed to the verifier.
						String encodedParamValue = URLEncoder.encode(paramVals[index], "UTF-8");
						if(m_methodConfig.isTracingEnabled()) {Log.debug(this, "constructQueryString(): encodedParamValue=" + encodedParamValue);}
						queryString += paramName + "=" + encodedParamValue + "&";
					} catch (UnsupportedEncodingException e)
					{
					}
				}
				indexMap.put(paramName, index+"");
			}
			if ((queryString != null) && (queryString.endsWith("&")))
			{
				// Drops the one trailing & left by the loop, so "a=x&b=1&" becomes "a=x&b=1". With
				// no names listed the string stays empty.
				queryString = queryString.substring(0, queryString.length() - 1);
			}
		}
		if(m_methodConfig.isTracingEnabled()) {Log.debug(this, "constructQueryString(): queryString=" + queryString);}
		return queryString;
	}
	
	/*
	 * Validate the digital signature of the docbase
	 * 
	 */
	private boolean validateDigitalSignature(HttpServletRequest request)
	throws ServletException
	{
		boolean isLegal = true;
		// getDocbase throws when __dm_docbase__ is missing, and constructQueryString throws for an
		// unknown signed name; both propagate to doPost, which counts them as a failed check. A
		// missing signature, install owner or query string returns false instead.
		String docbaseName = getDocbase(request);
		String signature = getDigitalSignatureVal(request);
		String installOwnerName = m_methodConfig.getDocbaseInstallOwnerName();
		String queryString = constructQueryString(request);
		
		if(m_methodConfig.isTracingEnabled())
		{
			Log.debug(this, "validateDigitalSignature(): docbaseName=" + docbaseName);
		    Log.debug(this, "validateDigitalSignature(): signature=" + signature + ", signature.length()=" + (signature != null ? signature.length() : 0));
		    Log.debug(this, "validateDigitalSignature(): installOwnerName=" + installOwnerName);
		    Log.debug(this, "validateDigitalSignature(): queryString=" + queryString + ", queryString.length()=" + (queryString != null ? queryString.length() : 0));
		}
		
		// Return if any parameter is null
		if (    Utils.isNull(docbaseName)
			 || Utils.isNull(signature)
			 || Utils.isNull(installOwnerName)
			 || Utils.isNull(queryString)
		   )
		{
			return false;
		}
		
		try
		{
			// A DfException from verification is logged and counted as a failed signature rather
			// than propagated.
			isLegal = m_signatureValidator.verifyDigitalSignature(docbaseName, installOwnerName, queryString, signature);
	    } catch (DfException e)
		{
			Log.error(this, "Failed to verify digital signature: " + e.getMessage());
			isLegal = false;
		}
		
		return isLegal;
	}
	
}
