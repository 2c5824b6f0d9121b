/*
 * Stand-in for the repository client library, which can't be had here: a session with a repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfSession
{
   boolean isConnected();

   String getDocbaseName() throws DfException;

   void disconnect();

   IDfPersistentObject getObjectByQualification(String qualification) throws DfException;
}
