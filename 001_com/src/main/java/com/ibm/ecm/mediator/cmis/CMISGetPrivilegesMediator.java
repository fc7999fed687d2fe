/*
 * Builds the privileges JSON for a CMIS repository: toJSONObject starts from the base mediator's
 * JSON and adds a "servers" array holding one object of privilege flags. The add-document and
 * add-item flags come from fields that default to true and can be changed through their setters
 * before toJSONObject runs; the saved-search, search-template and teamspace flags are always
 * false.
 */
package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class CMISGetPrivilegesMediator extends CMISBaseMediator {
	
	private static final long serialVersionUID = 1L;
	private CMISConnection connection = null;
	/**
	 * Defaults to true, so add-item is granted unless setAddItemPriviledge(false) is called before
	 * toJSONObject.
	 */
	private boolean addItemPriviledge = true; 
	private boolean addContentPriviledge = true; 

	
	protected CMISGetPrivilegesMediator(HttpServletRequest request,
			BaseMediator baseMediator) {
		super(request, baseMediator);
	}
	
	public CMISGetPrivilegesMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {	
		super(request, messageResources, locale);
	}

	public void setConnection(CMISConnection connection){
    	this.connection = connection;
    }	
	
	@Override
	public JSONObject toJSONObject() {

		String methodName = "toJSONObject";

		// The privileges are added to the base JSON, so keys set by the superclass stay in the
		// result.
		JSONObject jsonObject = super.toJSONObject();

		JSONArray jsonServers = new JSONArray();
		JSONObject jsonPrivilages = new JSONObject();

		jsonPrivilages.put("priv_addDoc", addContentPriviledge);
		jsonPrivilages.put("priv_addItem", addItemPriviledge);
		// One false value drives both priv_addSearch and searchTemplateSupported, so saved
		// searches and search templates are reported unsupported together.
		boolean supportSaveAndRetrieveSavedSearches = false;
		jsonPrivilages.put("priv_addSearch", supportSaveAndRetrieveSavedSearches);
		jsonPrivilages.put("searchTemplateSupported", supportSaveAndRetrieveSavedSearches);
		jsonPrivilages.put("priv_addTeamspace", false);
		jsonPrivilages.put("priv_addTeamspaceTemplate", false);

		// The privilege object is the only element of the servers array.
		jsonServers.add(jsonPrivilages);
		jsonObject.put("servers", jsonServers);
		
		Logger.logDebug(this, methodName, request,
				new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());

		return jsonObject;
	}

	public void setAddItemPriviledge(boolean addItemPriviledge) {
		this.addItemPriviledge = addItemPriviledge;
	}

	public void setAddContentPriviledge(boolean addContentPriviledge) {
		this.addContentPriviledge = addContentPriviledge;
	}

}
