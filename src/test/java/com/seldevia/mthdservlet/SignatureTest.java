/*
 * Checks the signature step of DoMethod. The harness signs method_verb plus the given text with a
 * key alias and lists method_verb plus the given names in __signature_params__. A request passes
 * only when the text DoMethod rebuilds from those names matches under the repository's public key.
 */
package com.seldevia.mthdservlet;

import static com.seldevia.mthdservlet.ServletHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The digital signature check: the signed text that DoMethod rebuilds, and the public keys that
 * DigitalSignatureValidator reads from the repository.
 */
public class SignatureTest
{
   private static final String ECHO = TestMethods.Echo.class.getName();
   private static final String REFUSED = "Digital signature Validation Failed.";

   private static MockHttpServletRequest echo(String keyAlias, String signedNames, String signedText, String... params) throws Exception
   {
      return signedMethodRequest(keyAlias, ECHO, signedNames, signedText, params);
   }

   @Test
   public void validSignatureIsAcceptedAndAChangedSignedValueRefused() throws Exception
   {
      DoMethod servlet = startWithMethods();
      assertEquals(".11.Hello world.0..0..7.", post(servlet, echo("a", ",who", "&who=world", "who", "world")));
      // The signature and the signed names are the same, but who now differs from the signed
      // value.
      assertRefused(servlet, echo("a", ",who", "&who=world", "who", "mallory"), REFUSED);
   }

   @Test
   public void signedTextTakesRepeatedValuesInOrderAndFindsEncodedNames() throws Exception
   {
      DoMethod servlet = startWithMethods();
      // Repeated names take their values in request order, each URL-encoded, so "a b" is signed as
      // a+b; Echo prints only the first value.
      assertEquals(".9.Hello a b.0..0..7.", post(servlet, echo("a", ",who,who", "&who=a+b&who=c", "who", "a b", "who", "c")));
      // The name list carries my%20name in encoded form while the request parameter is "my name",
      // so names are decoded to find their values.
      assertEquals(".7.Hello x.0..0..7.",
         post(servlet, echo("a", ",who,my%20name", "&who=x&my%20name=v", "who", "x", "my name", "v")));
   }

   @Test
   public void signedNameMissingFromTheRequestIsRefused() throws Exception
   {
      assertRefused(startWithMethods(), echo("a", ",ghost", "", "who", "x"), REFUSED);
   }

   @Test
   public void keyOfAnotherRepositoryIsFetchedOnlyOnceTheIntervalHasPassed() throws Exception
   {
      makeRepository("repo2", "b", "localhost");
      DoMethod servlet = startWithMethods();
      MockHttpServletRequest request = echo("b", ",who", "&who=x", "who", "x");
      request.setParameter("__dm_docbase__", "repo2");
      // The servlet was started for repo1 only, so key b of repo2 is unknown and is not fetched
      // within the refresh interval.
      assertRefused(servlet, request, REFUSED);

      expireRefreshInterval();
      assertEquals(".7.Hello x.0..0..7.", post(servlet, request));

      request.setParameter("__dm_docbase__", "nosuchrepo");
      // A repository with no folder has no key to fetch, so its requests are refused.
      assertRefused(servlet, request, REFUSED);
   }

   @Test
   public void changedKeyIsRefetchedOnceTheIntervalHasPassed() throws Exception
   {
      makeRepository("repo3", "a", "localhost");
      DoMethod servlet = startWithMethods("docbase-1", "repo3");
      makeRepository("repo3", "b", "localhost");
      MockHttpServletRequest request = echo("b", ",who", "&who=x", "who", "x");
      request.setParameter("__dm_docbase__", "repo3");
      // The key of alias a, read at start, is still held, so a request signed with b fails until
      // the interval passes.
      assertRefused(servlet, request, REFUSED);

      expireRefreshInterval();
      assertEquals(".7.Hello x.0..0..7.", post(servlet, request));
   }
}
