/*
 * Checks how MethodConfig turns the servlet's init parameters into settings. Each test builds a
 * config through the harness, whose defaults supply the method location and repository repo1, and
 * then reads one setting back.
 */
package com.seldevia.mthdservlet;

import static com.seldevia.mthdservlet.ServletHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The settings that MethodConfig reads from the servlet's init parameters.
 */
public class MethodConfigTest
{
   private static MethodConfig init(String... initParams) throws Exception
   {
      MethodConfig config = new MethodConfig();
      config.init(methodsConfig(initParams));
      return config;
   }

   @Test
   public void checkIpIsTurnedOffOnlyByFOrFalse() throws Exception
   {
      // Only f or false, in any case, turn the check off; any other text, such as no, leaves it
      // on.
      assertFalse(init("check-ip", "f").checkIPAddresses());
      assertFalse(init("check-ip", "FALSE").checkIPAddresses());
      assertTrue(init("check-ip", "no").checkIPAddresses());
   }

   @Test
   public void traceIsTurnedOnOnlyByTOrTrue() throws Exception
   {
      assertTrue(init("trace", "t").isTracingEnabled());
      assertTrue(init("trace", "True").isTracingEnabled());
      assertFalse(init("trace", "yes").isTracingEnabled());
   }

   @Test
   public void publicKeyRefreshIntervalIsInMinutes() throws Exception
   {
      assertEquals(2 * 60 * 1000, init("public_key_refresh_interval", "2").getPublicKeyRefreshInterval());
      // A value of 2 minutes becomes 120000 ms; 0 yields the same 120000, and a value that is not
      // a number yields 300000.
      assertEquals(2 * 60 * 1000, init("public_key_refresh_interval", "0").getPublicKeyRefreshInterval());
      assertEquals(5 * 60 * 1000, init("public_key_refresh_interval", "soon").getPublicKeyRefreshInterval());
   }

   @Test(expected = InstantiationException.class)
   public void noMethodLocationFailsInit() throws Exception
   {
      new MethodConfig().init(servletConfig("docbase-1", "repo1"));
   }

   @Test
   public void allowedIpsAreTrimmedAndHoldTheRepositoriesHosts() throws Exception
   {
      makeRepository("repo4", "a", "127.0.0.9, 127.0.0.10");
      MethodConfig config = init("ip-1", " 192.0.2.5 ", "docbase-1", "repo4", "docbase-2", "nosuchrepo");
      assertTrue(config.getIPAddresses().containsAll(java.util.Arrays.asList("127.0.0.1", "192.0.2.5", "127.0.0.9", "127.0.0.10")));
      // The repository without a folder does not fail init and still keeps its place in the
      // docbase names.
      assertEquals(java.util.Arrays.asList("repo4", "nosuchrepo"), config.getDocbaseNames());
   }
}
