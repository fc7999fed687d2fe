package com.ibm.ecm.util;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.OAuthTokenConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.ConfigurationException;

/**
 * This class wraps an OAuth2 bearer token.  It provides utilities to obtain
 * a valid access token.
 * <p>
 * The OAuth2 bearer implementation is described
 * at the following links:
 * </p>
 * <p>
 * <a href='https://tools.ietf.org/html/rfc6749'>
 * https://tools.ietf.org/html/rfc6749
 * </a>
 * </p>
 * <p>
 * <a href='https://tools.ietf.org/html/rfc6750'>
 * https://tools.ietf.org/html/rfc6750
 * </a>
 * </p>
 */
public class OAuthToken implements Serializable
{

	/** The serialization id. */
	private static final long serialVersionUID = 6264042059339867621L;

	/** The name of the token cache in session. */
	private static final String TOKEN_CACHE = "ICN.oAuthTokens";

	/** The client configuration the token is associated to. */
	protected OAuthClient client;

	/** The access token received from an authentication request. */
	protected String accessToken;

	/** The refresh token received from an authentication request. */
	protected String refreshToken;

	/** The system time when the last refresh of the token occurred. */
	protected long lastRefresh;

	/**
	 * The system time in milliseconds when the current access token is
	 * set to expire.  This value is derived from lastRefresh.
	 * @see #lastRefresh
	 */
	protected long expiresAtMillis;

	/** The number of seconds until the current access token expires. */
	protected long expiresIn;

	/** The type of the token such as Bearer. */
	protected String tokenType;

	/** The logger context identifying the user making this request. */
	protected Logger.LoggingContext loggingContext;

	/**
	 * Constructor for the client.
	 *
	 * @param client The client configuration the token is associated to.
	 * @param loggingContext The logger context for this token.
	 */
	private OAuthToken(OAuthClient client, Logger.LoggingContext loggingContext)
	{
		this.client = client;
		this.accessToken = null;
		this.refreshToken = null;
		this.loggingContext = loggingContext;
	}

	/**
	 * Creates a new token.
	 *
	 * @param loggingContext The logger context for this token.
	 * @param config The client configuration to use for this token.
	 *
	 * @return A new token.
	 */
	public static OAuthToken createToken(Logger.LoggingContext loggingContext, OAuthClient config)
	{
		return new OAuthToken(config, loggingContext);
	}

	/**
	 * Gets the token for the specified OAuth client ID and scope.
	 *
	 * @param request HttpServletRequest
	 * @param clientId The OAuth client Id.
	 * @param scope The scope.
	 *
	 * @return The token for the specified OAuth client ID, or null if none exists.
	 */
	private static OAuthToken getToken(HttpServletRequest request, String clientId, String scope)
	{
		OAuthTokenMap tokenMap = getTokenMap(request, true);
		OAuthToken token = null;
		if (tokenMap != null && clientId != null) {
			token = tokenMap.getToken(request, clientId, scope);
		} else {
			Logger.logDebug(OAuthToken.class, "getToken", request,
			                "OAuthClient was not found for clientId " + clientId);
		}
		return token;
	}

	/**
	 * Gets the token for the specified OAuth configuration identifier.
	 *
	 * @param request HttpServletRequest
	 * @param config The OAuth configuration identifier.
	 *
	 * @return The token for the specified OAuth configuration identifier, or null if
	 *         no such token exists.
	 */
	public static OAuthToken getToken(HttpServletRequest request, OAuthClient config)
	{
		return getToken(request, config, null);
	}

	/**
	 * Gets the token for the specified OAuth configuration identifier.
	 *
	 * @param request HttpServletRequest
	 * @param config The OAuth configuration identifier.
	 * @param scope The scope.
	 *
	 * @return The token for the specified OAuth configuration identifier, or null if
	 *         no such token exists.
	 */
	public static OAuthToken getToken(HttpServletRequest request, OAuthClient config, String scope)
	{
		OAuthToken token = getToken(request, config != null ? config.clientId : null, scope);
		if (token == null && config != null) {
			OAuthTokenMap tokenMap = getTokenMap(request, true);
			
			// If token is not in session then create a new one for the request.
			Logger.logDebug(OAuthToken.class, "getToken", request,
			                "Creating new token for " + config.clientId);
			token = new OAuthToken(config, Logger.getLoggingContext(request));
			tokenMap.putToken(request, config.clientId, scope, token);
		}
		return token;
	}

	/**
	 * Removes the token for the specified OAuth client ID.
	 *
	 * @param request HttpServletRequest
	 * @param clientId The OAuth client Id.
	 *
	 * @return true if the token was removed, false otherwise.
	 */
	public static boolean removeToken(HttpServletRequest request, String clientId)
	{
		return removeToken(request, clientId, null);
	}

	/**
	 * Removes the token for the specified OAuth client ID and scope.
	 *
	 * @param request HttpServletRequest
	 * @param clientId The OAuth client Id.
	 * @param scope The scope.
	 *
	 * @return true if the token was removed, false otherwise.
	 */
	public static boolean removeToken(HttpServletRequest request, String clientId, String scope)
	{
		OAuthTokenMap tokenMap = getTokenMap(request, true);
		return tokenMap.removeToken(request, clientId, scope);
	}

	/**
	 * Sets the specified OAuth token in the session cache
	 *
	 * @param request The HttpServletRequest
	 * @param token The token to set.
	 */
	public static void setToken(HttpServletRequest request, OAuthToken token)
	{
		OAuthTokenMap tokenMap = getTokenMap(request, true);
		tokenMap.putToken(request, token.client.clientId, null, token);
	}

	/**
	 * Gets the token map key
	 *
	 * @param request HttpServletRequest
	 * @return The token map key
	 */
	private static String getTokenCacheKey(HttpServletRequest request)
	{
		return TOKEN_CACHE;
	}

	/**
	 * Gets the token map for the current session.
	 *
	 * @param request HttpServletRequest
	 * @param initialize true if the token map should be initialized
	 * if it doesn't already exist for the user session
	 * @return The token map, or null if it doesn't already exist
	 * and initialize is false
	 */
	private static OAuthTokenMap getTokenMap(HttpServletRequest request, boolean initialize)
	{
		HttpSession session = request.getSession();
		OAuthTokenMap tokenMap = null;
		String tokenCacheKey = getTokenCacheKey(request);

		// Get the token cache from the current session
		if (session.getAttribute(tokenCacheKey) != null) {
			tokenMap = (OAuthTokenMap)session.getAttribute(tokenCacheKey);
		}
		if (initialize && tokenMap == null) {
			// Initialize the token cache in the current session
			tokenMap = new OAuthTokenMap();
			session.setAttribute(tokenCacheKey, tokenMap);
		}
		return tokenMap;
	}

	/**
	 * Gets the token map for the current session.
	 *
	 * @param request HttpServletRequest
	 * @return The token map, or null if it doesn't already exist
	 */
	public static Object getTokenMap(HttpServletRequest request)
	{
		return getTokenMap(request, false);
	}

	/**
	 * Sets the token map for the current session.
	 *
	 * @param request HttpServletRequest
	 * @param tokenMap The token map
	 * @return true if the token map is a valid OAuthTokenMap instance.
	 */
	public static boolean setTokenMap(HttpServletRequest request,
		Object tokenMap)
	{
		boolean validTokenMap = (tokenMap instanceof OAuthTokenMap);
		if (validTokenMap) {
			HttpSession session = request.getSession();
			String tokenCacheKey = getTokenCacheKey(request);
			session.setAttribute(tokenCacheKey, tokenMap);
		}
		return validTokenMap;
	}

	/**
	 * Sets the token properties.
	 *
	 * @param tokenJSON The token JSON.
	 */
	public void setTokenProperties(JSONObject tokenJSON)
	{
		this.lastRefresh = System.currentTimeMillis();
		this.expiresIn = (Long) tokenJSON.get("expires_in");
		this.expiresAtMillis = this.lastRefresh + (this.expiresIn * 1000);
		this.accessToken = (String) tokenJSON.get("access_token");
		synchronized (this) {
			this.refreshToken = (String) tokenJSON.get("refresh_token");
		}
		this.tokenType = (String) tokenJSON.get("token_type");

		Logger.logDebug(this, "setTokenProperties", this.loggingContext, "Token for " +
				this.client.clientId + " initialized or refreshed.  Expires in " + this.expiresIn +
				" seconds.");
	}

	/**
	 * Gets the current access token.
	 *
	 * @param refresh true if the token should be refreshed if the
	 * current access token is invalid.
	 *
	 * @return A non-null access token if one is available.
	 *
	 * @exception Exception
	 */
	public String getAccessToken(boolean refresh)
		throws Exception
	{
		final String methodName = "getAccessToken";
		Logger.logEntry(this, methodName, this.loggingContext);
		String accessToken = getValidAccessToken();

		if (accessToken == null && refresh) {
			Logger.logDebug(this, methodName, this.loggingContext,
				"Refresh requested.");

			// only synchronize if we are refreshing the token
			synchronized (this) {
				if (this.refreshToken != null) {
					JSONObject response = this.client.sendRefreshTokenRequest(
						this.refreshToken);
					if (response != null) {
						setTokenProperties(response);
						accessToken = getValidAccessToken();
					}					
				} else {
					Logger.logDebug(this, methodName, this.loggingContext,
						"No refresh token is available.");
				}
			}
		} else {
			Logger.logDebug(this, methodName, this.loggingContext,
				"Valid access token was obtained.");
		}

		Logger.logExit(this, methodName, this.loggingContext);
		return accessToken;
	}

	/**
	 * Removes this token from the session cache.
	 *
	 * @param request HttpServletRequest
	 */
	public void clearToken(HttpServletRequest request)
	{
		// clear the session
		removeToken(request, client.clientId);
	}

	/**
	 * Restores the token based on information saved to the user's
	 * configuration.
	 * @param request
	 * @return true if the token information was restored, false otherwise.
	 * @throws MissingValueException 
	 * @throws ConfigurationException 
	 */
	public boolean restoreToken(HttpServletRequest request) throws ConfigurationException, MissingValueException {
		UserConfig userConfig = GlobalConfigHelper.getConfigInterface(request).getUserConfig(request);
		return restoreToken(userConfig);
	}

	/**
	 * Restores the token based on information saved to the user's
	 * configuration.
	 * @return true if the token information was restored, false otherwise.
	 */
	public boolean restoreToken(UserConfig userConfig)
	{
		final String methodName = "restoreToken";
		boolean tokenInitialized = false;

		if (userConfig != null) {
			OAuthTokenConfig oauthTokenConfig =
					      ((OAuthTokenConfig)userConfig.getOAuthTokenMap().get(getClient().clientId));
			if (oauthTokenConfig != null) {
				this.accessToken = null;

				// initialize the refresh token
				synchronized (this) {
					this.refreshToken = oauthTokenConfig.getRefreshToken();
					tokenInitialized = true;
				}
			}
		}

		if (!tokenInitialized) {
			Logger.logDebug(this, methodName, this.loggingContext,
				"Token was not restored, resetting to null values.");
			this.accessToken = null;
			this.refreshToken = null;
		}

		return tokenInitialized;
	}

	/**
	 * Gets a valid access token, or null.
	 *
	 * @return The access token, or null if there is none or the current token has expired.
	 */
	private String getValidAccessToken()
	{
		final String methodName = "getValidAccessToken";
		String accessToken = this.accessToken;

		if (accessToken != null)
		{
			long now = System.currentTimeMillis();

			if (now >= this.expiresAtMillis) {
				// token has expired
				Logger.logDebug(this, methodName, this.loggingContext,
					"Token for " + this.client.clientId + " has expired.");
				accessToken = null;
			} else {
				Logger.logDebug(this, methodName, this.loggingContext, "Token for " +
						this.client.clientId + " has not expired.  expiresAtMillis == " +
						this.expiresAtMillis);
			}
		}

		return accessToken;
	}

	/**
	 * Determines whether the token has been initialized.
	 *
	 * @return true if the token has been initialized, false otherwise.
	 */
	public boolean isTokenInitialized()
	{
		return (this.accessToken != null);
	}

	/**
	 * Gets the current access token in the token.  Note this should be used ONLY if
	 * token expiration does not matter.
	 *
	 * @return The access token, or null if one is not set.
	 */
	public String getAccessToken()
	{
		return this.accessToken;
	}

	/**
	 * Sets the refresh token.  If the refresh token changes, the current
	 * access token is invalidated.
	 *
	 * @param refreshToken The refresh token to save.
	 */
	public synchronized void setRefreshToken(String refreshToken)
	{
		if (this.refreshToken != null && refreshToken != null && !this.refreshToken.equals(refreshToken)) {
			// if refresh token changes, set current access token to null and mark it expired
			this.accessToken = null;
			this.expiresIn = 0;
			this.expiresAtMillis = System.currentTimeMillis() - 1;
		}
		this.refreshToken = refreshToken;
	}

	/**
	 * Gets the current refresh token.
	 *
	 * @return The current refresh token or null.
	 */
	public synchronized String getRefreshToken()
	{
		return this.refreshToken;
	}

	/**
	 * Gets the number of milliseconds until the current token will
	 * expire.
	 *
	 * @return The number of milliseconds until the current token expires,
	 *         or zero if expired.
	 */
	public long getExpiresInMillis()
	{
		long expiresMillis = this.expiresAtMillis - System.currentTimeMillis();
		return expiresMillis < 0 ? 0 : expiresMillis;
	}

	public OAuthClient getClient() {
		return client;
	}

	private static class OAuthTokenMap implements Serializable
	{

		private static final long serialVersionUID = 1L;

		// Synchronize access to the token map
		private Map<String, OAuthToken> tokenMap = Collections.synchronizedMap(new HashMap<String, OAuthToken>());
				
		/**
		 * Constructor
		 */
		public OAuthTokenMap()
		{
		}
		
		/**
		 * Sets the token for the specified OAuth client ID
		 *
		 * @param request HttpServletRequest
		 * @param clientId The OAuth client Id.
		 * @param scope The SCOPE request parameter
		 * @param token The token to store.
		 * 
		 * @return true if successful
		 */
		private boolean putToken(HttpServletRequest request, String clientId, String scope, OAuthToken token)
		{
			String tokenKey = getTokenKey(request, clientId, scope);
			boolean validKey = (tokenKey != null);
			if (validKey) {
				tokenMap.put(tokenKey, token);
			}
			return validKey;
		}
			
		/**
		 * Gets the token for the specified OAuth client ID
		 *
		 * @param request HttpServletRequest
		 * @param clientId The OAuth client Id.
		 * @param scope The SCOPE request parameter
		 * 
		 * @return The token for the specified OAuth client ID, or null if none exists.
		 */
		private OAuthToken getToken(HttpServletRequest request, String clientId, String scope)
		{
			OAuthToken token = null;
			String tokenKey = getTokenKey(request, clientId, scope);
			if (tokenKey != null) {
				token = tokenMap.get(tokenKey);
			}
			return token;
		}
		
		/**
		 * Removes the token for the specified OAuth client ID
		 *
		 * @param request HttpServletRequest
		 * @param clientId The OAuth client Id.
		 * @param scope The SCOPE request parameter
		 * 
		 * @return true if the token was removed.
		 */
		private boolean removeToken(HttpServletRequest request, String clientId, String scope)
		{
			String tokenKey = getTokenKey(request, clientId, scope);
			boolean removed = false;
			if (tokenKey != null && tokenMap.containsKey(tokenKey)) {
				OAuthToken token = tokenMap.remove(tokenKey);
				removed = true;
			}
			return removed;
		}
		
		/**
		 * Gets the token map key for the specified OAuth client ID and SCOPE request parameter
		 *
		 * @param request HttpServletRequest
		 * @param clientId The OAuth client Id
		 * @param scope The SCOPE request parameter
		 * 
		 * @return The token map key or null
		 */
		private String getTokenKey(HttpServletRequest request, String clientId,
			String scope)
		{
			String tokenKey = null;
			if (clientId != null) {
				StringBuffer tokenKeyBuffer = new StringBuffer(clientId);
				scope = getScope(request, scope);
				if (scope != null) {
					tokenKeyBuffer.append("?scope=").append(scope);
				}
				tokenKey = tokenKeyBuffer.toString();
			}
			return tokenKey;
		}
		
		/**
		 * Gets the SCOPE request parameter
		 * 
		 * @param request The HTTP request
		 * @param scope The SCOPE parameter
		 * @return The SCOPE request parameter
		 */
		private String getScope(HttpServletRequest request, String scope)
		{
			if (scope == null) {
				scope = request.getParameter("scope"); 
				if (scope == null) {
					scope = (String)request.getAttribute("scope");
				}
			}
			return scope;
		}
		
	}
}
