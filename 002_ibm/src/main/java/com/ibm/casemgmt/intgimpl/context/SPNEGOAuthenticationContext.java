package com.ibm.casemgmt.intgimpl.context;

import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains an SPNEGO token to be propagated with each IBM Case Manager request. 
 *
 */
public final class SPNEGOAuthenticationContext implements AuthenticationContext
{
   
   private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
   
   
   private static final String EQUALS = "=";
   
   private static final String NEGOTIATE_PREFIX = "Negotiate ";
   
   
   private final CaseMgmtAuthentication cachedCaseAuthHeader;
   
   private final String username;
   private final String password;
   private final String spnegoToken;
   
   /**
    * Builds a Negotiate Authorization header from the given SPNEGO token.
    * 
    * @param username the user name stored with this context
    * @param password the password stored with this context
    * @param spnegoToken the SPNEGO token, must not be null
    */
   public SPNEGOAuthenticationContext(String username, String password, String spnegoToken)
   {
      // Only the token is required. Username and password may be null and are only returned by the
      // getters.
      if (spnegoToken == null)
      {
         throw new IllegalArgumentException();
      }
      this.username = username;
      this.password = password;
      this.spnegoToken = spnegoToken;
      
      // The token is placed after "Negotiate " as given and is not encoded here.
      String headerVal = NEGOTIATE_PREFIX + spnegoToken;
      
      List<CaseMgmtAuthentication.Header> headers = new ArrayList<CaseMgmtAuthentication.Header>();
      CaseMgmtLogger.trace(logger, "Capturing for authentication header: " + CaseMgmtAuthentication.HTTP_HEADER_NAME_AUTHORIZATION);
      headers.add(new CaseMgmtAuthentication.Header(CaseMgmtAuthentication.HTTP_HEADER_NAME_AUTHORIZATION, headerVal));       
      // This builds a single Authorization header with no cookies, once, and every
      // getAuthentication call shares it.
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
      return spnegoToken;
   }
}
