package com.ibm.ecm.mediators.box;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.box.BoxMediatorUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Contain information about the logon and use of box.
 * 
 * 
 */
public class BoxLogonMediator extends LogonMediator {

	private static final long serialVersionUID = 1L;

	private RepositoryConfig repositoryConfig 	= null;
	
	public BoxLogonMediator(HttpServletRequest request,
							MessageResources messageResources,
							Locale locale) {

		super(request, messageResources, locale);
	}

	public JSONObject toJSONObject() {

		JSONObject jsonObject = super.toJSONObject();

		// Connections are looked up by repository id. Only the current repository's connection is
		// reported.
		Hashtable connections = getBoxConnectionList();
		// If the user is already connected, show their userId and display name immediately in the client
		if (connections != null && connections.size() > 0 && getCurrentRepositoryId() != null) {
			Connection connection = (Connection) connections.get(getCurrentRepositoryId());
			if (connection != null) {
				addServerToJSON(jsonObject, connection, getCurrentRepositoryId());
			}
		}

		// Get the list of registered Box repositories
		JSONArray linkedBoxRepositories = BoxMediatorUtil.getLinkedBoxRepositories(this.request);		
		
		jsonObject.put("linkedBoxRepositories", linkedBoxRepositories);
		
		// JSON representation of this currently connected Box repository config.
		if (this.repositoryConfig != null){
			// The key is omitted when no config was set.
			jsonObject.put("logonRepositoryConfig", this.repositoryConfig.toJSON());
		}
		
		Logger.logDebug(this, "toJSONObject", this.request,
				new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());
		
		return jsonObject;
	}	

	@SuppressWarnings("unchecked")
	public void addServerToJSON(JSONObject jsonObject, Connection connection, String repositoryId) {

		jsonObject.put("repositoryId", repositoryId);

		// Always use the currently connected Box user id
		if (connection != null) {
			jsonObject.put("userID", connection.getUserId());
			jsonObject.put("user_displayname", connection.getUserDisplayName());
			jsonObject.put("connected", true);
			connection.addPermissionsToJSON(jsonObject, this.request, repositoryId);
		}
	}
 
	public void setRepositoryConfig(RepositoryConfig config){
		this.repositoryConfig = config;
	}

}
