/*
 * Builds a URL class loader over the configured method locations and creates method objects from
 * it. The constructor expands each readable location into itself plus, for a directory, the
 * readable files MethodFilenameFilter accepts. It then sorts the list and passes it as URLs to a
 * loader whose parent is this class's own loader. The loader and the list are static, so the
 * newest MethodLoader replaces them for all instances. getMethodObjectEx first asks a Spring
 * application context for a bean and falls back to plain reflection through getMethodObject.
 */
package com.seldevia.mthdservlet;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class MethodLoader 
{
	private static URLClassLoader   s_loader                          = null;
	private static Vector           s_classpath                       = null;




	private static final String GET_APPLICATION_CONTEXT = "getApplicationContext";
	private static final String ANNOTATION_CONFIG_APP_CONTEXT_GENERATOR = 
			"com.emc.documentum.server.inject.AnnotationConfigAppContextGenerator";

	/**
	 * A null list throws NullPointerException with the URL[] class name as its message. An empty
	 * list gives a loader with no URLs of its own.
	 */
	public MethodLoader(Vector methodLocations)
			throws MissingResourceException, MalformedURLException 
			{

		if (methodLocations == null) {
			throw new NullPointerException(URL[].class.getName());
		}

		s_classpath = new Vector();

		// setup exterior method classpath
		MethodFilenameFilter filter = new MethodFilenameFilter();
		determineClasspath(methodLocations, filter);

		s_loader = new URLClassLoader( 
				toURLArray( s_classpath ), 
				MethodLoader.class.getClassLoader( ) );
			}

	/**
	 * Only readable paths count. A directory adds itself with a trailing separator plus each
	 * readable matching file inside it; a plain file adds only itself. listFiles returns null on
	 * an I/O error, and then that directory's files are skipped. The final sort is by string and
	 * sets the lookup order, e.g. /a/x.jar comes before /b/.
	 */
	private void determineClasspath(Vector methodLocations,
			MethodFilenameFilter filter) 
			{
		// determine all URL's for class loading
		String location;
		File f;

		Enumeration locations = methodLocations.elements();
		while (locations.hasMoreElements()) 
		{
			location = ( String ) locations.nextElement( );
			f = new File( location );

			// skip non-readable paths
			if ( !f.canRead( ) )
				continue;

			s_classpath.add( f.getAbsolutePath( ) + File.separatorChar );

			// does any jars at all exist in the dir specified?
			if ( !f.isDirectory( ) )
				continue;

			File[] jars = f.listFiles( filter );
			if (jars == null)
				continue;

			for ( int i = 0; i < jars.length; i++ ) 
			{
				if ( jars[i].canRead( ) )
					s_classpath.add( jars[i].getAbsolutePath( ) );
			}
		}

		// sort for a consistent ordering
		Collections.sort( s_classpath );
			}


	/**
	 * Joins the static class path with the platform path separator, and returns "" before any
	 * loader has been built.
	 */
	public String toString() 
	{
		if ( s_classpath == null )
			return "";

		Enumeration paths = s_classpath.elements( );
		StringBuffer sb = new StringBuffer( );

		String path;
		while ( paths.hasMoreElements( ) )
		{
			path = ( String ) paths.nextElement( );
			sb.append( path );
			if ( paths.hasMoreElements( ) )
				sb.append( File.pathSeparatorChar );
		}
		return sb.toString( );
	}

	/**
	 * Loads through the method loader, whose parent-first URLClassLoader delegation finds classes
	 * visible to the servlet before classes in the method locations.
	 */
	public Class getMethodClass(String strMethodObjName)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		if (Utils.isNull(strMethodObjName)) {
			throw new NullPointerException(
			"Fully Qualified ClassName not found");
		}

		return s_loader.loadClass(strMethodObjName);
	}

	/**
	 * Returns null when the class has no public constructor. Otherwise it calls the no-argument
	 * constructor, and Class.newInstance throws InstantiationException or IllegalAccessException
	 * when that constructor is missing or inaccessible.
	 */
	public Object getMethodObject(String strMethodObjName)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		Class clazz = getMethodClass(strMethodObjName);

		// checking classname
		Constructor[] methodConstructors = clazz.getConstructors();
		if (methodConstructors.length == 0) {
			return null;
		}

		return clazz.newInstance();
	}


	/**
	 * Obtains the method object as a bean from the application context,
	 * falling back to conventional loading if that fails.
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public Object getMethodObjectEx(String strMethodObjName)
			throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {

		// Class.forName resolves the name with MethodLoader's own class loader, so a class found
		// only in the method locations fails here. That failure, or any other exception such as a
		// missing bean, leads to getMethodObject.
		AnnotationConfigApplicationContext applicationContext = AnnotationConfigAppContextGenerator.getApplicationContext();
		Object bean;
		try {
			bean = applicationContext.getBean(Class.forName(strMethodObjName));
		} catch (Exception e) {
			Log.debug(this, e.getMessage(), e);
			Log.debug
				(this, "Could not load class "+strMethodObjName+" through DI framework, trying to load it by conventional means");
			bean = getMethodObject(strMethodObjName);
		}
		return bean;
	}

	/**
	 * Converts each path string with File.toURL, keeping the order; null input gives null and an
	 * empty vector gives an empty array.
	 */
	public static URL[] toURLArray(Vector fileLocations)
			throws MalformedURLException {
		if (fileLocations == null) {
			return null;
		}

		URL[] paths = new URL[fileLocations.size()];

		String fileLoc;
		Enumeration locs = fileLocations.elements();
		for (int i = 0; locs.hasMoreElements(); i++) {
			fileLoc = (String) locs.nextElement();
			paths[ i ] = new File( fileLoc ).toURL( );
		}

		return paths;
	}

}
