package com.ibm.ecm.protocol.icn.util;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.wsspi.security.auth.callback.WSCallbackHandlerFactory;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility class for LTPA token
 */
public final class LTPAUtil
{
	/**
	 * Create a subject for the current user, the subject will be used to login to FileNet through the Java API
	 * If subject is already created, this method does nothing. 
	 * @param cookieProp Request cookie property string, in which LTPA token should be contained
	 * @param loggingContext logging context
	 * @throws WSSecurityException if the WebSphere subject cannot be read or set
	 * @throws LoginException if the login with the LTPA token fails
	 */
	public static void login(String cookieProp, Logger.LoggingContext loggingContext) throws WSSecurityException, LoginException
	{
		// Login happens only when the thread has neither a caller nor a run-as subject, so an
		// existing identity is never replaced.
		if (WSSubject.getCallerSubject() == null && WSSubject.getRunAsSubject() == null)
		{
			String[] cookies = cookieProp.split(";");
			for (String cookieStr : cookies)
			{
				Logger.logDebug(LTPAUtil.class, "login", loggingContext, "cookieName: " + cookieStr.split("=")[0].trim());
				String[] cookie = cookieStr.split("=");
				String cookieName = cookie[0].trim();
				// LtpaToken and LtpaToken2 are both accepted, in any letter case; the break means
				// the first matching cookie wins.
				if ((cookieName.equalsIgnoreCase("LtpaToken") || cookieName.equalsIgnoreCase("LtpaToken2")) && cookie.length > 1)
				{
					String ltpaTokenStr = cookie[1].trim();
					Logger.logDebug(LTPAUtil.class, "login", loggingContext, "ltpaTokenStr found");

					byte[] ltpaToken = Base64.decodeBase64(ltpaTokenStr);

					// The decoded token bytes go to the WebSphere callback handler, and the
					// WSLogin configuration checks them during login.
					CallbackHandler handler = WSCallbackHandlerFactory.getInstance().getCallbackHandler(ltpaToken);        
		        	LoginContext lc = new LoginContext("WSLogin", handler);
		        	lc.login();
		        	Subject subject = lc.getSubject();
		        	if (subject != null) {
		        		// The subject becomes the thread's run-as subject, so a later call on this
		        		// thread skips the login.
		        		WSSubject.setRunAsSubject(subject);
		        	}

		        	Logger.logDebug(LTPAUtil.class, "login", loggingContext, "subject: " + subject);
					break;
				}
			}
		}
	}
}
