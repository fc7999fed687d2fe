package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.json.java.JSONObject;

import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediates access to a user logon request.
 */
public class CMISLogonMediator extends LogonMediator 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */	
	public CMISLogonMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request,resources,locale);
	}
	
	/**
	 * Adds an error, decoding any HTML encoding that came from
	 * resolving the encoded version of an object name.
	 * 
	 * @param 	messageId the message ID.
	 * @param 	inserts any message inserts.
	 */
	public void addError(String messageId, Object... inserts)
	{
		// Special case... decode any HTML encoding that came from
		// resolving the encoded version of an object name.
		// Decode any inserts
		for (int i=0; i < inserts.length; i++) {
			// Each insert is cast to String, so a non-String insert throws ClassCastException.
			// Decoding replaces the array elements in place.
			inserts[i] = EncodingUtil.decodeHTML((String)inserts[i]);
		}
		super.addError(messageId, inserts);
	}

	/**
	 * Override the base class to implement the actual object data.
	 * This method will create a JSON object of all of the settings defined
	 * for this item.
	 * 
	 * @return a JSON data object.
	 */	
	public JSONObject toJSONObject()
	{
		// Get the json object from the parent
		JSONObject object = super.toJSONObject();
		
		// Server details are added only when a current repository id is set and that id is in the
		// CMIS connection list. Otherwise the JSON holds only the parent's fields.
		Hashtable repositories = getCMISConnectionList();		
		if(repositories != null && repositories.size()>0){
			
			Connection connectionSettings = null;
			if (getCurrentRepositoryId() != null) {
				connectionSettings = (Connection)repositories.get(getCurrentRepositoryId());
				if(connectionSettings != null) {
					addServerToJSON(object, connectionSettings, getCurrentRepositoryId());
				}
			}	
		}
		Logger.logDebug(this, "toJSONObject", request, new StringBuffer("Returning JSON: ").append(object.toString()).toString()); 
		return object;
	}

	public void addServerToJSON(JSONObject jsServer, Connection connectionSettings, String repository) {	    
		// repositoryId is written even when connectionSettings is null. User and permission fields
		// need connection settings.
		jsServer.put("repositoryId", repository);			
		if(connectionSettings != null) {
			jsServer.put("userID", connectionSettings.getUserId());
			jsServer.put("userLoginName", connectionSettings.getUserLoginName());
			connectionSettings.addPermissionsToJSON(jsServer, request, repository);
		}
	}
}
