/*
 * Builds a privileges response holding a "servers" array with one privileges object, which the
 * constructor fills with defaults. Each setter overwrites one flag in that object, and the
 * matching getter reads it back. Getters return true only when the stored value equals Boolean
 * true, so a missing key reads as false.
 */
package com.ibm.ecm.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class JSONPrivilegesResponse extends JSONResponse {

	private static final String SERVERS = "servers";
	private static final String PRIV_FOLDERING = "priv_foldering";
	private static final String PRIV_ADD_ITEM = "priv_addItem";
	private static final String PRIV_ADD_DOC = "priv_addDoc";
	private static final String PRIV_ADD_SEARCH = "priv_addSearch";
	private static final String PRIV_SEARCH_TEMPLATE = "searchTemplateSupported";
	private static final String PRIV_ADD_TEAMSPACE = "priv_addTeamspace";
	private static final String PRIV_ADD_TEAMSPACE_TEMPLATE = "priv_addTeamspaceTemplate";

	/**
	 * Foldering, add-item and add-document start as true. Saved searches, search templates,
	 * teamspaces and teamspace templates start as false.
	 */
	public JSONPrivilegesResponse() {
		JSONArray jsonServers = new JSONArray();
		JSONObject jsonPrivileges = new JSONObject();
		jsonPrivileges.put(PRIV_FOLDERING, true);
		jsonPrivileges.put(PRIV_ADD_ITEM, true);
		jsonPrivileges.put(PRIV_ADD_DOC, true);
		jsonPrivileges.put(PRIV_ADD_SEARCH, false);
		// searchTemplateSupported has no setter or getter in this class, so it stays false unless
		// changed through the response itself.
		jsonPrivileges.put(PRIV_SEARCH_TEMPLATE, false);
		jsonPrivileges.put(PRIV_ADD_TEAMSPACE, false);
		jsonPrivileges.put(PRIV_ADD_TEAMSPACE_TEMPLATE, false);
		jsonServers.add(jsonPrivileges);
		put(SERVERS, jsonServers);
	}

	private JSONObject getPrivileges() {
		// Always uses index 0 because the constructor puts exactly one object in the array, and
		// every accessor depends on that. Emptying or replacing the "servers" array would make
		// this lookup or cast fail.
		return (JSONObject)((JSONArray)get(SERVERS)).get(0);
	}

	public void setPrivFoldering(boolean priv) {
		getPrivileges().put(PRIV_FOLDERING, priv);
	}
	
	public boolean getPrivFoldering() {
		Object priv = getPrivileges().get(PRIV_FOLDERING);
		// true is autoboxed to Boolean.TRUE, so, for example, a stored string "true" makes this
		// getter return false.
		if (priv != null && priv.equals(true)) {
			return true;
		}
		return false;
	}

	public void setPrivAddItem(boolean priv) {
		getPrivileges().put(PRIV_ADD_ITEM, priv);
	}
	
	public boolean getPrivAddItem() {
		Object priv = getPrivileges().get(PRIV_ADD_ITEM);
		if (priv != null && priv.equals(true)) {
			return true;
		}
		return false;
	}

	public void setPrivAddDoc(boolean priv) {
		getPrivileges().put(PRIV_ADD_DOC, priv);
	}
	
	public boolean getPrivAddDoc() {
		Object priv = getPrivileges().get(PRIV_ADD_DOC);
		if (priv != null && priv.equals(true)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The saved-search privilege is stored under the "priv_addSearch" key.
	 */
	public void setPrivSaveAndRetrieveSavedSearches(boolean priv) {
		getPrivileges().put(PRIV_ADD_SEARCH, priv);
	}
	
	public boolean getPrivSaveAndRetrieveSavedSearches() {
		Object priv = getPrivileges().get(PRIV_ADD_SEARCH);
		if (priv != null && priv.equals(true)) {
			return true;
		}
		return false;
	}
	
	public void setPrivAddTeamspace(boolean priv) {
		getPrivileges().put(PRIV_ADD_TEAMSPACE, priv);
	}
	
	public boolean getPrivAddTeamspace() {
		Object priv = getPrivileges().get(PRIV_ADD_TEAMSPACE);
		if (priv != null && priv.equals(true)) {
			return true;
		}
		return false;
	}
	
	public void setPrivAddTeamspaceTemplate(boolean priv) {
		getPrivileges().put(PRIV_ADD_TEAMSPACE_TEMPLATE, priv);
	}

	/**
	 * Follows the same rule as the other getters: only a stored Boolean true returns true.
	 */
	public boolean getPrivAddTeamspaceTemplate() {
		Object priv = getPrivileges().get(PRIV_ADD_TEAMSPACE_TEMPLATE);
		if (priv != null && priv.equals(true)) {
			return true;
		}
		return false;
	}
	
}
