/*
 * Stand-in for the repository client library, which can't be had here: a login's credentials.
 */
package com.seldevia.fc.common;

public class DfLoginInfo implements IDfLoginInfo
{
   private String m_user;
   private String m_password;
   private String m_domain;

   public void setUser(String user)
   {
      m_user = user;
   }

   public void setPassword(String password)
   {
      m_password = password;
   }

   public void setDomain(String domain)
   {
      m_domain = domain;
   }
}
