/*
 * Stand-in for the repository client library, which can't be had here: a login's credentials.
 * Logins are not checked by the stand-in repository.
 */
package com.seldevia.fc.common;

public interface IDfLoginInfo
{
   void setUser(String user);

   void setPassword(String password);

   void setDomain(String domain);
}
