package com.seldevia.mthdservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import javax.servlet.ServletException;
import javax.tools.ToolProvider;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * Starts DoMethod as the container does, over a stand-in repository folder that the tests make.
 */
class ServletHarness
{
   static final File s_root;
   /**
    * Collects the root logger's output for every test in the run; tests clear it before they check
    * it.
    */
   static final StringWriter s_log = new StringWriter();
   private static final KeyStore s_keys;

   static
   {
      try
      {
         s_root = Files.createTempDirectory("mthdservlet").toFile();
         // Must be set before any repository folder is made or read, since the repository client
         // resolves folders under this property.
         System.setProperty("repository.dir", new File(s_root, "repository").getPath());
         s_keys = KeyStore.getInstance("PKCS12");
         // The store comes from the test class path and holds the aliases the tests sign with, a
         // and b.
         s_keys.load(ServletHarness.class.getResourceAsStream("/test-keys.p12"), "secret".toCharArray());
         // Added to the root logger, so every logger's output reaches s_log.
         Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), s_log));
         // repo1 is the repository that every request names and that methodsConfig lists.
         makeRepository("repo1", "a", "localhost");
      }
      catch (Exception e)
      {
         // A failed set-up fails every test class that uses the harness.
         throw new ExceptionInInitializerError(e);
      }
   }

   /**
    * Writes the repository's folder: its server map and the certificate of the key alias.
    */
   static File makeRepository(String name, String keyAlias, String hostNames) throws Exception
   {
      File folder = new File(s_root, "repository/" + name);
      folder.mkdirs();
      // hostNames is one comma-separated value, read as a repeating attribute.
      write(new File(folder, "server_map.properties"), "r_host_name=" + hostNames);
      // Only the alias's certificate is written, base64 of its encoded form. The request decides
      // which key signs.
      String certificate = Base64.getEncoder().encodeToString(s_keys.getCertificate(keyAlias).getEncoded());
      write(new File(folder, "dm_public_key_certificate.properties"), "certificate_value=" + certificate);
      return folder;
   }

   static void write(File file, String text) throws Exception
   {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   static MockServletConfig servletConfig(String... initParams)
   {
      return addInitParameters(new MockServletConfig(), initParams);
   }

   private static MockServletConfig addInitParameters(MockServletConfig config, String... initParams)
   {
      // Arguments come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < initParams.length; i += 2)
         config.addInitParameter(initParams[i], initParams[i + 1]);
      return config;
   }

   /**
    * The test method folder and repository repo1 with its install owner, then the given init
    * parameters, which replace those of the same name.
    */
   static MockServletConfig methodsConfig(String... initParams)
   {
      MockServletConfig config = servletConfig("methodlocation", s_root.getPath(), "docbase-1", "repo1", "docbase_install_owner_name", "dmadmin");
      return addInitParameters(config, initParams);
   }

   /**
    * Creates the servlet and calls init with the config, as the container does.
    */
   static DoMethod start(MockServletConfig config) throws Exception
   {
      DoMethod servlet = new DoMethod();
      servlet.init(config);
      return servlet;
   }

   static DoMethod startWithMethods(String... initParams) throws Exception
   {
      return start(methodsConfig(initParams));
   }

   static MockHttpServletRequest request(String remoteAddr, String... params)
   {
      MockHttpServletRequest request = new MockHttpServletRequest("POST", "/DoMethod");
      request.setRemoteAddr(remoteAddr);
      request.addParameter("__dm_docbase__", "repo1");
      // Every request names repo1 and server1; tests change __dm_docbase__ with setParameter.
      request.addParameter("__dm_server_config__", "server1");
      for (int i = 0; i < params.length; i += 2)
         request.addParameter(params[i], params[i + 1]);
      return request;
   }

   /**
    * A request from an address that is not allowed, signed with the key of the alias: the signed
    * text is given as DoMethod must rebuild it.
    */
   static MockHttpServletRequest signedRequest(String keyAlias, String signedText, String... params) throws Exception
   {
      MockHttpServletRequest request = request("192.0.2.1", params);
      request.addParameter("__digital_signature__", sign(keyAlias, signedText));
      return request;
   }

   static MockHttpServletRequest methodRequest(String methodVerb, String... params) throws Exception
   {
      // Signs method_verb alone with alias a; the extra parameters are sent unsigned.
      return signedMethodRequest("a", methodVerb, "", "", params);
   }

   /**
    * A request for the method, signed with the key of the alias over method_verb, then the signed
    * names (each after a comma) whose signed text follows.
    */
   static MockHttpServletRequest signedMethodRequest(String keyAlias, String methodVerb, String signedNames, String signedText, String... params) throws Exception
   {
      // signedText must hold "&name=value" for each name in signedNames. Example: verb X, names
      // ",who" and text "&who=world" sign "method_verb=X&who=world" and list "method_verb,who".
      MockHttpServletRequest request = signedRequest(keyAlias, "method_verb=" + URLEncoder.encode(methodVerb, "UTF-8") + signedText, params);
      request.addParameter("method_verb", methodVerb);
      request.addParameter("__signature_params__", "method_verb" + signedNames);
      return request;
   }

   static String post(DoMethod servlet, MockHttpServletRequest request) throws Exception
   {
      MockHttpServletResponse response = new MockHttpServletResponse();
      servlet.doPost(request, response);
      return response.getContentAsString();
   }

   static void assertRefused(DoMethod servlet, MockHttpServletRequest request, String message) throws Exception
   {
      try
      {
         post(servlet, request);
         fail("The request was accepted");
      }
      catch (ServletException e)
      {
         assertEquals(message, e.getMessage());
      }
   }

   static String sign(String keyAlias, String text) throws Exception
   {
      // getBytes() uses the platform's default charset; the signed texts here are URL-encoded
      // ASCII.
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initSign((PrivateKey) s_keys.getKey(keyAlias, "secret".toCharArray()));
      signature.update(text.getBytes());
      return Base64.getEncoder().encodeToString(signature.sign());
   }

   /**
    * Moves the last public key fetch back past any refresh interval.
    */
   static void expireRefreshInterval() throws Exception
   {
      // A private static field, so this affects every servlet and not just one.
      java.lang.reflect.Field lastRefreshed = DigitalSignatureValidator.class.getDeclaredField("s_lastRefreshed");
      lastRefreshed.setAccessible(true);
      // Date(0) lies before any interval, so the next check fetches the keys again.
      lastRefreshed.set(null, new Date(0));
   }

   /**
    * Compiles a class that the test class path does not hold into the folder.
    */
   static void compile(File folder, String className, String source) throws Exception
   {
      // The source goes to s_root/src, and -d writes the class into folder.
      File sourceFile = new File(s_root, "src/" + className + ".java");
      sourceFile.getParentFile().mkdirs();
      write(sourceFile, source);
      // The folder or jar that holds IDmMethod is the compile class path, so the source can name
      // the types found there.
      String classes = new File(IDmMethod.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      folder.mkdirs();
      // run returns 0 on success. The null streams send the compiler's messages to System.err.
      if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", folder.getPath(), sourceFile.getPath()) != 0)
         throw new IllegalStateException("Could not compile " + className);
   }
}
