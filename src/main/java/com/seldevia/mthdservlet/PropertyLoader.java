package com.seldevia.mthdservlet;

import java.io.InputStream;
import java.util.Properties;

public class PropertyLoader
{
    private PropertyLoader() {}

    /**
     * Loads the properties configuration resource from the given path.
     *
     * @param filePath configuration properties file path
     * @param clazz The Class object relative to which the class loader should
     * delegate.
     */
    public static Properties getProperties( String filePath, Class clazz )
            throws Exception {
        Properties props = new Properties( );
        System.out.println( "Loading configuration :" + filePath );
        try ( InputStream in = ClassLoaderUtils
                .getResourceAsStream( filePath, clazz) )
        {
            props.load( in );
        }
        System.out.println( "Loading configuration completed." );
        return props;
    }

}
