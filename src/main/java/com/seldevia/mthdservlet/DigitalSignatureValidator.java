/*
 * Verifies base64-encoded SHA1withRSA signatures over request data against a public key for each
 * docbase, keeping the keys in static state shared by every instance. The constructor resets that
 * cache and fills it by reading a certificate object from each configured docbase through a
 * session manager, then records the refresh time. verifyDigitalSignature looks the key up by
 * docbase name with any dot suffix removed. It fetches the key when it is missing and the refresh
 * interval allows, and after a failed check it fetches again if the interval allows. Fetching
 * wraps the stored certificate text in PEM lines and parses it as an X.509 certificate.
 */
package com.seldevia.mthdservlet;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.operations.common.DfBase64Decoder;
import com.seldevia.operations.common.DfBase64FormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DigitalSignatureValidator
{


   /**
    * Set only by init, and only when docbases are configured. While it stays null,
    * isItTimeToRefetchPublicKeyFromDocbase answers true.
    */
   private static Date s_lastRefreshed = null;
   /**
    * Keys are docbase names cut at the first dot, so "repo.host" is stored as "repo". Every
    * constructor call replaces this map with a new one shared by all instances.
    */
   private static Map<String, PublicKey> s_docbasePublicKeyMap = null;
   /**
    * These PEM header and footer lines are wrapped around the stored certificate text, which is
    * expected to hold only the encoded body, so that CertificateFactory can parse it.
    */
   private static final byte[] CERTIFICATE_HEADER =
      "-----BEGIN CERTIFICATE-----\r\n".getBytes();
   private static final byte[] CERTIFICATE_FOOTER =
      "\r\n-----END CERTIFICATE-----".getBytes();
   private static final String ALGORITHM =
      "SHA1withRSA";
   /**
    * Qualification for the certificate object read by getPublicKeyFromDocbase. When no object is
    * returned, the key stays null and no error is raised.
    */
   private static final String PUBLIC_KEY_QUALIFICATION =
      "dm_public_key_certificate where key_type = 1 and FOLDER('/System/Cryptographic/Keys')";
   private static final String CERTIFICATE_VALUE =
      "certificate_value";
   /**
    * Milliseconds, compared with the age of s_lastRefreshed.
    */
   private static long s_refreshInterval = MethodConfig.DEFAULT_PUBLIC_KEY_REFRESH_INTERVAL;
   private static boolean s_debugTracing = false;

   /**
    * While this is null, every fetch throws inside the manager path and falls back to a direct
    * session.
    */
   private static IDfSessionManager s_sessionManager = null;



   /**
    * Each construction re-runs init, which rebuilds the shared static cache and reconnects to the
    * configured docbases.
    */
   public DigitalSignatureValidator ( MethodConfig methodConfig ) {
       init(methodConfig);
   }
   
   /**
    * Failures are logged per docbase and skipped, so the map holds only the docbases whose key was
    * read. A null or empty docbase list, or an owner name that Utils.isNull rejects, leaves the
    * map empty and s_lastRefreshed unchanged.
    */
   private void init(MethodConfig methodConfig){
       assert(methodConfig != null);
        // Initialize the map
        s_docbasePublicKeyMap = new HashMap<>();
        s_refreshInterval = methodConfig.getPublicKeyRefreshInterval();
        s_debugTracing = methodConfig.isTracingEnabled();
        final Vector docbaseNames = methodConfig.getDocbaseNames();
        final String docbaseInstallOwnerName = methodConfig.getDocbaseInstallOwnerName();
        
        try
        {
         // Use a session manager to manage connections
         s_sessionManager = DfClient.getLocalClient().newSessionManager();
        }
        catch (DfException dfe)
        {
         Log.error(this, "Failed to create new session manager: " + dfe.getMessage());
        }
        
        // if no docbases are configured, this feature is disabled.
        if(docbaseNames!=null && docbaseNames.size()>0 && !Utils.isNull(docbaseInstallOwnerName)) {
           for (String docbaseName : (Vector<String>) docbaseNames) {
               try
               {
                  PublicKey publicKey = getPublicKeyFromDocbase(docbaseName, docbaseInstallOwnerName);
                  if(publicKey!=null)
                  { 
                     s_docbasePublicKeyMap.put(getDocbaseNameNoDot(docbaseName), publicKey);
                     if(s_debugTracing)
                     {
                        Log.info(this, "Public key for docbase " + docbaseName + " initialized.");  
                     }
                  }  
               }
               catch(DfException ex)
               {
                  Log.error(this, "Failed to get public key from docbase " + docbaseName);
               }
            }
           s_lastRefreshed = new Date();
        }
   }
   
   public Map<String, PublicKey> getDocbasePublicKeyMap()
   {
      return s_docbasePublicKeyMap;
   }

   public Date getLastRefreshed()
   {
      return s_lastRefreshed;
   }

   /**
    * True when no refresh time is recorded or more than s_refreshInterval ms have passed since it.
    * For example, with an interval of 60000 and a refresh 90000 ms ago, it returns true. Only init
    * sets s_lastRefreshed, so once the interval has elapsed every later call answers true.
    * Math.abs turns a negative age, caused by a clock set back, into a positive one.
    */
   public boolean isItTimeToRefetchPublicKeyFromDocbase() {
      boolean isItTimeToRefetch = false;
      if(s_lastRefreshed == null)
      {
         isItTimeToRefetch = true;
      }
      else
      { 
         long diffInMillis = Math.abs(new Date().getTime() - s_lastRefreshed.getTime());
         isItTimeToRefetch = (diffInMillis > s_refreshInterval);
         // A "no" answer is logged even when tracing is off.
         if(s_debugTracing || !isItTimeToRefetch)
         { 
            Log.info(this, 
               "isItTimeToRefetchPublicKeyFromDocbase(): " +
               "diffInMilliseconds=" + diffInMillis + ": " +
               "refetchPublicKeyInterval=" + s_refreshInterval + ": " +
               "isItTimeToRefetch=" + isItTimeToRefetch);   
         }
      }
      return isItTimeToRefetch;
   }

   public void setIsTracingEnabled(boolean isTracingEnabled) {
      s_debugTracing = isTracingEnabled;
   }

   public boolean isTracingEnabled() {
      return s_debugTracing;
   }

   /**
    * Cuts at the first dot only, so "a.b.c" becomes "a". A name without a dot is returned
    * unchanged.
    */
   private String getDocbaseNameNoDot(String docbaseName) {
      String docbaseNameNoDot = docbaseName;
      if(docbaseName.indexOf(".")>-1) {
         docbaseNameNoDot = docbaseName.substring(0,docbaseName.indexOf("."));
      }
      return docbaseNameNoDot;
   }

   /**
    * Stores under the dot-stripped name, which is the form verifyDigitalSignature uses for
    * lookups.
    */
   public void addPublicKey(String docbaseName, PublicKey publicKey){
      s_docbasePublicKeyMap.put(getDocbaseNameNoDot(docbaseName), publicKey);
   }
   
   private static IDfSession getLocalSession(String userName, String password, String docbaseName, String domain)
      throws DfException
   {
      return DfClient.getLocalClient().newSession(
         docbaseName,
         getLoginInfo(userName, password, domain));
   }

   private static DfLoginInfo getLoginInfo(String userName, String password, String domain)
   {
      DfLoginInfo liDmDigitalSignature = new DfLoginInfo();
      liDmDigitalSignature.setUser(userName);
      liDmDigitalSignature.setPassword(password);
      liDmDigitalSignature.setDomain(domain);
      return liDmDigitalSignature;
   }
   
   /**
    * Gives the session back to the manager when one exists and otherwise disconnects it. Errors
    * are logged rather than thrown, so calls from finally blocks cannot mask an earlier exception.
    */
   private void disconnectSession(IDfSession session)
   {
      if (session != null && session.isConnected())
      {
         try
         {
            String docbaseName = session.getDocbaseName();
            if (s_sessionManager != null)
            {
               // Return session back to manager for reuse.
               s_sessionManager.release(session);
               Log.debug(this, "Documentum session to docbase " + docbaseName + " released.");
            }
            else
            {
               session.disconnect();
               Log.debug(this, "Documentum session to docbase " + docbaseName + " disconnected.");
            }
         }
         catch (DfException dfe)
         {
            Log.error(this, dfe.getMessage());
         }
      }      
   }
   
   /**
    * Returns null without error when no certificate object is found. The session comes from the
    * manager, which first gets an identity for the install owner if the docbase has none yet. If
    * any step on that path throws, a direct non-pooled session is opened instead.
    */
   private PublicKey getPublicKeyFromDocbase(String docBaseName, String docbaseInstallOwnerName) throws DfException {
   
      PublicKey publicKey = null;
      String publicKeyCertificate = null;
      IDfSession session = null;
      try
      {
         // Use the session manager to manage server connections
         if(s_sessionManager==null) throw new DfException("No session manager");
         if(s_sessionManager.getIdentity(docBaseName)==null){
            DfLoginInfo liDmDigitalSignature = getLoginInfo(docbaseInstallOwnerName, "", null);
            s_sessionManager.setIdentity(docBaseName, liDmDigitalSignature);
         }
         session = s_sessionManager.getSession(docBaseName);
         // A session that is null or disconnected is replaced by a fresh one from the manager.
         if(session==null || !session.isConnected()){
            session = s_sessionManager.newSession(docBaseName);
         }
      }
      catch(DfException ex)
      {

         Log.error(this, "SessionManager failed to create new session:" + ex.getMessage());
         //Get a local non-pooled session to the server as fallback
         try {
            session = getLocalSession(docbaseInstallOwnerName, "", docBaseName, null);
         } catch ( DfException ex2 )
         {
            Log.error(this,"Failed to create local session:"+ex2.getMessage());
            throw ex2;
         }

      }
      
      try{
         
            // Fetch the public key from docbase
         if(session==null || !session.isConnected())
         {
            throw new DfException("Failed to retrieve public key from docbase: " + docBaseName + ": No documentum session connected to docbase.");
         }
         
         // Retrieve public key from docBase
         IDfPersistentObject pk = session.getObjectByQualification(PUBLIC_KEY_QUALIFICATION);
         
         if (pk != null)
         {
            publicKeyCertificate = pk.getString(CERTIFICATE_VALUE);
            // release the session back to the session manager
            disconnectSession(session);
            // Cleared after the early release so that the finally block does not release the same
            // session a second time.
            session = null;
            
            // initialize a java.security.PublicKey object
            byte[] certificateBytes = publicKeyCertificate.getBytes();
            // The buffer size is header plus body plus footer. For example, a 1000-byte body gives
            // 29 + 1000 + 27 = 1056 bytes.
            byte[] x509Certificate = new byte[certificateBytes.length + CERTIFICATE_HEADER.length + CERTIFICATE_FOOTER.length];
            int certSize = certificateBytes.length;
            System.arraycopy(CERTIFICATE_HEADER, 0, x509Certificate, 0, CERTIFICATE_HEADER.length);
            System.arraycopy(certificateBytes, 0, x509Certificate, CERTIFICATE_HEADER.length, certSize);
            System.arraycopy(CERTIFICATE_FOOTER, 0, x509Certificate, (CERTIFICATE_HEADER.length + certSize), CERTIFICATE_FOOTER.length);
            
            ByteArrayInputStream inStream = new ByteArrayInputStream(x509Certificate);
            try {
               CertificateFactory cf = CertificateFactory.getInstance("X509");
               X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
               publicKey = cert.getPublicKey();
            } catch ( CertificateException e ) {
               Log.error ( this, "Failed to initialize PublicKey: "+ publicKeyCertificate);
               // Parse failures are rethrown as DfException so that callers handle a single
               // exception type.
               throw new DfException(e);
            }
         } 
      }
      catch (DfException dfe)
      {
         Log.error(this,"Error retrieving public key from docbase: " + docBaseName + ": " + dfe.getMessage());   
         throw dfe;
      }
      finally
      {
         disconnectSession(session);
      }
      return publicKey;
   }


   /**
    * Returns whether the base64-decoded signature verifies over the default-charset bytes of
    * dataToVerify with the docbase's key. A plain mismatch returns false. DfException is thrown
    * when no key can be found or fetched, when the key or algorithm is rejected, or when the
    * base64 is malformed.
    */
   public boolean verifyDigitalSignature(
      String docbaseName, 
      String docbaseInstallOwnerName, 
      String dataToVerify, 
      String base64EncodedSignature)
      throws DfException
   {                      
      boolean verified = false;
      
      String docbaseNameNoDot = getDocbaseNameNoDot(docbaseName);
      if(s_debugTracing)
      {
         Log.info(this, 
            "verifyDigitalSignature(): " +
            "docbaseName=" + docbaseNameNoDot + ": " +
            "installOwnerName=" + docbaseInstallOwnerName + ": " +
            "inputData=" + dataToVerify + ": " +
            "encodedDigitalSignature=" + base64EncodedSignature + ": " +
            "encodedDigitalSignature.length()=" + base64EncodedSignature.length());
       
      }

      // Refresh Public Key if it is empty or missing for the docbase and
      // it is time to refetch the Public Key from docbase.
      if ((s_docbasePublicKeyMap.isEmpty() || 
          !s_docbasePublicKeyMap.containsKey(docbaseNameNoDot)) && 
          isItTimeToRefetchPublicKeyFromDocbase())
      {  
         // This fetch happens only when the key is missing and the interval check agrees.
         // Otherwise a missing key leads to the "No public key" exception below.
         PublicKey publicKey = getPublicKeyFromDocbase(docbaseNameNoDot, docbaseInstallOwnerName);
         if(publicKey!=null) {
            s_docbasePublicKeyMap.put(getDocbaseNameNoDot(docbaseNameNoDot), publicKey);
         }
      }  
      
      if (s_docbasePublicKeyMap != null)
      {
         try
         {
            // Verify the digital signature of the client with the public key
            PublicKey publicKey = s_docbasePublicKeyMap.get(docbaseNameNoDot);
            if (publicKey == null)
            {
               throw new DfException("No public key found for docbase " + docbaseNameNoDot);
            }
         
            Signature sig = Signature.getInstance(ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(dataToVerify.getBytes());

            // The decoder writes the raw signature bytes into baos, and the retry below reuses
            // them.
            ByteArrayInputStream bais = new ByteArrayInputStream(base64EncodedSignature.getBytes());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DfBase64Decoder decoder = new DfBase64Decoder(bais, baos);
            decoder.process();
            
            verified = sig.verify(baos.toByteArray());            
            // The freshly fetched key replaces the cached one before it is tried, so the new key
            // stays cached even if it fails too.
            if(!verified && isItTimeToRefetchPublicKeyFromDocbase()) {
               // Not verified with the cached public key. Try again with one more refetch attempt.
               PublicKey newPublicKey = getPublicKeyFromDocbase(docbaseNameNoDot, docbaseInstallOwnerName);
               if(newPublicKey!=null) {
                  s_docbasePublicKeyMap.put(getDocbaseNameNoDot(docbaseNameNoDot), newPublicKey);

                  // Verify again
                  sig = Signature.getInstance(ALGORITHM);
                  // A new Signature bound to the new key is used, since the first one is still set
                  // up for the old key.
                  sig.initVerify(newPublicKey);
                  sig.update(dataToVerify.getBytes());
                  verified = sig.verify(baos.toByteArray());
               }
            }
         }
         catch (GeneralSecurityException se)
         {
            Log.error(this, se.getMessage());
            throw new DfException(se);
         }
         catch (DfBase64FormatException dfe)
         {
            Log.error(this, dfe.getMessage());
            throw new DfException(dfe);
         }
         catch (IOException ioe)
         {
            Log.error(this, ioe.getMessage());
            throw new DfException(ioe);
         }
      }
      // Failures are always logged, and successes are logged only when tracing is on.
      if(s_debugTracing || !verified)
      {
         Log.info(this, "verifyDigitalSignature(): " + ((verified) ? "success" : "failed"));
      }
      return verified;
   }
}
