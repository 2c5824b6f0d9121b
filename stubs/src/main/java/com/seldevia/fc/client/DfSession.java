/*
 * Stand-in for the repository client library, which can't be had here: a session with a repository
 * folder of the stand-in repository. Logins are not checked.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

import java.io.File;

class DfSession implements IDfSession
{
   private final String m_docbaseName;
   private final File m_folder;
   private boolean m_connected = true;

   DfSession(String docbaseName) throws DfException
   {
      m_docbaseName = docbaseName;
      m_folder = DfClient.getRepositoryFolder(docbaseName);
   }

   public boolean isConnected()
   {
      return m_connected;
   }

   public String getDocbaseName()
   {
      return m_docbaseName;
   }

   public void disconnect()
   {
      m_connected = false;
   }

   /**
    * The first word of the qualification is the type; the rest is not evaluated.
    */
   public IDfPersistentObject getObjectByQualification(String qualification) throws DfException
   {
      if (!m_connected)
         throw new DfException("Session to " + m_docbaseName + " is disconnected");
      return DfPersistentObject.read(m_folder, qualification.trim().split("\\s+")[0]);
   }
}
