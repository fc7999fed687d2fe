/*
 * Builds the JSON reply of a logon: the base mediator output plus, when no errors were recorded,
 * one entry per connected repository. Connections come from per-type tables that are either set
 * directly or read lazily from session attributes on first use. toJSONObject walks the P8, CM8,
 * OD, CMIS, plugin and Box tables in turn. It delegates the per-server fields of the first four to
 * a new type-specific logon mediator and fills the plugin and Box entries itself. It then adds
 * linked Box repositories, the SSO flag, task roles and, when the secure service is enabled, a
 * security token.
 */
package com.ibm.ecm.mediator.authentication;

import com.ibm.ecm.configuration.AdminLayoutConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.OAuthTokenConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMLogonMediator;
import com.ibm.ecm.mediator.cmis.CMISLogonMediator;
import com.ibm.ecm.mediator.od.ODLogonMediator;
import com.ibm.ecm.mediator.p8.P8LogonMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.PluginRepositoryUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxMediatorUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Serializable data required for a successful and possibly unsuccessful logon
 * operation.
 * 
 */
public abstract class LogonMediator extends BaseMediator {

	/**
	 * Constructs an instance of LogonMediator.
	 */
	protected LogonMediator(HttpServletRequest request, BaseMediator errors) {
		super(request, errors);
	}

	/**
	 * Constructs an instance of LogonMediator.
	 */
	public LogonMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Container connections, null until set or until getContainerConnectionList reads them from
	 * the session; toJSONObject in this class does not read them.
	 */
	protected Hashtable containerConnectionList = null;
	/** The p8ConnectionList */
	protected Hashtable p8ConnectionList = null;
	/** The cm8ConnectionList */
	protected Hashtable cm8ConnectionList = null;
	/** The odConnectionList */
	protected Hashtable odConnectionList = null;
	/** The cmisConnectionList */
	protected Hashtable cmisConnectionList = null;
	/** The boxConnectionList */
	protected Hashtable boxConnectionList = null;
	/** The pluginRepositoryConnectionList */
	protected Map<String, PluginRepositoryConnection> pluginRepositoryConnectionList = null;

	/**
	 * Privilege flags kept as the strings true or false rather than booleans: the three public add
	 * flags start as true, the private teamspace flags as false, and nothing in this class writes
	 * any of them into the JSON.
	 */
	public String privAddDoc = "true";
	public String privAddItem = "true";
	public String privAddSearch = "true";
	private String privAddItemTeamspaceTemplate = "false";
	private String privAddItemTeamspace = "false";
	private String privAddModifyTeamspaceRoles = "false";
	/**
	 * Set by callers; toJSONObject emits tam_token only when this is true and omits the key
	 * otherwise.
	 */
	private boolean ssoTokenPresent = false;
	protected JSONObject taskManagerRoles = null;

	/**
	 * Key names shared by the top-level JSON and the per-server entries; ContainerLogonMediator
	 * reuses several of them for its containers object.
	 */
	public static final String USER_ID = "userID";
	public static final String USER_LOGIN_NAME = "userLoginName";
	public static final String REPOSITORY_ID = "repositoryId";
	public static final String CONNECTED = "connected";
	public static final String USE_SSO="useSSO";
	public static final String DESKTOP = "desktop";
    public static final String ADMIN_LAYOUT = "adminLayout";
    public static final String CONTAINERS = "containers";
	public static final String TASK_SECURITY_ROLES = "taskSecurityRoles";
	
	/**
	 * Only stored and returned here; the per-type mediators created in toJSONObject are given the
	 * desktop's default repository id, not this value.
	 */
	protected String currentRepositoryId = null;
	
	/** the authenticated user's display name */
	protected String userDisplayName = null;
	
	/**
	 * Returns the P8 Connection list
	 * 
	 * @return the P8 Connection list
	 */
	public Hashtable getP8ConnectionList() {
		// Lazy load: with a null field the P8 table is read from the p8_servers session attribute,
		// creating a session if none exists; if the attribute is also missing the field stays null
		// and the session is read again on the next call.
		if (p8ConnectionList == null) {
			p8ConnectionList = (Hashtable) request.getSession(true)
					.getAttribute("p8_servers");
		}
		return p8ConnectionList;
	}

	/**
	 * Set the P8 Connection List
	 * 
	 * @param p8ConnectionList
	 *            the P8 Connection list to set
	 */
	public void setP8ConnectionList(Hashtable p8ConnectionList) {
		// Overrides the session table; passing null makes the next getter call fall back to the
		// session attribute again.
		this.p8ConnectionList = p8ConnectionList;
	}
	
	/**
	 * Set the CM8 Connection List
	 * 
	 * @param cm8ConnectionList
	 *            the CM8 Connection list to set
	 */
	public void setCM8ConnectionList(Hashtable cm8ConnectionList) {
		this.cm8ConnectionList = cm8ConnectionList;
	}

	/**
	 * Returns the CM8 Connection list
	 * 
	 * @return the CM8 Connection list
	 */
	public Hashtable getCM8ConnectionList() {
		// Same lazy pattern as the P8 table, using the cm_servers attribute.
		if (cm8ConnectionList == null) {
			cm8ConnectionList = (Hashtable) request.getSession(true)
					.getAttribute("cm_servers");
		}
		return cm8ConnectionList;
	}
	
	/**
	 * Set the OD Connection List
	 * 
	 * @param odConnectionList
	 *            the OD Connection list to set
	 */
	public void setODConnectionList(Hashtable odConnectionList) {
		this.odConnectionList = odConnectionList;
	}

	/**
	 * Returns the OD Connection list
	 * 
	 * @return the OD Connection list
	 */
	public Hashtable getODConnectionList() {
		// Same lazy pattern, using the od_servers attribute.
		if (odConnectionList == null) {
			odConnectionList = (Hashtable) request.getSession(true)
					.getAttribute("od_servers");
		}
		return odConnectionList;
	}
	
	/**
	 * Returns the CMIS Connection list
	 * 
	 * @return the CMIS Connection list
	 */
	public Hashtable getCMISConnectionList() {
		// Same lazy pattern, using the CMIS_servers attribute.
		if (cmisConnectionList == null) {
			cmisConnectionList = (Hashtable) request.getSession(true)
					.getAttribute("CMIS_servers");
		}
		return cmisConnectionList;
	}

	/**
	 * @return the boxConnectionList
	 */
	public Hashtable getBoxConnectionList() {
		// Same lazy pattern, using the box_servers attribute.
		if (boxConnectionList == null) {
			boxConnectionList = (Hashtable) request.getSession(true)
					.getAttribute("box_servers");
		}
		return boxConnectionList;
	}

	/**
	 * @return the pluginRepositoryConnectionList
	 */
	public Map<String, PluginRepositoryConnection> getPluginRepositoryConnectionList() {
		if (pluginRepositoryConnectionList == null) {
			// A value that is not a Map fails with ClassCastException here, while the generic key
			// and value types are unchecked and only fail later when entries are read.
			pluginRepositoryConnectionList = (Map<String, PluginRepositoryConnection>) request.getSession(true)
					.getAttribute("plugin_repositories");
		}
		return pluginRepositoryConnectionList;
	}

	/**
	 * Sets the pluginRepositoryConnectionList
	 * @param pluginRepositoryConnectionList
	 */
	public void setPluginRepositoryConnectionList(Map<String, PluginRepositoryConnection> pluginRepositoryConnectionList) {
		this.pluginRepositoryConnectionList = pluginRepositoryConnectionList;
	}

    /**
     * Returns an empty value for the SSO state of a repository
     * @param repositoryId The repository ID
     * @return null
     */
    public String getSSOForRepository(String repositoryId){ return null; }

    /**
     * Gets the current repository Id
     * @return the current repository Id
     */
	public String getCurrentRepositoryId() {
		return currentRepositoryId;
	}

	/**
	 * Sets the current repository Id
	 * @param currentRepositoryId
	 */
	public void setCurrentRepositoryId(String currentRepositoryId) {
		this.currentRepositoryId = currentRepositoryId;
	}

	/**
	 * Gets the displayName of the authenticated user
	 * @return displayName
	 */
	public String getUserDisplayName() {
		return userDisplayName;
	}

	/**
	 * Sets the display name of the authenticated user
	 * @param userDisplayName
	 */
	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	/**
	 * Returns adminLayout JSONObject.
	 */
	public JSONObject getAdminLayoutJSONObject() {

		// A new object is built on every call, so each server entry that gets an admin layout
		// holds its own copy.
		JSONObject adminLayout = new JSONObject();
		AdminLayoutConfig alc = AdminLayoutConfig.getAdminLayoutConfig();

		adminLayout.put(AdminLayoutConfig.NAME, alc.getName());
		adminLayout.put(AdminLayoutConfig.ICON_CLASS, alc.getIconClass());
		// The label comes from the message resources in this mediator's locale under
		// feature.administration, not from the layout config.
		adminLayout.put(AdminLayoutConfig.LABEL, messageResources
				.getMessage(locale, "feature.administration"));
		adminLayout.put(AdminLayoutConfig.TOOL_TIP_TEXT, alc.getTooltipText());
		adminLayout.put(AdminLayoutConfig.IS_SEPARATOR, alc.isSeparator());
		adminLayout.put(AdminLayoutConfig.POPUP_WINDOW_CLASS, alc
				.getPopupWindowClass());
		adminLayout.put(AdminLayoutConfig.CONTENT_CLASS, alc.getContentClass());

		return adminLayout;
	}
	
    

	/**
	 * @return the ssoTokenPresent
	 */
	public boolean isSsoTokenPresent() {
		return ssoTokenPresent;
	}

	/**
	 * @param ssoTokenPresent the ssoTokenPresent to set
	 */
	public void setSsoTokenPresent(boolean ssoTokenPresent) {
		this.ssoTokenPresent = ssoTokenPresent;
	}


	/**
	 * Returns the JSONObject representing this object.
	 * 
	 * @return the JSONObject representing this object
	 */
	@Override
	public JSONObject toJSONObject() {
		// Starts from the base class output; everything inside the error check below is added only
		// when getErrors() is empty.
		JSONObject json = super.toJSONObject();

		// Fallback useSSO value, kept as a string, for P8 servers that have no repository config.
		String useSSO="false";

		// write out the JSON
		if (getErrors().isEmpty()) {
			ConfigInterface config = GlobalConfigHelper.getConfigInterface(request);
			DesktopConfig desktopConfig= config.getDesktopConfig(request);
			Map<String, OAuthTokenConfig> oauthTokenMap = config
					.getOAuthTokenMap(request);
			String desktopRepositoryId = null;
			String applicationName = null;

			
			// Used when the request has no desktop config: the admin check then runs against the
			// object id admin with no application name, and with no default repository id no entry
			// can get an admin layout.
			String desktopObjectId = "admin";
			if (desktopConfig != null) {
				desktopRepositoryId = desktopConfig.getDefaultRepositoryId();
				applicationName = desktopConfig.getApplicationName();
				desktopObjectId = desktopConfig.getObjectId();

			}

			
			// Users have to have permissions in an admin desktop 
			//to have the Administration icon displayed
			JSONArray serversJSONArray = null;
			// Computed once and reused for every server: it sets the admin_user flag on each P8,
			// CM8, OD and CMIS entry and, together with a repository match, decides whether that
			// entry gets adminLayout.
			boolean showAdminLogin = Util.hasAdminUser(request,applicationName,desktopObjectId,null);
			
			// BEGIN P8 specific JSON
			if (getP8ConnectionList() != null && getP8ConnectionList().size() > 0) {
				// The getter call above fills p8ConnectionList from the session when needed, so
				// the field can be read directly; Hashtable enumeration order is unspecified, so
				// server order in the array can vary.
				Enumeration<String> e = p8ConnectionList.keys();
				// The array is created by the first non-empty table, so servers is left out of the
				// reply when every table is null or empty.
				if (serversJSONArray == null) {
					serversJSONArray = new JSONArray();
				}
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					Connection conn = (Connection) p8ConnectionList.get(key);
					if (conn != null) {
						// A fresh type-specific mediator per connection fills the server fields
						// through addServerToJSON, after being given the desktop's default
						// repository id.
						P8LogonMediator mediator = new P8LogonMediator(request,
								messageResources, locale);
						mediator.setCurrentRepositoryId(desktopRepositoryId);
						JSONObject json2 = new JSONObject();
						mediator.addServerToJSON(json2, conn, key);
						json2.put(CONNECTED, true);
						// no adminLayout unless this is the default repo AND
						// user belongs to Admin User group
						if ((desktopRepositoryId != null)
								&& (desktopRepositoryId.equals(key))
								&& showAdminLogin) {
							// Example: with default repository id P8A, keys P8A and P8B, and an
							// admin user, only the P8A entry gets adminLayout; a non-admin user
							// gets it on neither.
							json2.put(ADMIN_LAYOUT, getAdminLayoutJSONObject());
						}
						json2.put("admin_user", showAdminLogin);
						RepositoryConfig rConfig = null;
						// The key is matched against repository ids or server names; without a
						// match the entry gets the string false.
						if (config.hasRepositoryConfigUsingIdOrServerName(request, key) ) {
							rConfig = config.getRepositoryConfigUsingIdOrServerName(request, key);
						}
						if(rConfig != null){
							json2.put(USE_SSO, rConfig.getUseSSO());
						}else{
							json2.put(USE_SSO, useSSO);
						}
						
						serversJSONArray.add(json2);
					}
				}
			}
			// END P8 specific JSON

			// BEGIN CM8 specific JSON
			if (cm8ConnectionList != null && cm8ConnectionList.size() > 0) {
				// The CM8 and OD blocks read their fields without calling the getter first, so
				// these tables are used only if already set through a setter or loaded by an
				// earlier getter call.
				Enumeration<String> e = cm8ConnectionList.keys();
				if (serversJSONArray == null) {
					serversJSONArray = new JSONArray();
				}
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					Connection conn = (Connection) cm8ConnectionList.get(key);
					if (conn != null) {
						JSONObject json2 = new JSONObject();
								CMLogonMediator mediator = new CMLogonMediator(request,
								messageResources, locale);
						mediator.setCurrentRepositoryId(desktopRepositoryId);
						mediator.addServerToJSON(json2, conn, key);
						json2.put(CONNECTED, true);
						// CM8, OD and CMIS entries follow the P8 rules for adminLayout and
						// admin_user but carry no useSSO key.
						if ((desktopRepositoryId != null)
								&& (desktopRepositoryId.equals(key))
								&& showAdminLogin) {
							json2.put(ADMIN_LAYOUT, getAdminLayoutJSONObject());
						}
						json2.put("admin_user", showAdminLogin);
						serversJSONArray.add(json2);
					}
				}
			}
			// END CM8 specific JSON

			// BEGIN OD specific JSON
			if (odConnectionList != null && odConnectionList.size() > 0) {
				Enumeration<String> e = odConnectionList.keys();
				if (serversJSONArray == null) {
					serversJSONArray = new JSONArray();
				}
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					Connection conn = (Connection) odConnectionList.get(key);
					if (conn != null) {
						JSONObject json2 = new JSONObject();
						ODLogonMediator mediator = new ODLogonMediator(request,
								messageResources, locale);
						mediator.setCurrentRepositoryId(desktopRepositoryId);
						mediator.addServerToJSON(json2, conn, key);
						json2.put(CONNECTED, true);
						if ((desktopRepositoryId != null)
								&& (desktopRepositoryId.equals(key))
								&& showAdminLogin) {
							json2.put(ADMIN_LAYOUT, getAdminLayoutJSONObject());
						}
						json2.put("admin_user", showAdminLogin);
						serversJSONArray.add(json2);
					}
				}
			}
			// END OD specific JSON
			
			// BEGIN CMIS specific JSON
			if (getCMISConnectionList() != null && getCMISConnectionList().size() > 0) {
				// Like P8, the getter runs first, so the session attribute is loaded before the
				// field is enumerated.
				Enumeration<String> e = cmisConnectionList.keys();
				if (serversJSONArray == null) {
					serversJSONArray = new JSONArray();
				}
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					Connection conn = (Connection) cmisConnectionList.get(key);
					if (conn != null) {
						JSONObject json2 = new JSONObject();
						CMISLogonMediator mediator = new CMISLogonMediator(request,
								messageResources, locale);					
						mediator.setCurrentRepositoryId(desktopRepositoryId);
						mediator.addServerToJSON(json2, conn, key);
						json2.put(CONNECTED, true);
						if ((desktopRepositoryId != null)
								&& (desktopRepositoryId.equals(key))
								&& showAdminLogin) {
							json2.put(ADMIN_LAYOUT, getAdminLayoutJSONObject());
						}
						json2.put("admin_user", showAdminLogin);
						serversJSONArray.add(json2);
					}
				}
			}
			// END CMIS specific JSON
			
			// BEGIN PLUGIN REPOSITORY specific JSON
			if (getPluginRepositoryConnectionList() != null && getPluginRepositoryConnectionList().size() > 0) {
				// Plugin entries are built here rather than by a type-specific mediator: user id,
				// connected flag and repository id, then privileges and the connection's
				// on-connected JSON.
				Iterator<String> e = getPluginRepositoryConnectionList().keySet().iterator();
				if (serversJSONArray == null) {
					serversJSONArray = new JSONArray();
				}
				while (e.hasNext()) {
					JSONObject json2 = new JSONObject();
					String key = e.next();
					PluginRepositoryConnection conn = pluginRepositoryConnectionList.get(key);
					json2.put(USER_ID, conn.getUserId());
					// Written to the top-level object, not the entry, so with several plugin or
					// Box connections the user id of the last one iterated is the one that
					// remains.
					json.put(USER_LOGIN_NAME, conn.getUserId());
					json2.put(CONNECTED, true);
					json2.put(REPOSITORY_ID, key);
					try {
						// A failure to fetch privileges is logged and the entry is still added,
						// only without privilege keys.
						json2.putAll(PluginRepositoryUtil.getPrivileges(request, conn));
					} catch (Exception ex) {
						AdminLogger.logError(LogonMediator.class, "toJSONObject", "Exception: ", ex);					
					}
					// Merged after the privileges, so any key present in both takes the
					// on-connected value.
					json2.putAll(conn.getOnConnectedJSON());
					// A token put here is replaced by the one generated after the error check
					// whenever that later generation returns a token, since both use the same key.
					if (isSecureServiceEnabled(request)) {
						SecurityTokenManager tokenManager = new SecurityTokenManager();
						String token = tokenManager.generateToken(request);
						if(token != null && json != null){
							json.put("security_token", token);
						}				
					}					
					serversJSONArray.add(json2);
				}
			}
			// END PLUGIN REPOSITORY specific JSON
			
			// BEGIN BOX specific JSON
			if (getBoxConnectionList() != null && getBoxConnectionList().size() > 0) {
				// The getter call above fills boxConnectionList from the session before this field
				// is read.
				Iterator<String> e = boxConnectionList.keySet().iterator();
				if (serversJSONArray == null) {
					serversJSONArray = new JSONArray();
				}
				while (e.hasNext()) {
					JSONObject json2 = new JSONObject();
					String key = e.next();
					Connection conn = (Connection) boxConnectionList.get(key);
					json2.put(USER_ID, conn.getUserId());
					json2.put("user_displayname", conn.getUserDisplayName());
					json.put(USER_LOGIN_NAME, conn.getUserId());
					json2.put(CONNECTED, true);
					json2.put(REPOSITORY_ID, key);
					// Permissions are added by the connection itself for this repository key.
					conn.addPermissionsToJSON(json2, request, key);
					
					if (isSecureServiceEnabled(request)) {
						SecurityTokenManager tokenManager = new SecurityTokenManager();
						String token = tokenManager.generateToken(request);
						if(token != null && json != null){
							json.put("security_token", token);
						}				
					}					
					serversJSONArray.add(json2);
				}
			}
			// END BOX specific JSON

			if (serversJSONArray != null) {
				// Present when at least one table was non-empty, even if every entry in it was
				// skipped for a null connection.
				json.put("servers", serversJSONArray);
			}
			// Added whenever no errors were recorded, even without any server table, built from
			// the desktop config and the OAuth token map.
			JSONArray linkedBoxRepositories = BoxMediatorUtil.getLinkedBoxRepositories(desktopConfig, oauthTokenMap);
			json.put("linkedBoxRepositories", linkedBoxRepositories);

			if (isSsoTokenPresent()) {
				// The value is always true here, since the key is only written when the flag is
				// set.
				json.put("tam_token", isSsoTokenPresent());
			}

			// task manager security roles
			if(taskManagerRoles != null) {
				json.put(TASK_SECURITY_ROLES, taskManagerRoles);
			}
		}

		// Runs whether or not errors were recorded, so an error reply can also carry a security
		// token; nothing is added when generation returns null.
		if (isSecureServiceEnabled(request)) {
			SecurityTokenManager tokenManager = new SecurityTokenManager();
			String token = tokenManager.generateToken(request);
			if(token != null && json != null){
				json.put("security_token", token);
			}				
		}	


		return json;
	}

	/**
	 * Teamspace privilege accessors; values are stored and returned as given, with no check that
	 * they are true or false.
	 */
	public String getPrivAddItemTeamspaceTemplate() {
		return privAddItemTeamspaceTemplate;
	}

	public void setPrivAddItemTeamspaceTemplate(String addModifyRecycleTemplate) {
		this.privAddItemTeamspaceTemplate = addModifyRecycleTemplate;
	}

	public String getPrivAddItemTeamspace() {
		return privAddItemTeamspace;
	}

	public void setPrivAddItemTeamspace(String addModifyRecycle) {
		this.privAddItemTeamspace = addModifyRecycle;
	}

	public String getPrivAddModifyTeamspaceRoles() {
		return privAddModifyTeamspaceRoles;
	}

	public void setPrivAddModifyTeamspaceRoles(String addModifyTeamspaceRoles) {
		this.privAddModifyTeamspaceRoles = addModifyTeamspaceRoles;
	}
	
	/**
	 * Replaces the container table; a null argument makes the next getter call read the session
	 * again.
	 */
	public void setContainerConnectionList(Hashtable connectionList) {
		containerConnectionList = connectionList;
	}
	
	public Hashtable getContainerConnectionList() {
		// Reads the session attribute named by ContainerLogonAction.CONTAINERS, creating a session
		// if none exists.
		if (containerConnectionList == null) {
			containerConnectionList = (Hashtable) request.getSession(true)
					.getAttribute(ContainerLogonAction.CONTAINERS);
		}
		return containerConnectionList;
	}

	/**
	 * Set the task manager security roles.
	 * @param taskManagerRoles
	 */
	public void setTaskManagerRoles(JSONObject taskManagerRoles) {
		// ContainerLogonMediator overrides this and stores the roles in its own field of the same
		// name, so this field is not set through that override.
		this.taskManagerRoles = taskManagerRoles;
	}

}
