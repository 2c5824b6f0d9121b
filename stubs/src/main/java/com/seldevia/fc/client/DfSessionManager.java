/*
 * Stand-in for the repository client library, which can't be had here: keeps an identity per
 * repository and opens sessions for it.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

import java.util.HashMap;
import java.util.Map;

class DfSessionManager implements IDfSessionManager
{
   private final Map<String, IDfLoginInfo> m_identities = new HashMap<>();

   public void setIdentity(String docbase, IDfLoginInfo loginInfo)
   {
      m_identities.put(docbase, loginInfo);
   }

   public IDfLoginInfo getIdentity(String docbase)
   {
      return m_identities.get(docbase);
   }

   public boolean hasIdentity(String docbase)
   {
      return m_identities.containsKey(docbase);
   }

   public IDfSession getSession(String docbase) throws DfException
   {
      return newSession(docbase);
   }

   public IDfSession newSession(String docbase) throws DfException
   {
      if (!hasIdentity(docbase))
         throw new DfException("No identity set for " + docbase);
      return new DfSession(docbase);
   }

   public void release(IDfSession session)
   {
      session.disconnect();
   }
}
