/*
 * Drives the servlet through ServletHarness. Each test starts DoMethod with init parameters, posts
 * a signed request that names a TestMethods class or a freshly compiled class, and compares the
 * whole response body. A successful body holds the method's output in length-prefixed blocks, then
 * the empty end block, a status block and the method's result. So ".11.Hello world.0..0..7." is 11
 * bytes of output, then .0., then .0., then the result 7. Log checks read the shared s_log buffer.
 */
package com.seldevia.mthdservlet;

import static com.seldevia.mthdservlet.ServletHarness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * What the servlet offers, each through DoMethod as the container calls it.
 */
public class DoMethodTest
{
   private static final String ECHO = TestMethods.Echo.class.getName();

   @Test
   public void startLogsTheSettingsAndNeedsAMethodLocation() throws Exception
   {
      // s_log collects the log of every test, so it is emptied first to look only at this start.
      s_log.getBuffer().setLength(0);
      startWithMethods();
      assertTrue(s_log.toString().contains("Docbase Names = repo1"));
      assertTrue(s_log.toString().contains("DoMethod CLASSPATH=$CLASSPATH" + File.pathSeparator + s_root.getAbsolutePath()));

      try
      {
         // Without methodlocation, init throws, and the failure is logged as well.
         start(servletConfig("docbase-1", "repo1"));
         fail("Started without a method location");
      }
      catch (ServletException e)
      {
         assertTrue(s_log.toString().contains("Could not start"));
      }
   }

   @Test
   public void getAnswersTheStatusPage() throws Exception
   {
      MockHttpServletResponse response = new MockHttpServletResponse();
      startWithMethods().doGet(new MockHttpServletRequest("GET", "/DoMethod"), response);
      assertTrue(response.getContentAsString().contains("Java Method Server</p>"));
   }

   @Test
   public void runsAnIDfMethodWithItsOutputInBlocksAndTheStatus() throws Exception
   {
      assertEquals(".11.Hello world.0..0..7.", post(startWithMethods(), methodRequest(ECHO, "who", "world")));
   }

   @Test
   public void runsAnIDmMethod() throws Exception
   {
      // An IDmMethod returns nothing, so the last block is 0 after the 5 bytes "dm 42".
      assertEquals(".5.dm 42.0..0..0.", post(startWithMethods(), methodRequest(TestMethods.DmEcho.class.getName(), "x", "42")));
   }

   @Test
   public void runsMainWithNameValueArguments() throws Exception
   {
      String output = post(startWithMethods(), methodRequest(TestMethods.MainEcho.class.getName(), "n", "v1", "n", "v2"));
      assertEquals(".0..0..0.", output);
      // Each request parameter becomes "-name" followed by its values; the docbase, server config
      // and signature parameters that the harness adds do not reach main.
      assertArrayEquals(new String[] { "-n", "v1", "v2" }, TestMethods.MainEcho.s_args);
   }

   @Test
   public void launchAsyncRunsTheMethodAndWritesNothing() throws Exception
   {
      // The response stays empty, yet the method still runs, as s_lastWho shows when read right
      // after post.
      assertEquals("", post(startWithMethods(), methodRequest(ECHO, "who", "async", "launch_async", "1")));
      assertEquals("async", TestMethods.Echo.s_lastWho);
   }

   @Test
   public void runsAMethodFromAJarInAMethodLocation() throws Exception
   {
      File classes = new File(s_root, "jarclasses");
      compile(classes, "JarMethod", "public class JarMethod implements com.seldevia.mthdservlet.IDmMethod {"
         + " public void execute(java.util.Map p, java.io.OutputStream os) throws Exception { os.write(\"from jar\".getBytes()); } }");
      File methods = new File(s_root, "methods");
      // The jar name ends in upper-case .JAR, which MethodFilenameFilter accepts because it
      // lower-cases the name before checking the ending.
      methods.mkdirs();
      try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(methods, "methods.JAR"))))
      {
         jar.putNextEntry(new JarEntry("JarMethod.class"));
         jar.write(Files.readAllBytes(new File(classes, "JarMethod.class").toPath()));
      }
      DoMethod servlet = startWithMethods("methodlocation", methods.getPath());
      assertEquals(".8.from jar.0..0..0.", post(servlet, methodRequest("JarMethod")));
   }

   @Test
   public void runsASpringBeanWithItsDependencyInjected() throws Exception
   {
      DoMethod servlet = startWithMethods();
      assertEquals(".8.injected.0..0..0.", post(servlet, methodRequest(TestMethods.Bean.class.getName())));
      // Only the packages of discan.properties are scanned.
      assertEquals(".7.no bean.0..0..0.", post(servlet, methodRequest(org.example.OutsideBean.class.getName())));
   }

   @Test
   public void runsARepositoryModuleAndGoesStraightToItNextTime() throws Exception
   {
      String source = "public class ModuleMethod implements com.seldevia.fc.client.IDfModule, com.seldevia.fc.methodserver.IDfMethod {"
         + " public int execute(java.util.Map p, java.io.PrintWriter out) { out.print(\"module\"); return 2; } }";
      // The module is compiled into repo1's modules folder, where DfClient.newModule loads it; 2
      // is its result.
      compile(new File(s_root, "repository/repo1/modules"), "ModuleMethod", source);
      DoMethod servlet = startWithMethods();
      assertEquals(".6.module.0..0..2.", post(servlet, methodRequest("ModuleMethod")));

      // A class of the same name in the method location is not asked for once the module is known.
      compile(s_root, "ModuleMethod", source.replace("\"module\"", "\"method\""));
      assertEquals(".6.module.0..0..2.", post(servlet, methodRequest("ModuleMethod")));
   }

   @Test
   public void moduleConnectionKeyAppendsTheServerConfigOnlyToANameWithoutDot() throws Exception
   {
      Method key = ModuleLoader.class.getDeclaredMethod("makeDocbaseConnectionKey", String.class, String.class);
      key.setAccessible(true);
      ModuleLoader loader = new ModuleLoader();
      // A dot marks a name that already holds a server config, so "repo1.server1" stays as it is
      // and "other" is dropped; a null server config leaves the bare name.
      assertEquals("repo1.server1", key.invoke(loader, "repo1", "server1"));
      assertEquals("repo1.server1", key.invoke(loader, "repo1.server1", "other"));
      assertEquals("repo1", key.invoke(loader, "repo1", null));
   }

   @Test
   public void debugTraceParameterTracesOneRequestAndInitParameterTracesAll() throws Exception
   {
      DoMethod servlet = startWithMethods();
      s_log.getBuffer().setLength(0);
      // __debug_trace__ turns on tracing for this request only, as the next request without it
      // logs no locate message.
      post(servlet, methodRequest(ECHO, "who", "x", "__debug_trace__", "true"));
      assertTrue(s_log.toString().contains("Successfully located java method/module"));
      s_log.getBuffer().setLength(0);
      post(servlet, methodRequest(ECHO, "who", "x"));
      assertFalse(s_log.toString().contains("Successfully located"));

      // Below log4j's level, Log prints debug messages itself.
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // System.out is swapped for a buffer to catch what Log prints itself at debug level.
      System.setOut(new PrintStream(printed, true));
      try
      {
         post(startWithMethods("trace", "t"), methodRequest(ECHO, "who", "x"));
      }
      finally
      {
         System.setOut(out);
         // A servlet without trace is started again before the check, so the trace setting is not
         // left on for later tests.
         startWithMethods();
      }
      assertTrue(printed.toString().contains("<DEBUG> HTTP request from 192.0.2.1, invoking " + ECHO + ".execute()"));
   }

   @Test
   public void requestErrorsAnswerWithAServletException() throws Exception
   {
      DoMethod servlet = startWithMethods();
      // The signature covers only who=x and is valid, so the refusal comes from the missing
      // method_verb.
      assertRefused(servlet, signedRequest("a", "who=x", "who", "x", "__signature_params__", "who"),
         "method_verb to invoke Java method not specified.");
      // An unknown class name becomes a ServletException that carries the ClassNotFoundException's
      // text.
      assertRefused(servlet, methodRequest("NoSuchMethod"), "java.lang.ClassNotFoundException: NoSuchMethod");

      MockHttpServletResponse response = new MockHttpServletResponse();
      try
      {
         servlet.doPost(methodRequest(ECHO, "who", "fail"), response);
         fail("The method's exception was not passed on");
      }
      catch (ServletException e)
      {
         // The method's exception reaches the caller as the ServletException message, in its
         // toString form.
         assertEquals("java.lang.Exception: it failed", e.getMessage());
      }
      // Even on failure the body is framed: an empty end block, then .1. where success has .0., a
      // result of 0, and the 9-byte message "it failed".
      assertEquals(".0..1..0..9.it failed", response.getContentAsString());
   }
}
