/*
 * Stand-in for the repository client library and its server, which can't be had here. The stand-in
 * repository is a folder, named by the system property repository.dir (default: "repository" in
 * the working directory), with one sub-folder per repository. A repository name with a dot means
 * the part before it. A repository's folder holds server_map.properties, one <type>.properties per
 * stored object, and modules/, the class folder and jars of its modules.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class DfClient implements IDfClient
{
   private static final DfClient s_localClient = new DfClient();

   private DfClient()
   {
   }

   public static IDfClient getLocalClient() throws DfException
   {
      return s_localClient;
   }

   static File getRepositoryFolder(String docbase) throws DfException
   {
      int dot = docbase.indexOf('.');
      String name = (dot >= 0) ? docbase.substring(0, dot) : docbase;
      File folder = new File(System.getProperty("repository.dir", "repository"), name);
      if (!folder.isDirectory())
         throw new DfException("Repository " + name + " not found: no folder " + folder.getAbsolutePath());
      return folder;
   }

   public IDfSessionManager newSessionManager()
   {
      return new DfSessionManager();
   }

   public IDfSession newSession(String docbase, IDfLoginInfo loginInfo) throws DfException
   {
      return new DfSession(docbase);
   }

   public IDfTypedObject getServerMap(String docbase) throws DfException
   {
      IDfTypedObject serverMap = DfPersistentObject.read(getRepositoryFolder(docbase), "server_map");
      if (serverMap == null)
         throw new DfException("No server map for repository " + docbase);
      return serverMap;
   }

   /**
    * Loads the class moduleName from the repository's modules folder and its jars, and creates it
    * with its no-argument constructor.
    */
   public IDfModule newModule(String docbase, String moduleName, IDfSessionManager sessionManager)
      throws DfException
   {
      File modules = new File(getRepositoryFolder(docbase), "modules");
      List<URL> urls = new ArrayList<>();
      try
      {
         urls.add(modules.toURI().toURL());
         File[] jars = modules.listFiles((dir, name) -> name.endsWith(".jar"));
         for (int i = 0; jars != null && i < jars.length; i++)
            urls.add(jars[i].toURI().toURL());
         ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
            Thread.currentThread().getContextClassLoader());
         Object module = loader.loadClass(moduleName).getDeclaredConstructor().newInstance();
         if (!(module instanceof IDfModule))
            throw new DfException(moduleName + " is not a module");
         return (IDfModule) module;
      }
      catch (MalformedURLException | ReflectiveOperationException e)
      {
         throw new DfException(e);
      }
   }
}
