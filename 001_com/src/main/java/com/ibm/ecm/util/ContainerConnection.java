package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.struts.actions.authentication.LTPASSOLogon;

import java.io.Serializable;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import weblogic.security.Security;
import weblogic.security.SubjectUtils;

public class ContainerConnection implements Serializable {
	private static final long serialVersionUID = 4420158242769568552L;

	private String userId;
	private String userName;
	private String distinguishedName;
	private String fullUserId;
	private String userLoginName; // where the login name may be different from the userId
	/**
	 * The subject is transient, so it is null after deserialization. getSubject then asks the
	 * application server again.
	 */
	private transient Subject _subject;
	private boolean isSso = false;
	private String appServerType = "";
	
	public static String getUserId(HttpServletRequest request, Subject subject, String appServerType)
	{
		String methodName = "getUserId";
		String userId = "";
		// appServerType must not be null, and the match is case-sensitive.
		if(appServerType.equals("websphere")) {
			userId = LTPASSOLogon.getUserName(request, subject);
		} else {
			Set<Principal> principalSet = subject.getPrincipals();
			// For non-WebSphere servers the subject must be non-null with at least one principal,
			// or an exception is thrown. Which principal comes first depends on the set's
			// iteration order.
			Principal[] principals = principalSet.toArray(new Principal[] {});
			
			// use the first principal name
			userId = principals[0].getName();
		}
			
		return userId;
	}
	
	public static String getFullUserId(HttpServletRequest request, Subject subject, String appServerType)
	{
		String fullUserId = "";
		
		if(appServerType.equals("websphere")) {
			fullUserId = LTPASSOLogon.getFullUserName(request, subject);
		} else {
			// For other app servers, just use the same user id format used elsewhere
			fullUserId = getUserId(request, subject, appServerType);
		}
		return fullUserId;
	}
	
	public ContainerConnection(HttpServletRequest request, String userLoginName, Subject subject, boolean isSso, String appServerType)
	{
		// Both ids are taken from the subject at construction time, so later changes to the
		// subject do not update them.
		userId = getUserId(request, subject, appServerType);
		fullUserId = getFullUserId(request, subject, appServerType);
		this.userLoginName = userLoginName;
		_subject = subject;
		this.isSso = isSso;
		this.appServerType = appServerType;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}
	
	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}
	
	/**
	 * @return the fullUserId
	 */
	public String getFullUserId() {
		return fullUserId;
	}

	/** @return String UserLoginName, or the user id when no login name is set */
	public String getUserLoginName() {
		return (userLoginName != null && !userLoginName.isEmpty()) ? userLoginName : getUserId();
	}
	
	public Subject getSubject()
	{
		String methodName = "getSubject";
		
		// The application server is consulted only when nothing is cached. A cached subject is
		// returned without being rechecked.
		if(_subject == null) {
			try {
				// No Subject is cached, so try to get the current one from the application server
				Subject currentSubject = null;
				if(appServerType.equals("websphere")) {
					currentSubject = LTPASSOLogon.getCurrentSubject();
				} else if(appServerType.equals("weblogic")) {
					currentSubject = Security.getCurrentSubject();
					NonServiceLogger.logDebug(this, methodName, "WebLogic getCurrentSubject() "+(currentSubject != null ? currentSubject : "Subject: null"));
						
					// Ensure that the WebLogic subject is not anonymous and has principals
					if( currentSubject != null) {
						// Anonymous or principal-less WebLogic subjects are dropped, so the caller
						// receives null rather than an unusable identity.
						if( SubjectUtils.isUserAnonymous(currentSubject) ) {
							currentSubject = null;
							NonServiceLogger.logDebug(this, methodName, "The WebLogic Subject is anonymous");
						} else {
							Set<Principal> principalSet = currentSubject.getPrincipals();
							Principal[] principals = principalSet.toArray(new Principal[] {});
							if( principals == null || principals.length == 0 ) {
								currentSubject = null;
								NonServiceLogger.logDebug(this, methodName, "The WebLogic Subject principals list is empty");
							}
						}
					}
				} else {
					// if no special handling for this app server, just fall through (log an entry anyway)
					NonServiceLogger.logDebug(this, methodName, "No special Subject handling for application server type "+appServerType);
				}	
				
				// Use the application server Subject if one was found, otherwise keep the cached one
				if( currentSubject != null ) {
					NonServiceLogger.logDebug(this, methodName, "Updating the cached "+(_subject != null ? _subject : "Subject: null")+" with the application server "+currentSubject);
					_subject = currentSubject;
				} else {
					NonServiceLogger.logDebug(this, methodName, "The application server Subject will not be used. Using the cached Subject.");
				}
				
			} catch (Exception e) {
				// ignored, the cached Subject is returned
			}
		}	

		NonServiceLogger.logDebug(this, methodName, "Returning "+(_subject != null ? _subject : "Subject: null"));	
		
		return _subject;
	}
	
	public boolean isSso(){
		return isSso;
	}
	
	public void setIsSso(boolean isSso){
		this.isSso = isSso;
	}
	
}
