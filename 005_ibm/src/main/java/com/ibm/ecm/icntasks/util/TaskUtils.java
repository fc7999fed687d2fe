/*
 * Sets up and reads the JAAS Subject that tasks run under on WebSphere or WebLogic, prepares ICN
 * configuration and crypto, and decrypts stored passwords. getSubjectLTPAToken turns the current
 * WebSphere credential into a Base64 LTPA token string. getSubjectForWAS takes such a string, logs
 * in with it and installs the resulting subject as the run-as identity. initializeICNConfig must
 * run before the one-argument getDecryptedPassword, because it stores the crypto keys in the
 * shared ContextParams that the decryption reads. The two-argument overload instead uses Cryption,
 * either with a supplied key or with its own default.
 */
package com.ibm.ecm.icntasks.util;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.crypto.CryptoHelper;
import com.ibm.ecm.crypto.Cipher;
import com.ibm.ecm.crypto.CryptoLogger;
import com.ibm.ecm.crypto.FileBasedMasterKey;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.task.ContextParams;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.util.security.Cryption;
import com.ibm.ecm.util.security.CryptionException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.webservices.engine.encoding.Base64;
import com.ibm.wsspi.security.auth.callback.WSCallbackHandlerFactory;

import java.security.Principal;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class TaskUtils
{
  public static final Long CONNECTION_LOGIN_ERROR = new Long(100);
  public static final String TEAMSPACE_PROP_STATE = "ClbTeamspaceState";


	///////////////////////////////////////////////////////////////////////////////////////////////
	public static Subject getSubjectForWAS(String ltpaTokenStr) throws LoginException
	{
		// A LoginException is logged and rethrown unchanged. Any other Throwable is wrapped in a
		// LoginException that keeps the original as its cause, so callers only handle one checked
		// type.
		try
		{	
			// A null token gives a null subject without any login attempt.
			if (ltpaTokenStr == null)
				return null;
			
			// The string must be Base64 text, such as getSubjectLTPAToken returns. The decoded
			// bytes feed a WebSphere callback handler for the "WSLogin" JAAS login configuration.
			byte[] ltpaToken = Base64.decode(ltpaTokenStr);
			CallbackHandler h = WSCallbackHandlerFactory.getInstance().getCallbackHandler(ltpaToken);
			LoginContext lc = new LoginContext("WSLogin", h);
	    lc.login();
	    
	    Subject subject = lc.getSubject();
	    if (subject != null)
	    {
				// If setting the run-as subject fails, the error is only logged, and the logged-in
				// subject is still returned.
				try
				{			
					WSSubject.setRunAsSubject(subject);						
				}
				catch (Exception e) 
				{
					TaskLogger.severe("TaskUtils", "Parameters", "", e);
				}						
	    }
			return subject;
		}
		catch (LoginException e) 
		{
			TaskLogger.severe("TaskUtils", "getSubjectForWAS", "login failed", e);
			throw e;
		}
		catch (Throwable e) 
		{
			LoginException le = new LoginException(e.toString());
			le.initCause(e);
			TaskLogger.severe("TaskUtils", "getSubjectForWAS", "login failed", le);
			throw le;
		}
		
	}		
	///////////////////////////////////////////////////////////////////////////////////////////////
		
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static String getSubjectLTPAToken()
	{		
		try
		{
			TaskLogger.fine("TaskUtils", "getSubjectLTPAToken", "com.ibm.websphere.security.auth.WSSubject.getRunAsSubject");
			
			Subject subject = null;
			// The caller subject is preferred, and the run-as subject is used only when there is
			// no caller subject.
			subject = WSSubject.getCallerSubject();
			
			if (subject == null)
				subject = WSSubject.getRunAsSubject();
			
			if (subject != null)
			{
				Set<WSCredential> credentials = subject.getPublicCredentials(WSCredential.class);
				// Only the first WSCredential is used. An empty set makes next() throw, and the
				// Throwable handler below turns that into a null result.
				WSCredential credential = (WSCredential)credentials.iterator().next();			
				
				String user = credential.getSecurityName();
				TaskLogger.fine("TaskUtils", "getSubjectLTPAToken", "user: "+user);
				// Any security name containing "UNAUTHENTICATED" yields null instead of a token,
				// so an unauthenticated identity is never passed on as a token.
				if (user.equalsIgnoreCase("UNAUTHENTICATED") || user.contains("UNAUTHENTICATED"))
				{
					TaskLogger.info("TaskUtils", "getSubjectLTPAToken", "Check the WAS logs for LDAP errors or make sure your WAS LTPA token is shared between the two nodes");
					return null;
				}
				
				byte[] token = credential.getCredentialToken();
				TaskLogger.fine("TaskUtils", "getSubjectLTPAToken", "credential.getCredentialToken: "+token);
				// A subject whose credential has no token also yields null.
				if (token == null)
					return null;
		    return Base64.encode(token);
			}
			else
				TaskLogger.fine("TaskUtils", "getSubjectLTPAToken", "subject was null");
		}
		catch (Throwable e) 
		{
			// Every failure is logged only at fine level and ends in the null return below. A
			// caller therefore sees the same null for an error as for no subject at all.
			TaskLogger.fine("TaskUtils", "getSubjectLTPAToken", "was not able to getSubjectLTPAToken");
		}
	
		return null;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////////////////////////
	public static Subject getSubjectForWL() throws Exception
	{		
		TaskLogger.fine("TaskUtils", "getSubjectForWL", "start");
		
		Subject subject = weblogic.security.Security.getCurrentSubject();
		
		TaskLogger.fine("TaskUtils", "getSubjectForWL", "weblogic.security.Security.getCurrentSubject = "+subject);
		
		// Anonymous users are reported as null, as are subjects with no principals, so callers
		// only get a subject that names a user.
		if (weblogic.security.SubjectUtils.isUserAnonymous(subject))
		{
			subject = null;
			TaskLogger.fine("TaskUtils", "getSubjectForWL", "The WebLogic Subject is anonymous");
		}
		else
		{
			TaskLogger.fine("TaskUtils", "getSubjectForWL", "The WebLogic Subject is not anonymous");
			Set<Principal> principalSet = subject.getPrincipals();
			Principal[] principals = principalSet.toArray(new Principal[]{});
			if (principals == null || principals.length == 0)
			{
				subject = null;
				TaskLogger.fine("TaskUtils", "getSubjectForWL", "The WebLogic Subject principals list is empty");
			}
		}	
		
		return subject;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////
					
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static void initializeICNConfig(boolean usePropertiesConfig) throws Exception
	{
		TaskLogger.fine("TaskUtils", "initializeICNConfig", "Logger log level: "+Logger.getLogLevel());
		TaskLogger.fine("TaskUtils", "initializeICNConfig", "CryptoLogger log level: "+CryptoLogger.getLogLevel());
		// Both ICN loggers are set to the task logger's level, translated to ICN's numeric scale,
		// so all three log at a matching level.
		int logLevel = TaskLogger.logLevelToICNLogLevel();
		TaskLogger.fine("TaskUtils", "initializeICNConfig", "Set ICN log level to "+logLevel);
		Logger.setLogLevel(logLevel);
		CryptoLogger.setLogLevel(logLevel);
		
	    ContextParams cp = ContextParams.getShardInstance(); 
		// With true, configuration comes from properties. Otherwise it comes from the database
		// schema and JDBC JNDI name held in ContextParams.
		if (usePropertiesConfig) 
	    {    					
			Config.initialize("true", null, null, null, null);
	    }
		else 
	    {
	    	TaskLogger.fine("TaskUtils", "initializeICNConfig", "cp.getDatabaseSchemaName() = "+cp.getDatabaseSchemaName());
	    	TaskLogger.fine("TaskUtils", "initializeICNConfig", "cp.getDatabaseJDBCJNDI() = "+cp.getDatabaseJDBCJNDI());
	    	
	    	Config.initialize(null, null, cp.getDatabaseSchemaName(), cp.getDatabaseJDBCJNDI(), null);
	      	
	    }

		// The cipher is initialized with a file-based master key from the key material path before
		// the task manager data keys are fetched.
		Cipher.initialize(FileBasedMasterKey.create(cp.getKeyMaterialBasePath()));
			
		// The keys are stored on the shared ContextParams instance, where
		// getDecryptedPassword(String) reads them.
		cp.setCryptoKeys(CryptoHelper.configDataKey("taskManager").values());
	}	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static String getDecryptedPassword(String password)
	{
		String decryptedPassword = null;
		try
		{
			ContextParams cp = ContextParams.getShardInstance(); 
	    	// The processor is built from the keys that initializeICNConfig stored, so it depends
	    	// on that method having run first.
	    	Cipher processor = Cipher.processor(cp.getCryptoKeys());
	    	decryptedPassword = processor.decrypt(password);    
		  }
		catch (Exception e)
		{
			// The failure is logged and the same exception is rethrown to the caller.
			TaskLogger.severe("Parameters", "Parameters", "could not decrypt password", e);
			throw e;
		}
	    return decryptedPassword;		
	}	
	
	public static String getDecryptedPassword(String password, String key) throws Exception
	{
		// A null password is returned as null without any decryption.
		if (password != null)
		{
			SecretKey keyObj = null;
			try 
			{
				// A null or empty key falls back to Cryption's default decrypt. Otherwise a
				// SecretKey is generated from the key string and used for decryption.
				if (key != null && key.length() > 0)
				{					
					keyObj = Cryption.generateKey(key);					
					password = Cryption.decrypt(password, keyObj);	
				}
				else
				{
					password = Cryption.decrypt(password);
				}
			} 
			catch (CryptionException e) 
			{
				// Both handlers log the same message and rethrow the exception unchanged.
				TaskLogger.severe("Parameters", "Parameters", "could not decrypt password", e);
				throw e;
			}
			catch (Exception e) 
			{
				TaskLogger.severe("Parameters", "Parameters", "could not decrypt password", e);
				throw e;
			}		
		}
		return password;
	}	
	///////////////////////////////////////////////////////////////////////////////////////////////		
}
