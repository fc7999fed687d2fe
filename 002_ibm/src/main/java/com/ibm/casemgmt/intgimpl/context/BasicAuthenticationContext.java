/*
 * Turns a user name and password into a single HTTP Basic Authorization header, built once in the
 * constructor and wrapped in a CaseMgmtAuthentication with no cookies. Every later
 * getAuthentication call returns that same cached object, while the raw credentials stay available
 * through the getters.
 */
package com.ibm.casemgmt.intgimpl.context;

import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import java.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains authentication information to be propagated with each IBM Case Manager request. 
 *
 */
public final class BasicAuthenticationContext implements AuthenticationContext
{
   
   private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

   
   private static final String COLON = ":";

   private static final String EQUALS = "=";
   
   private static final String UTF8_ENCODING = "UTF-8";
   
   private static final String BASIC_PREFIX = "Basic ";
   
   private final CaseMgmtAuthentication cachedCaseAuthHeader;
   
   private final String username;
   private final String password;
   
   /**
    * Builds a Basic Authorization header from the given credentials.
    * 
    * @param username the user name, must not be null
    * @param password the password, must not be null
    */
   public BasicAuthenticationContext(String username, String password)
   {
      // Checked before anything is stored, so a half-built context never exists; if either value
      // is missing, an IllegalArgumentException with no message is thrown.
      if ((username == null) || (password == null))
      {
         throw new IllegalArgumentException();
      }      
      this.username = username;
      this.password = password;
      
      String authStr = username + COLON + password;
      String encodedAuthStr;
      try
      {
         // For user u and password p, "u:p" encodes to "dTpw", giving the header value "Basic
         // dTpw"; every Java platform must support UTF-8, so the catch below is not expected to
         // run.
         encodedAuthStr = Base64.getEncoder().encodeToString(authStr.getBytes(UTF8_ENCODING));
      }
      catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }

      String headerVal = BASIC_PREFIX + encodedAuthStr;
         
      List<CaseMgmtAuthentication.Header> headers = new ArrayList<CaseMgmtAuthentication.Header>();
      CaseMgmtLogger.trace(logger, "Capturing for authentication header: " + CaseMgmtAuthentication.HTTP_HEADER_NAME_AUTHORIZATION);
      headers.add(new CaseMgmtAuthentication.Header(CaseMgmtAuthentication.HTTP_HEADER_NAME_AUTHORIZATION, headerVal));       
      // CaseMgmtAuthentication turns the null cookie list into an empty one.
      CaseMgmtAuthentication caseAuthHeader = new CaseMgmtAuthentication(headers, null);
      
      this.cachedCaseAuthHeader = caseAuthHeader;
   }
   
   @Override
   public CaseMgmtAuthentication getAuthentication()
   {
      return cachedCaseAuthHeader;
   }
   
   @Override
   public String getUsername()
   {
      return username;
   }

   @Override
   public String getPassword()
   {
      return password;
   }

   @Override
   public String getSPNEGOToken()
   {
      // A basic context never holds a token.
      return null;
   }
}
