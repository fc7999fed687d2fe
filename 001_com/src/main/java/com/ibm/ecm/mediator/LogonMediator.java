/*
 * Builds the logon response JSON that the front end receives. It lists each connected repository
 * with its user ID, privilege flags, text search type, SSO setting and admin status. Connection
 * tables for three repository kinds are read lazily from the HTTP session under "p8_servers",
 * "cm_servers" and "od_servers" and cached in fields, unless a setter supplied them first.
 * toJSONObject extends the parent's JSON, walks each table and adds a "servers" array plus
 * optional security and tam token entries. Admin status comes from the static isAdminUser, which
 * matches the user against the per-desktop container table in the session and then asks the
 * application configuration.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.AdminLayoutConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.struts.actions.container.ContainerLogonAction;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.od.ODServerConnection;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8TextSearchUtil;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.MessageResources;

/**
 * This mediator class adds connection information into JSONObject
 * 
 */
public abstract class LogonMediator extends BaseMediator {

	private static final long serialVersionUID = 1L;

	/**
	 * List of connections to P8.
	 */
	protected Hashtable p8ConnectionList = null;

	/**
	 * List of connections to CM8.
	 */
	protected Hashtable cm8ConnectionList = null;
	
	/**
	 * List of connections to OD.
	 */
	protected Hashtable odConnectionList = null;
	
	/**
	 * Indicates whether the user has privilege to add a document
	 */
	public String privAddDoc = "true";

	/**
	 * Indicates whether the user has privilege to add an item to a folder
	 */
	public String privAddItem = "true";
	
	/**
	 * Indicates whether the user has privilege to add a search template
	 */
	public String privAddSearch = "true";

	/**
	 * Indicates whether the user has privilege to add an item to a teamspace template
	 */private String privAddItemTeamspaceTemplate = "false";
	 
	/**
	 * Indicates whether the user has privilege to add an item to a teamspace
	 */private String privAddItemTeamspace = "false";
	 
	 /**
	 * Indicates whether the setSearchTemplate is supported
	 */
	private String searchTemplateSupported = "false";

        /**
         * is a tam token present in the headers
         */
        private boolean tamTokenPresent = false;
	
	/**
	 * JSON properties
	 */
	public static final String	USER_ID			= "userID";
	/**
	 * Key under which each server entry carries the key it was stored under in its connection
	 * table.
	 */
	public static final String	REPOSITORY_ID	= "repositoryId";
			
	public static final String	CONNECTED	= "connected";

	/**
	 * Key for the SSO setting; toJSONObject fills it from the repository config or falls back to
	 * the string "false".
	 */
	public static final String	USE_SSO	= "useSSO";
	
	/**
	 * Indicates whether the user has admin privilege
	 */
	protected String isAdminUser = null;

	/**
	 * repository Id of the current repository doc
	 */
	protected String currentRepositoryId = null;
	
	/**
	 * List of connections JSON to various repository/container types
	 */
	private Hashtable containerConnectionList = null;
	
	/**
	 * display name of current loged in user
	 */
	protected String userDisplayName = null;
	/**
	 * Constructor based on an existing mediator
	 * @param request
	 * @param baseMediator
	 */
	protected LogonMediator(HttpServletRequest request,
			BaseMediator baseMediator) {
		// The connection fields still start null here and load lazily from this request's session
		// on first use.
		super(request, baseMediator);
	}

	/**
	 * Constructor
	 */
	public LogonMediator(HttpServletRequest request,
			MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Reads the session only while the field is null, so a table passed to the setter wins. A
	 * session without the attribute yields null again on every call, and getSession(true) creates
	 * a session if none exists.
	 */
	public Hashtable getP8ConnectionList() {
		if (this.p8ConnectionList == null) {
			HttpSession session = request.getSession(true);
			p8ConnectionList = (Hashtable) session
					.getAttribute("p8_servers");
		}
		return p8ConnectionList;
	}

	/**
	 * Replaces whatever the session holds; passing null makes the next getter call read the
	 * session again.
	 */
	public void setP8ConnectionList(Hashtable p8ConnectionList) {
		this.p8ConnectionList = p8ConnectionList;
	}

	public void setCM8ConnectionList(Hashtable cm8ConnectionList) {
		this.cm8ConnectionList = cm8ConnectionList;
	}

	/**
	 * Same lazy session lookup as the P8 getter, using the "cm_servers" attribute.
	 */
	public Hashtable getCM8ConnectionList() {
		if (this.cm8ConnectionList == null) {
			HttpSession session = request.getSession(true);
			cm8ConnectionList = (Hashtable) session
					.getAttribute("cm_servers");
		}
		return cm8ConnectionList;
	}

	public void setODConnectionList(Hashtable odConnectionList) {
		this.odConnectionList = odConnectionList;
	}

	/**
	 * Same lazy lookup, using the "od_servers" attribute; toJSONObject casts its values to
	 * ODServer.
	 */
	public Hashtable getODConnectionList() {
		if (this.odConnectionList == null) {
			HttpSession session = request.getSession(true);
			odConnectionList = (Hashtable) session
					.getAttribute("od_servers");
		}
		return odConnectionList;
	}
	
	/**
	 * Returns the SSO configuration parameter for the given repository.
	 * This implementation always returns <code>null</code>.
	 * 
	 * @param repositoryId
	 * 
	 * @return the SSO setting, or <code>null</code>
	 */
	public String getSSOForRepository(String repositoryId) {
		return null;
	}

	/**
	 * Gets current repository id
	 * @return current repository id
	 */
	public String getCurrentRepositoryId() {
		return currentRepositoryId;
	}
	
	/**
	 * Sets current repository id
	 * @param repositoryId
	 */
	public void setCurrentRepositoryId(String repositoryId) {
		this.currentRepositoryId = repositoryId;
	}
		
	/**
	 * checks if user is an admin user or not
	 * @param request
	 * @param userId
	 * @return true if admin else false
	 */
	public static boolean isAdminUser(HttpServletRequest request, String userId) {
		// Works only on an existing session; with no session the result is false without
		// consulting the configuration.
		String methodName = "isAdminUser";
		boolean isAdmin = false;
		HttpSession session = request.getSession(false);
		
		// The desktop named in the request selects which entry of the container table is checked.
		// When it is absent or empty, the configured default desktop name is used, and a failure
		// there is only logged, leaving desktop unchanged.
		String desktop = request.getParameter("desktop");
        if (desktop==null || desktop.length()==0) {
            try {
				desktop = Config.getDefaultDesktopName(request);
			} catch (Exception e) {
				Logger.logDebug(LogonMediator.class, methodName, session, e.getLocalizedMessage());
			}        	
        }
        
        if(session != null)
        {
        	Hashtable connectionList = (Hashtable) session.getAttribute(ContainerLogonAction.CONTAINERS);
			Logger.logDebug(LogonMediator.class, methodName, session, "connectionList=" + connectionList + "  desktopName=" + desktop);
        	// The session attribute maps a desktop name to a table keyed by logged-on user ID; a
        	// missing level at either step gives false.
        	if(connectionList != null &&  desktop != null) {
            	Hashtable connections=(Hashtable)connectionList.get(desktop);
    			Logger.logDebug(LogonMediator.class, methodName, session, "Connections for desktop(" + desktop + ")=" + connections);
            	if ( connections!=null) {
            		 Enumeration userIds = connections.keys();
 	        		 Logger.logDebug(LogonMediator.class, methodName, session, "userIds" + userIds); 
            		 while ( userIds.hasMoreElements() ) {
            			 String user = (String)userIds.nextElement() ;
            			 Logger.logDebug(LogonMediator.class, methodName, session, "isAdmin  userId " + userId + "   user=" + user);
        	        	 // A user counts as admin only if the name matches a logged-on user of
        	        	 // this desktop and the application config grants admin access to userId;
        	        	 // the loop stops at the first such match.
        	        	 if (containsIgnoreCase(userId, user)){
        	        		 if(Config.getApplicationConfig(request).checkAdminAccessForUser(userId)){
        	        			 isAdmin =  true;
        	        			 break;
        	        		 }
        	        	 }
            		 }
            	}
            }
        }
		Logger.logDebug(LogonMediator.class, methodName, session, "isAdminUser=" + isAdmin);
		return isAdmin;
	}
	
	/**
	 * utility method to compare two strings
	 * @param userid
	 * @param user
	 * @return true/false depending on match or not
	 */
	public static boolean containsIgnoreCase(String userid, String user) {
		String methodName = "containsIgnoreCase";
		// A full case-insensitive match returns at once, without the debug log.
		if(userid.equalsIgnoreCase(user))
			return true;
		
		// Only the stored name is trimmed to its text before the first '@', never userid. For
		// example, user "Admin@realm" becomes "Admin", which then matches userid "admin".
		if(user.contains("@")){
			StringTokenizer st =  new StringTokenizer(user, "@");
			user = (String) st.nextElement();	
		}
		
		if(userid.equalsIgnoreCase(user)){
			AdminLogger.logDebug(LogonMediator.class, methodName, "adminUser found in the config="+ user);
			return true;
		}
		return false;
	}
	
	/**
	 * checks if the current user has admin privilages
	 * @param userId
	 * @return true if yes, false otherwise
	 */
	public boolean isAdminUser(String userId) {
		// Delegates with this mediator's request, so that request's desktop parameter and session
		// decide the result.
		return isAdminUser(this.request, userId);
	}
	
	/**
	 * get the JSONObject for admin layout view from admin layout config
	 * @return JSONObject object
	 */
	public JSONObject getAdminLayoutJSONObject() {
		// Builds a fresh object from the shared admin layout config on each call. Only the label
		// is localized, through the mediator's message resources and locale under the key
		// "feature.administration".
		JSONObject jsonAdminLayout =  new JSONObject();
		AdminLayoutConfig adminLayoutConfig = AdminLayoutConfig.getAdminLayoutConfig();
		jsonAdminLayout.put(adminLayoutConfig.NAME, adminLayoutConfig.getName());
		jsonAdminLayout.put(adminLayoutConfig.ICON_CLASS, adminLayoutConfig.getIconClass());
		jsonAdminLayout.put(adminLayoutConfig.LABEL, messageResources.getMessage(locale, "feature.administration"));
		jsonAdminLayout.put(adminLayoutConfig.TOOL_TIP_TEXT, adminLayoutConfig.getTooltipText());
		jsonAdminLayout.put(adminLayoutConfig.IS_SEPARATOR, adminLayoutConfig.isSeparator());
		jsonAdminLayout.put(adminLayoutConfig.POPUP_WINDOW_CLASS, adminLayoutConfig.getPopupWindowClass());
		jsonAdminLayout.put(adminLayoutConfig.CONTENT_CLASS, adminLayoutConfig.getContentClass());
		
		return jsonAdminLayout;
	}

        /**
         * check if tam token is in the headers
         * @return true if a tam token was found
         */
        public boolean isTamTokenPresent() {
            // Changed only through setTamKerberosTokenPresent; toJSONObject adds "tam_token" when
            // it is true.
            return tamTokenPresent;
        }

        /**
         * set indicator if tam token was found
         * @param tamTokenPresent
         */
        public void setTamKerberosTokenPresent(boolean tamTokenPresent) {
            this.tamTokenPresent = tamTokenPresent;
        }

	/**
	 * create the JSON object for use by the front end
	 * @return JSON object
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";
		
		// Starts from the parent's JSON so its entries are kept, and the server list and tokens
		// are added on top.
		JSONObject jsonObject = super.toJSONObject();
		// SSO fallback for any repository that has no matching repository config.
		final String _DEFAULT_USESSO = "false";
		String useSSO = _DEFAULT_USESSO;
		DesktopConfig desktopConfig = Config.getDesktopConfig(request);
		// Only the default repository of the current desktop may carry the "adminLayout" entry;
		// with no desktop config, no server gets it.
		String defaultRepositoryId = (desktopConfig == null)?null:desktopConfig.getDefaultRepositoryId();

		// Stays null until at least one connection table exists. "servers" is therefore omitted
		// when the session holds none of the three tables, but sent as an empty array when a table
		// exists with no usable entries.
		JSONArray jsonServers = null;
		// The getter call fills the field, which is why the loop below can read p8ConnectionList
		// directly.
		if (getP8ConnectionList() != null) {
			Enumeration p8Repositories = p8ConnectionList.keys();
			if (jsonServers == null) {
				jsonServers = new JSONArray();
			}
			while (p8Repositories.hasMoreElements()) {
				String p8RepositoryId = (String) p8Repositories.nextElement();
				P8Connection connection = (P8Connection) p8ConnectionList.get(p8RepositoryId);
				if (connection != null) {
					JSONObject jsonServer = new JSONObject();
					jsonServer.put(USER_ID, connection.getUserId());
					jsonServer.put(REPOSITORY_ID, p8RepositoryId);
					// Each privilege string becomes Boolean true only for "true" in any case, and
					// a null string is stored as null.
					jsonServer.put("priv_addItem", connection.getPrivAddDoc()==null?null:(Boolean) connection.getPrivAddDoc().equalsIgnoreCase("true"));
					jsonServer.put("priv_addDoc", connection.getPrivAddItem()==null?null:(Boolean) connection.getPrivAddItem().equalsIgnoreCase("true"));
					jsonServer.put("priv_addSearch", connection.getPrivAddSearch()==null?null:(Boolean) connection.getPrivAddSearch().equalsIgnoreCase("true"));
					jsonServer.put("searchTemplateSupported", connection.getSearchTemplateSupported()==null?null:(Boolean) connection.getSearchTemplateSupported().equalsIgnoreCase("true"));
					jsonServer.put("priv_workflow", connection.getPrivWorkflow()==null?null:(Boolean) connection.getPrivWorkflow().equalsIgnoreCase("true"));
					jsonServer.put("priv_addTeamspace", connection.getPrivAddItemTeamspace()==null?null:(Boolean) connection.getPrivAddItemTeamspace().equalsIgnoreCase("true"));
					jsonServer.put("priv_addTeamspaceTemplate", connection.getPrivAddItemTeamspaceTemplate()==null?null:(Boolean) connection.getPrivAddItemTeamspaceTemplate().equalsIgnoreCase("true"));
					jsonServer.put("textSearchType", connection.getTextSearchType(request));					
					// Every entry built here is marked connected; a null value in the table
					// produces no entry at all.
					jsonServer.put(CONNECTED, true);

					// isAdminUser runs here only for the desktop default repository and again
					// below for "admin_user"; each call rescans the session's container table.
					if (defaultRepositoryId!=null && defaultRepositoryId.equals(p8RepositoryId) && isAdminUser(connection.getUserId()))
						jsonServer.put("adminLayout", getAdminLayoutJSONObject());
					
					jsonServer.put("admin_user", isAdminUser(connection.getUserId()));
					RepositoryConfig repoConfig	= null;
					// The lookup is guarded by the existence check; without a match, repoConfig
					// stays null and the fallback SSO value applies.
					if (Config.hasRepositoryConfigUsingIdOrServerName(request, p8RepositoryId)){
						repoConfig = Config.getRepositoryConfigUsingIdOrServerName(request, p8RepositoryId);
					}
					if(repoConfig != null)
					{
						jsonServer.put(USE_SSO, repoConfig.getUseSSO());
					}
					else
					{
						jsonServer.put(USE_SSO, useSSO);
					}
					// add for text search type
					jsonServer.put("textSearchType", P8TextSearchUtil.getTextSearchType(connection,request));
					jsonServers.add(jsonServer);
				}

			}
		}
		if (getCM8ConnectionList() != null) {
			Enumeration cm8Repositories = cm8ConnectionList.keys();
			if (jsonServers == null) {
				jsonServers = new JSONArray();
			}
			while (cm8Repositories.hasMoreElements()) {
				String cm8RepositoryId = (String) cm8Repositories.nextElement();
				CMConnection connection = (CMConnection) cm8ConnectionList.get(cm8RepositoryId);
				// add for text search type
				String cm8TextSearchType = CMBaseUtil
						.getTextSearchType(connection.getDatastore(),request);
				if (connection != null) {
					Hashtable privilagesTable = null;
					// Unlike the P8 branch, the config is fetched without an existence check and
					// may be null; it feeds both the privileges lookup and the SSO value.
					RepositoryConfig repoConfig	= Config.getRepositoryConfigUsingIdOrServerName(request, cm8RepositoryId);  
					JSONObject jsonServer = new JSONObject();
					jsonServer.put(USER_ID, connection.getUserid());
					jsonServer.put(REPOSITORY_ID, cm8RepositoryId);
					try {
						// Privileges come from a table of strings rather than from the connection.
						// Any exception, including one from a missing key, is logged, and the
						// entry is still sent with whichever privilege flags were already put.
						privilagesTable = CMBaseAction.getPrivilegesTable(request, connection, repoConfig);
						if(privilagesTable != null){
							jsonServer.put("priv_addTeamspace", ((String)privilagesTable.get("privAddTeamspace")).equalsIgnoreCase("true"));
							jsonServer.put("priv_addTeamspaceTemplate", ((String)privilagesTable.get("privAddTeamspaceTemplate")).equalsIgnoreCase("true"));
							jsonServer.put("priv_addItem", ((String)privilagesTable.get("privAddContent")).equalsIgnoreCase("true"));
							jsonServer.put("priv_addDoc", ((String)privilagesTable.get("privAddItem")).equalsIgnoreCase("true"));
							jsonServer.put("priv_addSearch", ((String)privilagesTable.get("privAddSearch")).equalsIgnoreCase("true"));
							jsonServer.put("searchTemplateSupported", ((String)privilagesTable.get("setSearchTemplateSupported")).equalsIgnoreCase("true"));
							jsonServer.put("priv_foldering", ((String)privilagesTable.get("privFoldering")).equalsIgnoreCase("true"));
						}
					} catch (Exception e) {
						Logger.logError(this, methodName, request, e);
					}
					jsonServer.put("textSearchType", cm8TextSearchType);
					jsonServer.put(CONNECTED, true);

					if (defaultRepositoryId!=null && defaultRepositoryId.equals(cm8RepositoryId) && isAdminUser(connection.getUserid()))
						jsonServer.put("adminLayout", getAdminLayoutJSONObject());
					
					jsonServer.put("admin_user", isAdminUser(connection.getUserid()));
					if(repoConfig != null)
					{
						jsonServer.put(USE_SSO, repoConfig.getUseSSO());
					}
					else
					{
						jsonServer.put(USE_SSO, useSSO);
					}
					jsonServers.add(jsonServer);
				}
			}
		}
		if (getODConnectionList() != null) {
			Enumeration odRepositories = odConnectionList.keys();
			if (jsonServers == null) {
				jsonServers = new JSONArray();
			}
			while (odRepositories.hasMoreElements()) {
				String odRepositoryId = (String) odRepositories.nextElement();
				// OD entries are cast to ODServer, and the user ID is read through
				// ODServerConnection's own getter when the entry is that subtype.
				ODServer connection = (ODServer) odConnectionList.get(odRepositoryId);
				if (connection != null) {
					JSONObject jsonServer = new JSONObject();
					
					if(connection instanceof ODServerConnection){
						jsonServer.put(USER_ID, ((ODServerConnection)connection).getUserId());
					}else{
						jsonServer.put(USER_ID, connection.getUserId());
					}
					
					jsonServer.put(REPOSITORY_ID, odRepositoryId);
					// OD servers report the add and search-template flags as fixed true values
					// rather than querying the server.
					jsonServer.put("priv_addDoc", Boolean.TRUE);
					jsonServer.put("priv_addItem", Boolean.TRUE);
					jsonServer.put("searchTemplateSupported", Boolean.TRUE);
					jsonServer.put(CONNECTED, true);

					if (defaultRepositoryId!=null && defaultRepositoryId.equals(odRepositoryId) && isAdminUser(connection.getUserId()))
						jsonServer.put("adminLayout", getAdminLayoutJSONObject());
					
					jsonServer.put("admin_user", isAdminUser(connection.getUserId()));
					RepositoryConfig repoConfig = Config.getRepositoryConfigUsingIdOrServerName(request, odRepositoryId);
					if(repoConfig != null) {
						jsonServer.put(USE_SSO, repoConfig.getUseSSO());
					} else {
						jsonServer.put(USE_SSO, useSSO);
					}

					// The hold privilege is queried only on an initialized connection; otherwise
					// it stays false.
					boolean privCreateHold = false;
					if (connection.isInitialized()) {
						privCreateHold = ODUtil.hasHoldPriv(request, connection);
					}

					// Also written to the top-level object, so with several OD connections the
					// top-level value comes from the last one enumerated.
					jsonObject.put("privCreateHold", privCreateHold);
					jsonServer.put("privCreateHold", privCreateHold);
					jsonServers.add(jsonServer);
				}
			}
		}
		if (jsonServers != null) {
			jsonObject.put("servers", jsonServers);
		}
		
		// A new token is generated on each call, and only when isSecureServiceEnabled reports true
		// and the generator returns non-null.
		if (isSecureServiceEnabled(request)) {
			// only put a token if secure service is enabled
			SecurityTokenManager tokenManager = new SecurityTokenManager();
			String token = tokenManager.generateToken(request);
			if (token != null && jsonObject != null) {
				jsonObject.put("security_token", token);
			}
		}

                // The key is added only when the flag is true, so clients otherwise see no
                // "tam_token" at all.
                if(isTamTokenPresent()) {
                   jsonObject.put("tam_token", isTamTokenPresent());
                }
		
		return jsonObject;
	}

	public String getPrivAddItemTeamspaceTemplate() {
		return privAddItemTeamspaceTemplate;
	}

	public void setPrivAddItemTeamspaceTemplate(String privAddItemTeamspaceTemplate) {
		this.privAddItemTeamspaceTemplate = privAddItemTeamspaceTemplate;
	}

	public String getPrivAddItemTeamspace() {
		return privAddItemTeamspace;
	}

	public void setPrivAddItemTeamspace(String privAddItemTeamspace) {
		this.privAddItemTeamspace = privAddItemTeamspace;
	}

	/**
	 * Returns the string field, which is null until set; the isAdminUser methods compute admin
	 * status separately from the session.
	 */
	public String getIsAdminUser() {
		return isAdminUser;
	}

	public void setIsAdminUser(String isAdminUser) {
		this.isAdminUser = isAdminUser;
	}

	/**
	 * sets the connection list object
	 * @param connectionList
	 */
	public void setContainerConnectionList(Hashtable connectionList) {
		// A table set here is returned by getContainerConnectionList without consulting the
		// session.
		this.containerConnectionList = connectionList;
	}

	/**
	 * gets the connection list object
	 * @return connection list object
	 */
	public Hashtable getContainerConnectionList() {
		// Reads the same session attribute that the static isAdminUser scans, and caches it after
		// the first non-null read.
		if(this.containerConnectionList == null){
			HttpSession session = this.request.getSession(true);
			this.containerConnectionList = (Hashtable) session.getAttribute(ContainerLogonAction.CONTAINERS);
		}
		return this.containerConnectionList;
	}

	/**
	 * get the display name of user
	 * @return the display name of the user
	 */
	public String getUserDisplayName() {
		return userDisplayName;
	}

	/**
	 * sets the display name of the user
	 * @param userDisplayName
	 */
	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}
}
