/*
 * Stand-in for the repository client library, which can't be had here: keeps an identity per
 * repository and opens sessions for it. A released session stays connected and is handed out again;
 * releasing a session that is not held is an error.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DfSessionManager implements IDfSessionManager
{
   private final Map<String, IDfLoginInfo> m_identities = new HashMap<>();
   private final Set<IDfSession> m_held = new HashSet<>();
   private final List<IDfSession> m_free = new ArrayList<>();

   public synchronized void setIdentity(String docbase, IDfLoginInfo loginInfo)
   {
      m_identities.put(docbase, loginInfo);
   }

   public synchronized IDfLoginInfo getIdentity(String docbase)
   {
      return m_identities.get(docbase);
   }

   public synchronized boolean hasIdentity(String docbase)
   {
      return m_identities.containsKey(docbase);
   }

   public synchronized IDfSession getSession(String docbase) throws DfException
   {
      for (IDfSession session : m_free)
      {
         if (session.getDocbaseName().equals(docbase))
         {
            m_free.remove(session);
            m_held.add(session);
            return session;
         }
      }
      return newSession(docbase);
   }

   public synchronized IDfSession newSession(String docbase) throws DfException
   {
      if (!hasIdentity(docbase))
         throw new DfException("No identity set for " + docbase);
      IDfSession session = new DfSession(docbase);
      m_held.add(session);
      return session;
   }

   public synchronized void release(IDfSession session)
   {
      if (!m_held.remove(session))
         throw new IllegalStateException("Session is not held: released twice or not from this manager");
      m_free.add(session);
   }
}
