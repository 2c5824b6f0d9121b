/*
 * Stand-in for the repository client library, which can't be had here: hands out sessions for the
 * identities set per repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

public interface IDfSessionManager
{
   void setIdentity(String docbase, IDfLoginInfo loginInfo);

   IDfLoginInfo getIdentity(String docbase);

   boolean hasIdentity(String docbase);

   IDfSession getSession(String docbase) throws DfException;

   IDfSession newSession(String docbase) throws DfException;

   void release(IDfSession session);
}
