/*
 * Static logging facade used throughout the servlet. A message passes only if its level is at or
 * above thisLevel, which stays INFO until initialize(true) lowers it to DEBUG. A passing message
 * goes to DfLogger when its level also reaches the root-logger level read by initialize. Otherwise
 * it is printed to standard output with a <DCTM><LEVEL> prefix.
 */
package com.seldevia.mthdservlet;

import com.seldevia.fc.common.DfLogger;

import org.apache.log4j.Level;

/**
 * This class provides logging capabilities
 * 
 */
public class Log
{

	/**
	 * No instances; every member is static.
	 */
	private Log()
	{}

	private static final String	LOG_DCTM	= "<DCTM>";

	private static final String	LOG_FATAL	= "FATAL";

	private static final String	LOG_ERROR	= "ERROR";

	private static final String	LOG_WARN	= "WARN";

	private static final String	LOG_INFO	= "INFO";

	private static final String	LOG_DEBUG	= "DEBUG";

	/**
	 * Threshold for this class; debug calls are dropped until initialize(true) sets it to DEBUG.
	 */
	private static Level		thisLevel	= Level.INFO;

	/**
	 * A passing message below this level bypasses DfLogger. For example, with dfcLevel WARN an
	 * info call prints "<DCTM><INFO> msg" to standard output.
	 */
	private static Level		dfcLevel	= Level.INFO;

	public static void debug(Object logger, String msg)
	{
		if (Level.DEBUG.isGreaterOrEqual(thisLevel))
			if (Level.DEBUG.isGreaterOrEqual(dfcLevel))
				DfLogger.debug(logger, msg, null, null);
			else
				displayMessage(LOG_DEBUG, msg);
	}

	public static void debug(Object logger, String msg, Throwable t)
	{
		if (Level.DEBUG.isGreaterOrEqual(thisLevel))
			if (Level.DEBUG.isGreaterOrEqual(dfcLevel))
				DfLogger.debug(logger, msg, null, t);
			else
				displayMessage(LOG_DEBUG, msg, t);
	}

	private static void displayMessage(String level, String msg)
	{
		displayMessage(level, msg, null);
	}

	/**
	 * The message goes to System.out, while printStackTrace writes the trace to System.err.
	 */
	private static void displayMessage(String level, String msg, Throwable t)
	{
		System.out.print(LOG_DCTM);
		System.out.print("<");
		System.out.print(level);
		System.out.print("> ");
		System.out.println(msg);
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	public static void error(Object logger, String msg)
	{
		if (Level.ERROR.isGreaterOrEqual(thisLevel))
			if (Level.ERROR.isGreaterOrEqual(dfcLevel))
				DfLogger.error(logger, msg, null, null);
			else
				displayMessage(LOG_ERROR, msg);
	}

	public static void error(Object logger, String msg, Throwable t)
	{
		if (Level.ERROR.isGreaterOrEqual(thisLevel))
			if (Level.ERROR.isGreaterOrEqual(dfcLevel))
				DfLogger.error(logger, msg, null, t);
			else
				displayMessage(LOG_ERROR, msg, t);
	}

	public static void fatal(Object logger, String msg)
	{
		if (Level.FATAL.isGreaterOrEqual(thisLevel))
			if (Level.FATAL.isGreaterOrEqual(dfcLevel))
				DfLogger.fatal(logger, msg, null, null);
			else
				displayMessage(LOG_FATAL, msg);
	}

	public static void fatal(Object logger, String msg, Throwable t)
	{
		if (Level.FATAL.isGreaterOrEqual(thisLevel))
			if (Level.FATAL.isGreaterOrEqual(dfcLevel))
				DfLogger.fatal(logger, msg, null, t);
			else
				displayMessage(LOG_FATAL, msg, t);
	}

	public static void info(Object logger, String msg)
	{
		if (Level.INFO.isGreaterOrEqual(thisLevel))
			if (Level.INFO.isGreaterOrEqual(dfcLevel))
				DfLogger.info(logger, msg, null, null);
			else
				displayMessage(LOG_INFO, msg);
	}

	public static void info(Object logger, String msg, Throwable t)
	{
		if (Level.INFO.isGreaterOrEqual(thisLevel))
		{
			if (Level.INFO.isGreaterOrEqual(dfcLevel))
				DfLogger.info(logger, msg, null, t);
			else
				displayMessage(LOG_INFO, msg, t);
		}
	}

	public static void initialize(boolean isDebugOn)
	{
		try
		{
			// dfcLevel is assigned first, so if reading it throws, thisLevel also keeps its old
			// value and debug stays off even when isDebugOn is true.
			dfcLevel = DfLogger.getRootLogger().getLevel();
			if (isDebugOn)
				thisLevel = Level.DEBUG;
			else
				thisLevel = Level.INFO;
		}
		catch (Exception e)
		{
			displayMessage(LOG_ERROR, "Unable to determine log level "
					+ e.getMessage());
		}
	}
	public static void warn(Object logger, String msg)
	{
		if (Level.WARN.isGreaterOrEqual(thisLevel))
			if (Level.WARN.isGreaterOrEqual(dfcLevel))
				DfLogger.warn(logger, msg, null, null);
			else
				displayMessage(LOG_WARN, msg);
	}

	public static void warn(Object logger, String msg, Throwable t)
	{
		if (Level.WARN.isGreaterOrEqual(thisLevel))
			if (Level.WARN.isGreaterOrEqual(dfcLevel))
				DfLogger.warn(logger, msg, null, t);
			else
				displayMessage(LOG_WARN, msg, t);
	}

}
