package com.ibm.ecm.datacap.web.repositoryType.model;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The connection of one user to one Datacap application through wTM. It keeps the wTM session id,
 * the application, station and wTM URL it was opened with, the user profile and privileges wTM
 * returned at logon, and the batch attributes the job monitor can show.
 */
public class DatacapAppConnection extends PluginRepositoryConnection {

	private RepositoryConfig repositoryConfig;
	private String wTmId;
	private String dcAppName;
	private String wTmURI;
	private String dcStation;
	private JSONObject userProfile;
	private String modifiedDate;
	private JSONArray visibleAttrsSetByAdmin;
	private JSONArray allAvailableAttrs;
	/**
	 * Privileges by the ID wTM gives them, in the order they were set.
	 */
	private Map<String, Boolean> privileges = new LinkedHashMap<String, Boolean>();

	public DatacapAppConnection(String type, String userId, RepositoryConfig repositoryConfig) {
		super(type, userId, userId);
		this.repositoryConfig = repositoryConfig;
	}

	public RepositoryConfig getRepositoryConfig() {
		return repositoryConfig;
	}

	public String getwTmId() {
		return wTmId;
	}

	public void setwTmId(String wTmId) {
		this.wTmId = wTmId;
	}

	public String getDcAppName() {
		return dcAppName;
	}

	public void setDcAppName(String dcAppName) {
		this.dcAppName = dcAppName;
	}

	public String getwTmURI() {
		return wTmURI;
	}

	public void setwTmURI(String wTmURI) {
		this.wTmURI = wTmURI;
	}

	public String getDcStation() {
		return dcStation;
	}

	public void setDcStation(String dcStation) {
		this.dcStation = dcStation;
	}

	public JSONObject getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(JSONObject userProfile) {
		this.userProfile = userProfile;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public JSONArray getVisibleAttrsSetByAdmin() {
		return visibleAttrsSetByAdmin;
	}

	public void setVisibleAttrsSetByAdmin(JSONArray visibleAttrsSetByAdmin) {
		this.visibleAttrsSetByAdmin = visibleAttrsSetByAdmin;
	}

	public JSONArray getAllAvailableAttrs() {
		return allAvailableAttrs;
	}

	public void setAllAvailableAttrs(JSONArray allAvailableAttrs) {
		this.allAvailableAttrs = allAvailableAttrs;
	}

	public void setPrivilege(String name, boolean allowed) {
		privileges.put(name, Boolean.valueOf(allowed));
	}

	/**
	 * A privilege is looked up by its ID, ignoring case, so "JobMonitorView" and "jobMonitorView"
	 * are the same privilege. A privilege wTM did not list is not allowed.
	 */
	public boolean getPrivilege(String name) {
		for (Map.Entry<String, Boolean> entry : privileges.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue().booleanValue();
			}
		}
		return false;
	}

	/**
	 * All privileges wTM listed at logon, as ID: allowed.
	 */
	public JSONObject getPrivilegeJSON() {
		JSONObject json = new JSONObject();
		json.putAll(privileges);
		return json;
	}

	public boolean getJobMonitorView() {
		return getPrivilege("JobMonitorView");
	}

	public boolean getJobMonitorMultiple() {
		return getPrivilege("JobMonitorMultiple");
	}

	public boolean getJobMonitorDelete() {
		return getPrivilege("JobMonitorDelete");
	}

	public boolean getJobMonitorStatusChange() {
		return getPrivilege("JobMonitorStatusChange");
	}

	public boolean getJobMonitorPriorityOperatorChange() {
		return getPrivilege("JobMonitorPriorityOperatorChange");
	}

	public boolean getJobMonitorBatchAttributeChange() {
		return getPrivilege("JobMonitorBatchAttributeChange");
	}

	public boolean getJobMonitorJobAttributeChange() {
		return getPrivilege("JobMonitorJobAttributeChange");
	}

	public boolean getJobMonitorSaveLayoutSetFilter() {
		return getPrivilege("JobMonitorSaveLayoutSetFilter");
	}

	public boolean getAdminWorkflow() {
		return getPrivilege("AdminWorkflow");
	}

	public boolean getAdminGroups() {
		return getPrivilege("AdminGroups");
	}

	public boolean getAdminUsers() {
		return getPrivilege("AdminUsers");
	}

	public boolean getAdminStations() {
		return getPrivilege("AdminStations");
	}

	public boolean getAdminShortcuts() {
		return getPrivilege("AdminShortcuts");
	}

	public boolean getAdminChangePasswords() {
		return getPrivilege("AdminChangePasswords");
	}

	public boolean getAdminQA() {
		return getPrivilege("AdminQA");
	}

	/**
	 * Sent to the client with the logon response: the application, station, user profile,
	 * privileges, the time the task settings were last modified and the batch attributes.
	 */
	@Override
	public JSONObject getOnConnectedJSON() {
		JSONObject json = new JSONObject();
		json.put("appName", dcAppName);
		json.put("station", dcStation);
		json.put("userProfile", userProfile);
		json.put("privileges", getPrivilegeJSON());
		json.put("modifiedDate", modifiedDate);
		json.put("visibleAttrsSetByAdmin", visibleAttrsSetByAdmin);
		json.put("allAvailableAttrs", allAvailableAttrs);
		return json;
	}
}
