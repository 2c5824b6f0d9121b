/*
 * Creates DFC module objects for a repository and remembers which module names were created for
 * each repository. Each request builds a connection key from the repository and an optional server
 * config name and takes a new session manager from the local client. It registers an identity for
 * that key based on the process user name, then asks the client for the module. Once newModule
 * returns, the module name is recorded so that isKnownModule can answer later.
 */
package com.seldevia.mthdservlet;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads module object instances through the DFC client.
 */
@SuppressWarnings("deprecation")
public class ModuleLoader
{
    /**
     * Replaced with a new session manager on every getMethodObject call.
     */
    private IDfSessionManager   m_sessionManager;
    private IDfClient           m_client;
    /**
     * Maps a repository name, not the connection key, to the set of module names created for it.
     */
    private Map                 m_moduleMap;

    /**
     * Login identity for module sessions: the JVM's user.name together with the empty password
     * below.
     */
    private final String        m_USER                = System
                                                               .getProperty( "user.name" );
    private final String        m_PASSWORD            = "";

    public ModuleLoader() throws DfException
    {
        m_client = DfClient.getLocalClient( );
        m_moduleMap = new HashMap( );
    }

    /**
     * Constructs and returns the method object.
     *
     * @param docbaseName method's docbase name
     * @param serverConfigName server config name, may be null
     * @param moduleName module name
     */
    public Object getMethodObject( String docbaseName,String serverConfigName, String moduleName )
            throws DfException
    {
        String connectionKey=makeDocbaseConnectionKey(docbaseName,serverConfigName);

        IDfModule module=getClient().newModule( connectionKey, moduleName,
                getSessionManager( docbaseName ,serverConfigName) );

        // Recorded only after newModule returns, so a DfException leaves the map unchanged.
        addKnownModule( docbaseName, moduleName );

        return module;
    }

    /**
     * Returns false for an unknown repository as well as for an unknown module.
     */
    public boolean isKnownModule( String docbaseName, String moduleName )
    {
        Set modules = ( Set ) getModuleMap( ).get( docbaseName );
        if ( modules != null )
            return modules.contains( moduleName );
        return false;
    }

    private void addKnownModule( String docbaseName, String moduleName )
    {
        Set modules = ( Set ) getModuleMap( ).get( docbaseName );
        if ( modules == null )
        {
            modules = new HashSet( );
            getModuleMap( ).put( docbaseName, modules );
        }

        modules.add( moduleName );
    }

    /**
     * Returns a newly created session manager that carries an identity for the connection key.
     */
    private IDfSessionManager getSessionManager( String docbaseName,String serverConfigName)
            throws DfException
    {
        IDfSessionManager sessionManager = getSessionManager( );

        addCredentialsToSessionManager( sessionManager, m_USER, m_PASSWORD,
                docbaseName ,serverConfigName);

        return sessionManager;
    }

    /**
     * Sets an identity only when none is registered for the key, so an existing one is kept.
     */
    private void addCredentialsToSessionManager(
            IDfSessionManager sessionManager, String user, String password,
            String docbaseName,String serverConfigName ) throws DfException
    {
        String connectionKey=makeDocbaseConnectionKey(docbaseName,serverConfigName);
        if ( !sessionManager.hasIdentity( connectionKey ) )
        {
            IDfLoginInfo loginInfo = new DfLoginInfo( );
            loginInfo.setUser( user );
            loginInfo.setPassword( password );
            sessionManager.setIdentity( connectionKey, loginInfo );
        }
    }


    /**
     * Appends the server config after a dot unless the name already has a dot after its first
     * character. Example: repo + srv gives repo.srv, repo.srv + other stays repo.srv, and a null
     * config gives repo.
     */
    private String makeDocbaseConnectionKey( String docbaseName,String serverConfigName )
    {
        if ( serverConfigName != null && !docbaseNameIncludesServerConfig(docbaseName))
            return docbaseName + '.' + serverConfigName;
        else
            return docbaseName;
    }

    /**
     * A dot at index 0 does not count, so ".repo" is treated as having no server config.
     */
    private boolean docbaseNameIncludesServerConfig( String docbaseName )
    {
        return docbaseName.indexOf( '.' ) > 0;
    }

    private IDfSessionManager getSessionManager()
    {
        return m_sessionManager = m_client.newSessionManager( );
    }

    private IDfClient getClient()
    {
        return m_client;
    }

    private Map getModuleMap()
    {
        return m_moduleMap;
    }

}
