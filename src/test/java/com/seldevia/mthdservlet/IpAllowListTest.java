package com.seldevia.mthdservlet;

import static com.seldevia.mthdservlet.ServletHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The IP allow-list, consulted for requests without a valid signature when the environment has
 * DM_IGNORE_DIGSIG_FAILURE=1: Surefire runs this class in an execution of its own that sets it.
 */
public class IpAllowListTest
{
   private static final String ECHO = TestMethods.Echo.class.getName();
   private static final String OK = ".7.Hello x.0..0..7.";

   private static String unsigned(DoMethod servlet, String remoteAddr) throws Exception
   {
      // No signature parameters are sent, so only the IP allow-list can let this through.
      return post(servlet, request(remoteAddr, "method_verb", ECHO, "who", "x"));
   }

   @Test
   public void unsignedRequestRunsOnlyFromAnAllowedIp() throws Exception
   {
      DoMethod servlet = startWithMethods();
      assertEquals(OK, unsigned(servlet, "127.0.0.1"));
      assertRefused(servlet, request("192.0.2.10", "method_verb", ECHO, "who", "x"), "Request originated from illegal IP Address:192.0.2.10");

      assertEquals(OK, unsigned(startWithMethods("ip-1", "192.0.2.10"), "192.0.2.10"));
      // check-ip=false lets any address through.
      assertEquals(OK, unsigned(startWithMethods("check-ip", "false"), "192.0.2.10"));
   }

   @Test
   public void repositoryHostsAreRefreshedOnAMiss() throws Exception
   {
      makeRepository("repo5", "a", "localhost");
      DoMethod servlet = startWithMethods("docbase-1", "repo5");
      // The host is added after start, so it can only be found by rereading the server map on a
      // miss.
      makeRepository("repo5", "a", "localhost,127.0.0.5");
      assertEquals(OK, unsigned(servlet, "127.0.0.5"));
   }
}
