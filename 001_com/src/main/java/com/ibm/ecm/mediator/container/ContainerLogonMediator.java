/*
 * Holds container logon details (user id, password and desktop) on top of LogonMediator and turns
 * them into the JSON response. toJSONObject extends the parent's JSON with top-level user fields
 * and a nested "containers" object, adds an admin layout only in one case, and logs a masked copy.
 */
package com.ibm.ecm.mediator.container;

import com.ibm.ecm.mediator.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Container specific implementation of login.
 */
public class ContainerLogonMediator extends LogonMediator {

	private static final long serialVersionUID = 1L;
	
	private String password = null;
	private String userid = null;
	private String desktop = null;
	
	public String getDesktop() {
		return desktop;
	}

	public void setDesktop(String desktop) {
		this.desktop = desktop;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}


	public ContainerLogonMediator( HttpServletRequest request,
			final MessageResources resources, final Locale locale ) {
		super(request, resources, locale);
	}

    /**
     * Overwrite from the super class to provide containers JSON
     * 
     * @return a JSONObject representation of the object.
     */
	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONObject json = super.toJSONObject();

		// add in new JSON property names
		json.put( "userid", userid );
		json.put( "user_displayname", userDisplayName );
		// Writes this class's own password field, which may be null.
		json.put( "password", password ); // don't use super.password

		// The nested object repeats the user id and desktop, and always reports connected as true.
		JSONObject jsonContaner = new JSONObject();
		jsonContaner.put( "userID", userid);
		jsonContaner.put( "desktop", desktop);
		jsonContaner.put( "connected", true);

		// The admin layout is added only when the desktop is exactly "admin" and isAdminUser
		// accepts the user id; the null check keeps a missing desktop from throwing.
		if ( desktop != null && desktop.equals("admin") )
		{
		    if ( isAdminUser(userid) )
		    {
		        json.put("adminLayout", getAdminLayoutJSONObject()); 
		    }
		}
		
		json.put( "containers", jsonContaner);
		
		// keep the password out of the log
		JSONObject logJson = (JSONObject) json.clone();
		if ( password != null ) {
			logJson.put( "password", "********" );
		}
		Logger.logDebug( this, methodName, request, "Returning JSON: "
				+ logJson.toString() );
		return json;
	}
}
