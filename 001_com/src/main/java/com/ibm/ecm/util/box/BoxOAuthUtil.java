package com.ibm.ecm.util.box;

import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.OAuthTokenConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.OAuthClient;
import com.ibm.ecm.util.OAuthToken;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for dealing with Box data
 */
public class BoxOAuthUtil {

	/**
	 * Default Box API OAuth endpoint. This is the default OAuth endpoint
	 * if there is no subdomain set in the repository config
	 */
	public static final String boxOAuthEndpoint="https://app.box.com/api/oauth2";

	public static String getBoxEndpoint(String boxSubdomain) {
		String boxEndPoint = null;
		// Check config - do we have a subdomain?
		if (boxSubdomain != null && boxSubdomain.trim().length() > 0) {
			// Endpoint for OAuth is:  https://{mybox}.app.box.com/api/oauth2
			// boxSubdomain is:  {mybox}
			boxEndPoint = "https://" + boxSubdomain.trim() + ".app.box.com/api/oauth2";
		} else {
			boxEndPoint = BoxOAuthUtil.boxOAuthEndpoint;
		}
		return boxEndPoint;
	}
	
	/**
	 * Get a users connection to Box.
	 * Checks if the user has linked their account. 
	 * If the user has linked their account then returns the connection.
	 * If the user has not linked their account then returns null.
	 * 
	 * @param request
	 * 				HttpRequest
	 * @param repositoryConfig
	 * 				Repository config
	 * @param userConfig
	 * 				User config
	 * 
	 * @return BoxConnection
	 * 				Users connection to Box, null if the user has not linked their account.
	 */
	public static BoxConnection getUserBoxConnection(HttpServletRequest request, RepositoryConfig repositoryConfig, UserConfig userConfig) {
		final String methodName = "getUserBoxConnection";
		Logger.logEntry(BoxOAuthUtil.class, methodName, request);

		OAuthHandler handler = new OAuthHandler(request, repositoryConfig);
		// The handler runs inside the user config's synced update. Its connection is read only
		// after that returns, and update() leaves it null when no refresh token is stored.
		userConfig.performSyncedUpdate(handler);
		
		Logger.logExit(BoxOAuthUtil.class, methodName, request);

		return handler.connection;
	}

	/**
	 * Get a users connection to Box.
	 * Checks if the user has linked their account. 
	 * If the user has linked their account then returns the connection.
	 * If the user has not linked their account then returns null.
	 * 
	 * @param repositoryConfig
	 * 				Repository config
	 * @param userConfig
	 * 				User config
	 * 
	 * @return BoxConnection
	 * 				Users connection to Box, null if the user has not linked their account.
	 */
	public static BoxConnection getUserBoxConnection(RepositoryConfig repositoryConfig, UserConfig userConfig) {
		final String methodName = "getUserBoxConnection";
		Logger.LoggingContext loggingContext = Logger.getLoggingContext();
		Logger.logEntry(BoxOAuthUtil.class, methodName, loggingContext);

		OAuthHandler handler = new OAuthHandler(repositoryConfig);
		userConfig.performSyncedUpdate(handler);
		
		Logger.logExit(BoxOAuthUtil.class, methodName, loggingContext);

		return handler.connection;
	}

	/**
	 * Carries the connection obtained while the user or repository config is being updated.
	 */
	private static class OAuthHandler extends BoxSyncedCall {
		BoxConnection connection = null;

		// Used when no request is available; builds the token from the repository's OAuth client
		private OAuthHandler(RepositoryConfig repositoryConfig) {
			super(repositoryConfig);

			OAuthClient client = repositoryConfig.getOAuthClient();
			this.loggingContext = Logger.getLoggingContext();
			this.clientId = client.clientId;
			// The logging context is set first because createToken takes it.
			this.token = OAuthToken.createToken(this.loggingContext, client);
			this.repositoryConfig = repositoryConfig;
		}

		/**
		 * Sets nothing beyond what the superclass constructor sets.
		 */
		private OAuthHandler(HttpServletRequest request, RepositoryConfig repositoryConfig) {
			super(request, repositoryConfig);
		}

		public void syncedCall(BoxConnection connection) {
			this.connection = connection;
		}

		// Refreshes the user's stored token and reports whether the configuration should be committed.
		public boolean update(ConfigurationObject configuration) throws Exception {
			final String methodName = "update";
			Logger.logEntry(this, methodName, loggingContext);
			
			boolean commitChanges = false;
			
			if (configuration instanceof UserConfig) {
				Logger.logDebug(this, methodName, loggingContext, "Performing UserConfig update.");
				UserConfig userConfig = (UserConfig)configuration;
				String refreshToken = getRefreshToken(userConfig);
				if (refreshToken != null) {
					this.connection = getConnection(this.repositoryConfig, refreshToken);
					if (this.connection != null) {
						// The connection's current refresh token is written back rather than the
						// one that was read, so the stored token matches what the connection
						// holds.
						refreshToken = this.connection.getConnection().getRefreshToken();
						userConfig.putOAuthToken(this.clientId, refreshToken, this.connection.getUserDisplayName());
						commitChanges = true;
						Logger.logDebug(this, methodName, loggingContext, "UserConfig update completed.  Signalling to commit.");
					} else {
						Logger.logDebug(this, methodName, loggingContext, "A connection could not be created.  Clearing token.");
						// A stored token that cannot produce a connection is removed, and that
						// removal is committed.
						userConfig.removeOAuthToken(this.clientId);
						commitChanges = true;
					}
				} else {
					// Nothing changed, so nothing is committed.
					Logger.logDebug(this, methodName, loggingContext, "Refresh token is not available.  returning without commit.");
				}
			} else if (configuration instanceof RepositoryConfig) {
				// Repository config updates are handled by BoxSyncedCall.
				commitChanges = super.update(configuration);
			}
	
			Logger.logExit(this, methodName, loggingContext);
			
			return commitChanges;
		}

		private String getRefreshToken(UserConfig userConfig) {
			final String methodName = "getRefreshToken";
			Logger.logEntry(this, methodName, loggingContext);
			
			String refreshToken = null;
			// The lookup uses the repository's OAuth client id, while update() stores under
			// this.clientId. The two must be equal for a refreshed token to be found again.
			OAuthTokenConfig tokenConfig = userConfig.getOAuthTokenConfig(this.repositoryConfig.getOAuthClientId());
			if (tokenConfig != null) {
				Logger.logDebug(this, methodName, loggingContext, "Loaded OAuthTokenConfig.  Getting refreshToken.");
				refreshToken = tokenConfig.getRefreshToken();
			} else {
				Logger.logDebug(this, methodName, loggingContext, "Did not find OAuthTokenConfig.  No refreshToken is available.");
			}
			
			Logger.logExit(this, methodName, loggingContext, refreshToken);
			
			return refreshToken;
		}
	}
}
