package com.ibm.casemgmt.intgimpl.context;

/**
 * Contains authentication information to be propagated with each IBM Case Manager request.
 */
public interface AuthenticationContext
{

   /**
    * BasicAuthenticationContext and SPNEGOAuthenticationContext build this once at construction
    * and return the same instance on every call.
    */
   public CaseMgmtAuthentication getAuthentication();

   /**
    * Gets the username this context is constructed with.  Note that this could be different from
    * the name included in the credentials/SPNEGO token.
    * 
    * @return the username stored with this context
    */
   public String getUsername();
   
   /**
    * Gets the password this context is constructed with.
    */
   public String getPassword();

   /**
    * Gets the SPNEGO token this context is constructed with, if any.
    */
   public String getSPNEGOToken();
}
