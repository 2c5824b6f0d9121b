/*
 * Stand-in for the repository client library, which can't be had here: the client that opens
 * sessions, reads server maps and creates modules.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

public interface IDfClient
{
   IDfSessionManager newSessionManager();

   IDfSession newSession(String docbase, IDfLoginInfo loginInfo) throws DfException;

   IDfTypedObject getServerMap(String docbase) throws DfException;

   IDfModule newModule(String docbase, String moduleName, IDfSessionManager sessionManager)
      throws DfException;
}
