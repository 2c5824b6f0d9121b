/*
 * Reads the servlet's init parameters into the settings the method servlet runs with: tracing,
 * repository names, allowed client IP addresses, method class locations, IP checking, install
 * owner and key refresh interval. init must run once before any getter is used. It seeds the host
 * name and IP lists with the local host and loopback addresses, then asks the DFC client for each
 * repository's server hosts and resolves them to more IPs. The method locations feed a new
 * MethodLoader, whose class path showClasspath logs. Tracing, install owner and refresh interval
 * live in static fields, so the last init to run sets them for every instance.
 */
package com.seldevia.mthdservlet;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;

public class MethodConfig
{

    /**
     * Added to m_IPAddresses in initIPAddresses beside the local host's own address, so both IPv4
     * and IPv6 loopback forms are in the list.
     */
    private static final String LOOPBACK_IP = "127.0.0.1";
    private static final String LOOPBACK_IPV6 = "0:0:0:0:0:0:0:1";

    /**
     * A trace value of "true" or its first letter "t", in any case, enables tracing; see
     * initTracing.
     */
    private static final String PARAM_NAME_TRACE = "trace",
            PARAM_VALUE_TRACE = "true";

    /**
     * Prefix, matched case-insensitively: every init parameter whose name starts with it supplies
     * one repository name, e.g. both docbase-1 and docbase-main.
     */
    private static final String PARAM_NAME_DOCBASE = "docbase-";

    /**
     * A prefix rather than an exact name: methodlocation, methodlocation2 and so on each add one
     * location.
     */
    private static final String PARAM_NAME_METHOD_LOCATION = "methodlocation";

    /**
     * Prefix for manually listed client addresses; ip-1, ip-2 and so on each add one entry.
     */
    private static final String PARAM_NAME_IP = "ip-";

    /**
     * check-ip set to "false" or "f", in any case, turns IP checking off; any other value, or no
     * value, leaves it on.
     */
    private static final String PARAM_NAME_IP_CHECK = "check-ip",
            PARAM_VALUE_IP_CHECK = "false";

    private static final String PARAM_DOCBASE_INSTALL_OWNER_NAME = "docbase_install_owner_name";

    private static final String PARAM_PUBLIC_KEY_REFRESH_INTERVAL = "public_key_refresh_interval";

    // 5 minutes
    static final long                  DEFAULT_PUBLIC_KEY_REFRESH_INTERVAL = 1000 * 60 * 5;

    /**
     * Filled by initIPAddresses; these are static, so each init overwrites them for every
     * instance.
     */
    private static InetAddress         localHost                           = null;
    private static String              localHostName                       = null;
    private static String              localHostIP                         = null;

    /**
     * In insertion order: local host IP, the two loopbacks, IPs resolved from repository server
     * hosts, then ip- parameter values.
     */
    private        Vector              m_IPAddresses = null;

    private static String              s_installOwnerName                  = null;

    /**
     * Local host name first, then each new server host name found in a repository's server map.
     */
    private        Vector              m_hostNames                 = null;
    private        Vector              m_docbaseNames              = null;

    /**
     * Defaults to true; only initIPCheck can clear it.
     */
    private boolean m_checkIPAddresses = true;


    private static boolean             s_isTracingEnabled                  = false;
    private        Vector              m_methodLocations           = null;


    /**
     * Held in milliseconds, although the init parameter is given in minutes.
     */
    private static long s_publicKeyRefreshInterval = DEFAULT_PUBLIC_KEY_REFRESH_INTERVAL;

    /**
     * Package-visible and null until init has passed assertMethodLocationsExist.
     */
    MethodLoader m_methodLoader = null;
    IDfClient m_dfcClient        = null;

    public void init( ServletConfig config )
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, MalformedURLException
    {
        // The vectors must exist first, because initIPAddresses and populateDocbaseNames add to
        // them.
        createVectors();
        initTracing( config );
        // Seeds the host name and IP lists with the local host and loopbacks before any repository
        // hosts are added.
        initIPAddresses();
        // The DFC client must be ready before populateDocbaseNames, whose server-map lookups are
        // skipped while m_dfcClient is null.
        initDFC();

        populateDocbaseNames( config );
        populateIPs( config );
        populateMethodLocations( config );
        initIPCheck( config );
        initDocbaseInstallOwner( config );

        initPublicKeyRefreshInterval( config );

        // Fails init with InstantiationException before the loader is built when no methodlocation
        // parameter supplied a value.
        assertMethodLocationsExist();
        m_methodLoader = new MethodLoader( m_methodLocations );
        Log.info( this, "Docbase Names = "
                + getCommaSeparatedString( m_docbaseNames ) );
        Log
                .info( this, "Host Names = "
                        + getCommaSeparatedString( m_hostNames ) );
        Log.info( this, "Docbase Install Owner Name = "
                + s_installOwnerName );
        if ( m_checkIPAddresses )
        {
            Log.info
                    (
                            this,
                            "IP Addresses = "
                            + getCommaSeparatedString( m_IPAddresses )
                    );
        }
        else
        {
            Log.info
                    (
                            this,
                            "No IP Address check"
                    );
        }

        Log.info( this, "Java Method Dir = "
                + getCommaSeparatedString( m_methodLocations ) );
        showClasspath();
    }

    /**
     * Logs the platform's literal class path variable reference followed by the loader's entries,
     * e.g. $CLASSPATH:/opt/m/:/opt/m/a.jar on Unix. It needs m_methodLoader, so it only works once
     * init has built the loader.
     */
    public void showClasspath()
    {
        StringBuffer sb = new StringBuffer();

        if ( Utils.isWindows() )
        {
            sb.append( "%CLASSPATH%" );
        }
        else
        {
            sb.append( "$CLASSPATH" );
        }

        String s = m_methodLoader.toString();
        if ( !Utils.isNull( s ) )
        {
            sb.append( File.pathSeparatorChar );
            sb.append( s );
        }

        Log.info( this, "DoMethod CLASSPATH=" + sb.toString() );
    }

    // ----------------------------------------
    // throw Exception if no method locations specified.
    // ----------------------------------------
    private void assertMethodLocationsExist()
            throws InstantiationException
    {
        if ( m_methodLocations.size() == 0 )
            throw new InstantiationException(
                    "methodlocation not specified in web.xml, MethodLoader class could not be instantiated." );
    }



    /**
     * Scans every init parameter name rather than looking up one fixed name, so any number of
     * methodlocation-prefixed parameters is accepted. MethodLoader sorts the result later, so the
     * order of enumeration does not matter.
     */
    private void populateMethodLocations( ServletConfig config )
    {
        Enumeration names = config.getInitParameterNames();
        String name, value;
        while ( names.hasMoreElements() )
        {
            name = ( String ) names.nextElement();
            if ( Utils.isNull( name ) )
                continue;

            if ( name.toLowerCase().startsWith( PARAM_NAME_METHOD_LOCATION ) )
            {
                value = config.getInitParameter( name );
                if ( !Utils.isNull( value ) )
                {
                    // Don't add a directory twice
                    if ( m_methodLocations == null
                            || !m_methodLocations.contains( value ) )
                        m_methodLocations.add( value );
                }
            }
        }
    }

    /**
     * Each docbase- value is stored once, but the server-host lookup runs again for every matching
     * parameter, including repeats of the same value.
     */
    private void populateDocbaseNames( ServletConfig config )
    {
        Enumeration names = config.getInitParameterNames();
        String name, value;
        while ( names.hasMoreElements() )
        {
            name = ( String ) names.nextElement();
            if ( Utils.isNull( name ) )
                continue;

            if ( name.toLowerCase().startsWith( PARAM_NAME_DOCBASE ) )
            {
                value = config.getInitParameter( name );
                if ( !Utils.isNull( value ) )
                {
                    // Don't add a docbase twice
                    if ( m_docbaseNames == null
                            || !m_docbaseNames.contains( value ) )
                        m_docbaseNames.add( value );
                    obtainValidIPsForDocbase( value );
                }
            }
        }
    }

    /**
     * Entries are trimmed before they are stored and are appended after the addresses found
     * automatically.
     */
    private void populateIPs( ServletConfig config )
    {
        Enumeration names = config.getInitParameterNames();
        String name, value;
        while ( names.hasMoreElements() )
        {
            name = ( String ) names.nextElement();
            if ( Utils.isNull( name ) )
                continue;

            if ( name.toLowerCase().startsWith( PARAM_NAME_IP ) )
            {
                value = config.getInitParameter( name );

                if ( !Utils.isNull( value ) )
                {
                    // Add value if not present
                    if ( m_IPAddresses == null
                            || !m_IPAddresses.contains( value ) )
                        m_IPAddresses.add( value.trim() );
                }
            }
        }
    }

    /**
     * Example: check-ip=F turns checking off; check-ip=no leaves it on.
     */
    private void initIPCheck( ServletConfig config )
    {
        String value = config.getInitParameter( PARAM_NAME_IP_CHECK );
        if ( !Utils.isNull( value )
                && ( value.equalsIgnoreCase( PARAM_VALUE_IP_CHECK
                .substring( 0, 1 ) ) || value
                .equalsIgnoreCase( PARAM_VALUE_IP_CHECK ) ) )
        {
            m_checkIPAddresses = false;
        }
    }

    /**
     * A missing or whitespace-only value leaves the static owner name unchanged, so it stays null
     * if it was never set. A value such as " owner " is stored trimmed.
     */
    private void initDocbaseInstallOwner( ServletConfig config )
    {
        String value = config
                .getInitParameter( PARAM_DOCBASE_INSTALL_OWNER_NAME );
        if ( value != null && value.trim().length() > 0 )
        {
            s_installOwnerName = value.trim();
        }
    }

    /**
     * Wraps DfException in InstantiationException so that a failed DFC start surfaces through
     * init's declared exceptions.
     */
    private void initDFC()
            throws InstantiationException
    {
        try
        {
            m_dfcClient = DfClient.getLocalClient();
        }
        catch ( DfException e )
        {
            throw new InstantiationException( e.toString() );
        }
    }

    private void createVectors()
    {
        m_docbaseNames = new Vector<String>();
        m_hostNames = new Vector<String>();
        m_IPAddresses = new Vector<String>();
        m_methodLocations = new Vector<String>();
    }

    /**
     * Resolves the local host once; if it cannot be resolved, init is aborted.
     */
    private void initIPAddresses()
            throws InstantiationException
    {
        try
        {
            localHost = InetAddress.getLocalHost();
            localHostName = localHost.getHostName();
            localHostIP = localHost.getHostAddress();
        }
        catch ( UnknownHostException e )
        {
            throw new InstantiationException( e.toString() );
        }

        // Enter these values to start with,
        // and to make sure we actually have at least 1
        // host name and IP address.
        m_hostNames.add( localHostName );
        m_IPAddresses.add( localHostIP );

        // 127.0.0.1 is a reserved IP address for localhost
        m_IPAddresses.add( LOOPBACK_IP );
        // 0:0:0:0:0:0:0:1 is a IPv6 loopback
        m_IPAddresses.add( LOOPBACK_IPV6 );
    }

    /**
     * Initializes Log with the flag before logging the banner, then stores the flag in the static
     * field that isTracingEnabled reads. Example: trace=T enables tracing, trace=yes disables it.
     */
    private void initTracing( ServletConfig config )
    {
        boolean isTracingEnabled = false;
        String value = config.getInitParameter( PARAM_NAME_TRACE );
        if ( !Utils.isNull( value )
                && ( value.equalsIgnoreCase( PARAM_VALUE_TRACE.substring( 0, 1 ) ) || value
                .equalsIgnoreCase( PARAM_VALUE_TRACE ) ) )
        {
            isTracingEnabled = true;
        }
        else
        {
            isTracingEnabled = false;
        }

        Log.initialize( isTracingEnabled );
        Log.info( this, "Documentum Java Method Server" );
        MethodConfig.s_isTracingEnabled = isTracingEnabled;
    }

    /**
     * The value is in minutes. Zero or a negative number keeps the current interval, and text that
     * is not a number resets it to the default.
     */
    private void initPublicKeyRefreshInterval( ServletConfig config )
    {
        // Example: 10 gives 10 * 60 * 1000 = 600000 ms, "abc" restores 300000 ms, and an absent
        // value leaves the interval unchanged.
        String value = config
                .getInitParameter( PARAM_PUBLIC_KEY_REFRESH_INTERVAL );
        if ( !Utils.isNull( value ) )
        {
            try
            {
                int val = Integer.parseInt( value );
                if ( val > 0 )
                    s_publicKeyRefreshInterval = ( val * 60 * 1000L );
            }
            catch ( NumberFormatException nfe )
            {
                s_publicKeyRefreshInterval = DEFAULT_PUBLIC_KEY_REFRESH_INTERVAL;
            }
        }
    }

    /**
     * Re-queries every configured repository. Addresses and host names are only ever added, so
     * hosts that have disappeared stay in the lists.
     */
    public void refreshIPs()
    {
        Enumeration docbases = m_docbaseNames.elements();
        while ( docbases.hasMoreElements() )
        {
            obtainValidIPsForDocbase( ( String ) docbases.nextElement() );
        }
    }

    /**
     * Reads the repeating r_host_name attribute of the repository's server map, one value per
     * entry, and resolves each host. A DfException is logged rather than thrown, so one
     * unreachable repository does not abort init or a refresh.
     */
    private void obtainValidIPsForDocbase( String docbase )
    {
        try
        {
            if ( m_dfcClient != null )
            {
                IDfTypedObject serverMap = m_dfcClient.getServerMap( docbase );
                int cnt = serverMap.getValueCount( "r_host_name" );
                String hostName;
                for ( int i = 0; i < cnt; i++ )
                {
                    hostName = serverMap.getRepeatingString( "r_host_name", i );

                    if ( !m_hostNames.contains( hostName ) )
                        m_hostNames.add( hostName );

                    obtainIPsForHostName( hostName );
                }
            }
        }
        catch ( DfException e )
        {
            Log.error( this, e.toString(), e );
        }
    }

    /**
     * A host may resolve to several addresses, e.g. one IPv4 and one IPv6, and each new one is
     * appended. Resolution failures are logged and skipped.
     */
    private void obtainIPsForHostName( String hostName )
    {
        try
        {
            InetAddress[] addresses = InetAddress.getAllByName( hostName );

            String ipAddress;
            for ( int i = 0; i < addresses.length; i++ )
            {
                ipAddress = addresses[i].getHostAddress();
                if ( !m_IPAddresses.contains( ipAddress ) )
                    m_IPAddresses.add( ipAddress );
            }
        }
        catch ( UnknownHostException e )
        {
            Log.error
                    (
                            this,
                            "UnknownHostException for host name " + hostName,
                            e
                    );
        }
    }

    /**
     * Returns the live vector itself, so later refreshIPs additions are visible to whoever holds
     * it.
     */
    public Vector getIPAddresses()
    {
        return m_IPAddresses;
    }

    public MethodLoader getMethodLoader()
    {
        return m_methodLoader;
    }
    public boolean checkIPAddresses()
    {
        return m_checkIPAddresses;
    }

    public Vector getDocbaseNames()
    {
        return m_docbaseNames;
    }

    public String getDocbaseInstallOwnerName()
    {
        return s_installOwnerName;
    }

    /**
     * Changes only the static flag; unlike initTracing, it does not call Log.initialize.
     */
    public void setIsTracingEnabled( boolean value )
    {
        s_isTracingEnabled = value;
    }

    public boolean isTracingEnabled()
    {
        return s_isTracingEnabled;
    }

    public long getPublicKeyRefreshInterval()
    {
        return s_publicKeyRefreshInterval;
    }

    /**
     * Skips elements that Utils.isNull rejects and adds a separator while more elements follow,
     * e.g. [a, b] gives "a, b". A null or empty vector gives "".
     */
    private String getCommaSeparatedString( Vector vector )
    {
        StringBuffer sb = new StringBuffer();

        if ( vector != null && !vector.isEmpty() )
        {
            Enumeration elements = vector.elements();
            String value;
            while ( elements.hasMoreElements() )
            {
                value = ( String ) elements.nextElement();

                if ( !Utils.isNull( value ) )
                {
                    sb.append( value );

                    if ( elements.hasMoreElements() )
                    {
                        sb.append( ", " );
                    }
                }
            }
        }

        return sb.toString();
    }
}
