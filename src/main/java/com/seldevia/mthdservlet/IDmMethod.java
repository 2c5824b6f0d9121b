package com.seldevia.mthdservlet;

import java.io.OutputStream;
import java.util.Map;

/**
 * This interface must be implemented by classes
 * that are invoked as methods.
 * 
 */
public interface IDmMethod {
	/**
	 * Implementations may throw any exception, checked ones included.
	 */
	public void execute(Map paramData, OutputStream os)
			throws Exception;
}
