/*
 * Authenticates a JAAS login from an Office access token and turns it into WebSphere credential
 * properties on the subject. initialize must run first, since login uses the stored subject,
 * handler and shared state. login takes the token from the OfficeOnlineCallback, or else from the
 * request's access_token parameter. It resolves the identity with
 * JSONWebTokenUtil.RetrieveUserCredential and adds a property hashtable and an
 * OfficeOnlineCredential to the private credentials, keeping both in fields so abort can remove
 * them.
 */
package com.ibm.ecm.actions.office.sso;

import com.ibm.ecm.util.JSONWebTokenUtil;
import com.ibm.wsspi.security.auth.callback.WSServletRequestCallback;
import com.ibm.wsspi.security.auth.callback.WSServletResponseCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("unchecked") 
public class OfficeLoginModule implements LoginModule {

	/**
	 * One shared instance serves as the groups property of every login, so these credential
	 * properties assert no groups.
	 */
	private static final ArrayList EMPTY_GROUP_LIST = new ArrayList();
	private Subject subject;
	private CallbackHandler callbackHandler;
	private Map sharedState;
	private Map options;
	private Hashtable credProps;
	private OfficeOnlineCredential officeCred;

	
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options){
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
	}
	
	
	/**
	 * Returns false rather than throwing when no token is found or resolving it fails; only a
	 * callback handler failure becomes a LoginException, with the original exception kept as its
	 * cause.
	 */
	public boolean login() throws LoginException {
		NameCallback nameCallback = null;
		PasswordCallback passwordCallback = null;
		OfficeOnlineCallback officeOnlineCallback = null;
		WSServletRequestCallback reqCallback = null;
		WSServletResponseCallback resCallback =  null;

		Callback[] callbacks = new Callback[5];
		callbacks[0] = nameCallback = new NameCallback("Userid: ");
		callbacks[1] = passwordCallback = new PasswordCallback("Password: ", false);
	    callbacks[2] = officeOnlineCallback = new OfficeOnlineCallback("Password: ", false);
		callbacks[3] = reqCallback = new WSServletRequestCallback("Request: ");
		callbacks[4] = resCallback = new WSServletResponseCallback("Response: ");
		try {
			this.callbackHandler.handle(callbacks);
		} catch (Exception e) {
			System.err.println("error in callbackHandler:: "+ e.getMessage());
			LoginException le = new LoginException(e.toString());
			le.initCause(e);
			throw le;
		}
		
		HttpServletRequest re = reqCallback.getHttpServletRequest();
		
		// The request parameter is read only when the callback yields null; an empty callback
		// token is kept and leads to the false return below.
		String officeToken = officeOnlineCallback.getOfficeToken();
		if(officeToken == null){
			officeToken = re.getParameter("access_token");
		}
		
		// A false return tells JAAS to ignore this module for the login.
		if (officeToken ==null || officeToken.length() == 0){
			return false;
		}
		
		String realm = null;
		nameCallback.getName();
		String password = null;
		String uniqueId = null, securityName = null, uniqueSecurityName = null, primaryGroupId = null, groupId = null;

		try {
			if(passwordCallback != null && passwordCallback.getPassword() != null){
				password = new String(passwordCallback.getPassword());
			}
			
			// A missing accessId, securityName, realm or primaryGroupId makes Hashtable.put throw
			// a NullPointerException, which the catch below turns into a false return.
			HashMap<String,String> hm = JSONWebTokenUtil.RetrieveUserCredential(officeToken,null);
			realm = hm.get("realm");
			securityName = hm.get("securityName");
			uniqueId = hm.get("accessId");
			uniqueSecurityName = hm.get("uniqueSecurityName");
			primaryGroupId = hm.get("primaryGroupId");
			groupId = hm.get("groupId");

			//create a cacheKey based on realm and user. 
			String cacheKey = "OFFICE:"+realm+"/"+securityName;
			
			// Example: realm r1 and securityName user1 give the cache key OFFICE:r1/user1; a null
			// part becomes the text null, so the key itself is never null.
			Hashtable h = new Hashtable();
			h.put("com.ibm.wsspi.security.cred.uniqueId", uniqueId);
			h.put("com.ibm.wsspi.security.cred.securityName", securityName);
			h.put("com.ibm.wsspi.security.cred.realm", realm);
			h.put("com.ibm.wsspi.security.cred.cacheKey", cacheKey);
			h.put("com.ibm.wsspi.security.cred.groups" , EMPTY_GROUP_LIST);
			h.put("com.ibm.wsspi.security.cred.primaryGroupId", primaryGroupId);
			this.subject.getPrivateCredentials().add(h);
			this.subject.getPrivateCredentials().add(h);

			//Office Credential object
			OfficeOnlineCredential cred = new OfficeOnlineCredential("officeToken", officeToken);
			this.subject.getPrivateCredentials().add(cred);
			this.credProps = h;
			this.officeCred = cred;
			
			// Later modules in the same login context can read the properties from the shared
			// state under this key.
			sharedState.put("com.ibm.wsspi.security.cred.propertiesObject", h);
			
			return true;

		}catch(Exception e){
			System.err.println("error: "+e.getMessage());
			return false;
		}
		
	}
	
	/**
	 * The credentials were already added during login, so commit has nothing left to do.
	 */
	public boolean commit() throws LoginException {
		return true;
	}

	/**
	 * Removes exactly what login added and clears the fields, so a second abort does nothing.
	 */
	public boolean abort() throws LoginException {
		if (credProps != null) {
			this.subject.getPrivateCredentials().remove(credProps);
			credProps = null;
		}
		if (officeCred != null) {
			this.subject.getPrivateCredentials().remove(officeCred);
			officeCred = null;
		}
		return false;
	}

	
	public boolean logout() throws LoginException {
		return false;
	}

	
}
