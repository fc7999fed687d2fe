package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxUser;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.Logger.LoggingContext;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.OAuthClient;
import com.ibm.ecm.util.OAuthToken;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Contains information about a connected Box user.
 */
public class BoxConnection extends Connection {

	private static final long serialVersionUID = -100142001667448795L;

	private transient BoxAPIConnection boxConnection = null;
	private LoggingContext loggingContext;
	private boolean isBoxAdmin = false;
	private boolean isBoxCoAdmin = false;
	private String repositoryId;
	private OAuthToken token = null;
	private String emailAddress = "";
	private boolean usesServerToken = false;

	/**
	 * Constructor
	 * 
	 * @param token for user logging into Box
	 * @param repositoryId protected repository id
	 * @param boxSdkConnection from BoxAPI
	 */
	public BoxConnection(final OAuthToken token, final String repositoryId, final BoxAPIConnection boxSdkConnection){
    	this.boxConnection = boxSdkConnection;
    	initialize(null, token, repositoryId, null, null);
    }

	/**
	 * Constructor
	 * @param userId user id
	 * @param repositoryConfig repository configuration
	 * @param loggingContext logging context
	 */
	public BoxConnection(final String userId, final RepositoryConfig repositoryConfig, final LoggingContext loggingContext){
    	initialize(userId, null, null, repositoryConfig, loggingContext);
    }
	
	/**
	 * Constructor
	 * @param userId user id
	 * @param repositoryConfig repository configuration
	 */
	public BoxConnection(final String userId, final RepositoryConfig repositoryConfig){
    	initialize(userId, null, null, repositoryConfig, null);
    }
	
	/**
	 * Constructor
	 * @param token for user logging into Box
	 * @param repositoryConfig repository configuration
	 * @param loggingContext logging context
	 */
	public BoxConnection(final OAuthToken token, final RepositoryConfig repositoryConfig, final LoggingContext loggingContext){
		initialize(null, token, null, repositoryConfig, loggingContext);
    }
	
	/**
	 * Constructor
	 * @param token for user logging into Box
	 * @param repositoryId protected repository id
	 * @param loggingContext logging context
	 */
	public BoxConnection(final OAuthToken token, final String repositoryId, final LoggingContext loggingContext){
		initialize(null, token, repositoryId, null, loggingContext);
    }
	
	private void initialize(final String userId, final OAuthToken token, 
			final String repositoryId, RepositoryConfig repositoryConfig, final LoggingContext loggingContext){
		this.token = token;

    	type = BoxConstants.BOX_SERVER_TYPE;
    	if(repositoryId != null) {
    		this.repositoryId = repositoryId;
    	} else if(repositoryConfig != null) {
    		this.repositoryId = repositoryConfig.getObjectId();
    		this.usesServerToken = repositoryConfig.isBoxServerTokenEnabled();
    	}
		
		this.userId = userId != null ? userId : "";
		this.userDisplayName = this.userId;

		this.loggingContext = loggingContext != null ? loggingContext :
				Logger.getLoggingContext();
	}

	/**
	 * Adds Box specific permissions to the JSON Object.
	 * 
	 * @param json object to add permissions to
	 * @param request current request
	 * @param repositoryId repository id
	 */
	@Override
	public void addPermissionsToJSON(final JSONObject json, HttpServletRequest request, String repositoryId) {

		// capabilities
		json.put("priv_addDoc", true);
		json.put("priv_addItem", true);
		json.put("priv_addSearch", false);
		json.put("priv_addUnifiedSearch", false);
		json.put("searchTemplateSupported", false);
		json.put("priv_foldering", true);
		json.put("priv_addTeamspace", false);
		json.put("priv_addTeamspaceTemplate", false);
		json.put("privFindUsersAndGroups", true);
		json.put("entryTemplateSupported", true);
		json.put("privAddEntryTemplate", true);
		json.put("capabilityComment", "documentonly");
		json.put("supportsTag", true);
	}
	
	
	/**
	 * Log in with a token. This method would be used with the assumption that
	 * there exists an active token for the bearer.
	 */
	public void logonWithToken(final String token) {
		this.boxConnection = new BoxAPIConnection(token);
		setServer(this.boxConnection, this.repositoryId);
		initializeUserProperties();
		setMaxRetryAttempts();
	}

	/**
	 * Logs into Box by creating a new BoxAPIConnection from the OAuth token, if one is set.
	 */
	public void login() {
		final String methodName = "login";
		Logger.logEntry(this, methodName, this.loggingContext);
		
		if (this.token != null) {
			Logger.logDebug(this, methodName, this.loggingContext, "Token is not null");
			OAuthClient client = this.token.getClient();
			String accessToken = token.getAccessToken();
			synchronized (token) {
				String refreshToken = token.getRefreshToken();

				this.boxConnection = new BoxAPIConnection(client.clientId, client.clientSecret, accessToken, refreshToken);
				setServer(this.boxConnection, this.repositoryId);
				this.boxConnection.setExpires(token.getExpiresInMillis());

				// disable auto-refresh
				this.boxConnection.setAutoRefresh(false);
				
				this.boxConnection.setMaxRequestAttempts(BoxConstants.BOX_RETRY_ATTEMPTS);

				token.setRefreshToken(this.boxConnection.getRefreshToken());
			}

			initializeUserProperties();
			setMaxRetryAttempts();
		}
		
		Logger.logExit(this, methodName, this.loggingContext);
	}

	/**
	 * Points the SDK connection at the Box server of the repository (its serverName), as setServerName does.
	 */
	public static void setServer(BoxAPIConnection api, String repositoryId) {
		try {
			setServerName(api, GlobalConfigHelper.getConfigInterface().getRepositoryConfig(null, repositoryId).getServerName());
		} catch (Exception e) {
			Logger.logError(BoxConnection.class, "setServer", Logger.getLoggingContext(), e);
		}
	}

	/**
	 * Points the SDK connection at a Box server: the API and upload base URLs and the token URL. Without a server the
	 * SDK's own URLs stay.
	 */
	public static void setServerName(BoxAPIConnection api, String server) {
		if (server != null && !server.isEmpty()) {
			api.setBaseURL(server + "/2.0/");
			api.setBaseUploadURL(server + "/2.0/");
			api.setTokenURL(server + "/oauth2/token");
		}
	}

	/**
	 * Get user information from Box and initialize userId and userDisplayName with
	 * values from Box.
	 */
	private void initializeUserProperties(){
    	if(this.boxConnection != null){
			String[] fields = new String[]{"id", "name", "role", "login"};
		    BoxUser.Info info = BoxUser.getCurrentUser(this.boxConnection).getInfo(fields);

		    this.userId = info.getID();
		    this.userDisplayName = info.getName();
		    this.emailAddress = info.getLogin();
		    
		    BoxUser.Role role = info.getRole();
		    if (role != null){
		    	isBoxAdmin = (role.compareTo(BoxUser.Role.ADMIN) == 0);
		    	isBoxCoAdmin = (role.compareTo(BoxUser.Role.COADMIN) == 0);
		    }
    	}
	}
	
	/**
	 * Returns true if user is a Box admin.
	 * @return boolean value if user has admin permissions
	 */
	public boolean isBoxAdmin() {
		return this.isBoxAdmin;
	}

	/**
	 * Returns true if user is a Box coadmin.
	 * @return boolean value if user has coadmin permissions
	 */
	public boolean isBoxCoAdmin() {
		return this.isBoxCoAdmin;
	}

	/*
	 * Sets the API connection's maximum number of request attempts.
	 */
	private void setMaxRetryAttempts(){
		if(this.boxConnection != null){
			this.boxConnection.setMaxRequestAttempts(BoxConstants.BOX_RETRY_ATTEMPTS);
		}
	}
	
	/**
	 * Returns the Box SDK connection.
	 * 
	 * @return Box SDK connection
	 */
	public BoxAPIConnection getConnection(){
		return this.boxConnection;
	}

	/**
	 * Returns true if this connection has access to the Desktop of the server.
	 * 
	 * @param request current request
	 * @return boolean value if user has access to Desktop
	 */
	@Override
	public boolean hasAccessToDesktop(HttpServletRequest request) {
		return true; // no concept of desktop here
	}

	/**
	 * Returns true if this user is connected to Box.
	 * 
	 * @return boolean value if user is connected to Box
	 */
	@Override
	public boolean isConnected() {
		return this.boxConnection != null;
	}

	/**
	 * Returns the user information from box.
	 * 
	 * @return Box user information
	 */
    public BoxUser.Info getUserInfo(){
    	BoxUser.Info m_userInfo = null;
		if(this.boxConnection != null){
		    m_userInfo = BoxUser.getCurrentUser(this.boxConnection).getInfo(BoxUser.ALL_FIELDS);
		}
		return m_userInfo;
    }
	
	/**
	 * Returns the protected repository id for this connection.
	 * 
	 * @return protected repository id
	 */
	public String getRepositoryId(){
		return this.repositoryId;
	}
	
	/**
	 * Returns the OAuth token. May return null if using server token.
	 * @return OAuth token
	 */
	public OAuthToken getOAuthToken() {
		return this.token;
	}

	/**
	 * Returns the email address for the connected user.
	 * @return email address
	 */
	public String getEmailAddress(){
		return this.emailAddress;
	}

	public void setEmailAddress(String value){
		this.emailAddress = value;
	}
	
	/**
	 * Returns true if connection is using server token.
	 * 
	 * @return boolean value if using server token
	 */
	public boolean usesServerToken() {
		return usesServerToken;
	}


}
