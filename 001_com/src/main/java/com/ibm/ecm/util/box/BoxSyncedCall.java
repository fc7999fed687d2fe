/*
 * Runs a subclass's syncedCall with a Box connection for the repository's share admin, reusing the
 * connection cached on the RepositoryConfig while its access token has at least five minutes left.
 * executeSyncedCall tries that cached connection first when skipLock is set; otherwise, or if the
 * connection was lost, it hands this object to the repository's performSyncedUpdate. update either
 * reuses a still-valid cached connection or turns the stored refresh token into a new connection,
 * saves both on the config and reports whether they must be committed. Failures of syncedCall
 * inside update are kept in throwable rather than rethrown.
 */
package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SyncedUpdateHandlerInterface;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.OAuthClient;
import com.ibm.ecm.util.OAuthToken;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;

public abstract class BoxSyncedCall implements SyncedUpdateHandlerInterface {
	/**
	 * Static, so one setting governs every instance; while it is false, a non-null config always
	 * goes through performSyncedUpdate.
	 */
	private static boolean skipLock = false;
	/**
	 * Null when the config or its OAuth client is null; getConnection then logs an error and
	 * returns null.
	 */
	protected OAuthToken token;
	protected String clientId;
	protected RepositoryConfig repositoryConfig;
	protected Logger.LoggingContext loggingContext = null;
	/**
	 * Holds what syncedCall threw inside update; reset to null at the start of each
	 * executeSyncedCall with a non-null config.
	 */
	protected Throwable throwable = null;
	
	public BoxSyncedCall(RepositoryConfig repositoryConfig) {
		OAuthClient client = (repositoryConfig != null ? repositoryConfig.getOAuthClient() : null);
		loggingContext = Logger.getLoggingContext();
		this.repositoryConfig = repositoryConfig;
		if(null != client) {
			clientId = client.clientId;
			token = OAuthToken.createToken(loggingContext, client);
		}
	}
	
	public BoxSyncedCall(HttpServletRequest request, RepositoryConfig repositoryConfig) {
		OAuthClient client = (repositoryConfig != null ? repositoryConfig.getOAuthClient() : null);
		loggingContext = Logger.getLoggingContext(request);
		this.repositoryConfig = repositoryConfig;
		if(null != client) {
			clientId = client.clientId;
			token = OAuthToken.createToken(loggingContext, client);
		}
	}
	
	/**
	 * Receives null when there is no repository config or no connection could be made, so
	 * implementations must handle a null connection.
	 */
	public abstract void syncedCall(BoxConnection connection);

	public static void setSkipLock(boolean value) {
		skipLock = value;
	}
	
	public void executeSyncedCall() {
		String methodName = "executeSyncedCall";
		Logger.logEntry(this, methodName, loggingContext);		
		if(repositoryConfig != null) {
			throwable = null;
			BoxAPIConnection boxConnection = getShareBoxAPIConnection(repositoryConfig, false);
			// Here syncedCall runs without the record lock. Its exceptions propagate, except a
			// BoxAPIException that BoxUtil reports as a lost connection, which falls back to
			// performSyncedUpdate.
			if(boxConnection != null && skipLock) {
				try {
					Logger.logDebug(this, methodName, loggingContext, "BoxAPIConnection is valid, skipping record lock.");
					syncedCall(new BoxConnection(token, repositoryConfig.getObjectId(), boxConnection));				
				}
				catch(BoxAPIException bae) {
					// make sure the connection didn't time out somehow
					if(!BoxUtil.isConnectionLost(bae, null)) {
						Logger.logError(this, methodName, loggingContext, bae);
						throw bae;
					}
					
					Logger.logDebug(this, methodName, loggingContext, "BoxAPIConnection timed out.  Retry, calling performSyncedUpdate.");
					repositoryConfig.performSyncedUpdate(this);
				}
			}
			else {
				Logger.logDebug(this, methodName, loggingContext, "BoxAPIConnection is not available.  Calling performSyncedUpdate.");
				repositoryConfig.performSyncedUpdate(this);
			}
		}
		else {
			syncedCall(null);
		}
		Logger.logExit(this, methodName, loggingContext);		
	}

	/**
	 * Any Throwable from syncedCall, errors included, is logged and stored in throwable, so update
	 * still returns its commit flag.
	 */
	private void _syncedCall(BoxConnection connection) {
		final String methodName = "_syncedCall";
		try {
			syncedCall(connection);
		}
		catch(Throwable t) {
			Logger.logError(this, methodName, loggingContext, "Throwable caught during syncedCall");
			Logger.logError(this, methodName, loggingContext, t);
			throwable = t;
		}
	}
	
	/**
	 * Returns true only when a new connection was made from the stored refresh token; the new
	 * refresh token and connection have then been set on the config. A configuration that is not a
	 * RepositoryConfig leaves syncedCall uncalled and returns false.
	 */
	@Override
	public boolean update(ConfigurationObject configuration) throws Exception {
		String methodName = "update";
		boolean commitChanges = false;
		if(configuration instanceof RepositoryConfig) {
			RepositoryConfig repositoryConfig = (RepositoryConfig)configuration;
			
			BoxAPIConnection boxConnection = getShareBoxAPIConnection(repositoryConfig, false);
			if(boxConnection != null) {
				Logger.logDebug(this, methodName, loggingContext, "Updated boxConnection found.  No record update needed.");
				_syncedCall(new BoxConnection(token, repositoryConfig.getObjectId(), boxConnection));
			}
			else {
				Logger.logDebug(this, methodName, loggingContext, "Performing RepositoryConfig update.");
				String refreshToken = repositoryConfig.getShareAdminRefreshToken();
				if (refreshToken != null) {
					BoxConnection connection = getConnection(repositoryConfig, refreshToken);
					if(connection != null) {
						boxConnection = connection.getConnection();
						
						// Same settings that getShareBoxAPIConnection applies to the cached
						// connection: no automatic refresh and up to 8 request attempts.
						boxConnection.setAutoRefresh(false);
						boxConnection.setMaxRequestAttempts(8);
						
						// Read back from the new connection and stored, so the next update starts
						// from the refresh token that this connection now holds.
						refreshToken = boxConnection.getRefreshToken();
						repositoryConfig.setShareAdminRefreshToken(refreshToken);
						
						repositoryConfig.setBoxShareAdminConnection(connection.getConnection());
						
						//Signal the caller to commit the current values of the object referenced by repositoryConfig.
						commitChanges = true;
						
						_syncedCall(connection);
						Logger.logDebug(this, methodName, loggingContext, "RepositoryConfig update completed.  Signalling to commit.");
					}
					else {
						_syncedCall(null);
						Logger.logDebug(this, methodName, loggingContext, "A connection could not be created.");
					}
				}
				else {
					_syncedCall(null);
					Logger.logDebug(this, methodName, loggingContext, "Refresh token is not available.  returning without commit.");
				}
			}
		}
		return commitChanges;
	}
	
	/**
	 * Checks the cached connection again and uses it if it is still valid; otherwise it sends the
	 * refresh token through the token's OAuth client and logs in with the reply. Returns null when
	 * the token or the client is null, or when the refresh request fails or returns nothing.
	 */
	protected BoxConnection getConnection(RepositoryConfig repositoryConfig, String refreshToken) {		
		BoxConnection connection = null;
		
		if (token != null) {
			BoxAPIConnection boxConnection = getShareBoxAPIConnection(repositoryConfig, true);
			
			if(boxConnection != null) {
				Logger.logDebug(this, "getConnection", loggingContext, "recovered BoxAPIConnection directly.");
				connection = new BoxConnection(token, repositoryConfig.getObjectId(), boxConnection);
			}
			else {			
				OAuthClient client = token.getClient();	
				Logger.logDebug(this, "getConnection", loggingContext, "access token present: " + (token.getAccessToken() != null));
				Logger.logDebug(this, "getConnection", loggingContext, " client: " + client);
				
				if (client != null) {
					JSONObject jsonObject = null;
					try {
						jsonObject = client.sendRefreshTokenRequest(refreshToken);
					} catch (Exception e) {
						Logger.logError(this, "getConnection", loggingContext, e);
					}
					if (jsonObject != null) {
						token.setTokenProperties(jsonObject);
						connection = new BoxConnection(token, repositoryConfig, loggingContext);
						connection.login();
					}
				}
				else {
					Logger.logError(this, "getConnection", loggingContext, "Null OAuthClient was returned.");
				}			
			}
		}
		else {
			Logger.logError(this, "getConnection", loggingContext, "Null OAuthToken was encountered.");
		}
		
		return connection;
	}	
	
	/**
	 * Returns the config's cached connection only if its access token has at least five minutes
	 * left and the SDK does not report that it needs a refresh. Otherwise it returns null, as it
	 * also does when the checks throw IllegalStateException or BoxAPIException.
	 */
	private BoxAPIConnection getShareBoxAPIConnection(RepositoryConfig repositoryConfig, boolean refresh) {
		final String methodName = "getShareBoxAPIConnection";
		BoxAPIConnection connection = repositoryConfig.getBoxShareAdminConnection();

		try {
			if(connection != null) {
				connection.setAutoRefresh(false);
				connection.setMaxRequestAttempts(8);
				
				long expires = getExpiresIn(connection);
				// Example: expires of 3,600,000 ms with the last refresh 3,400,000 ms ago leaves
				// 200,000 ms, under the 300,000 ms limit, so the connection is dropped; with
				// exactly 300,000 ms left it is kept.
				boolean underFiveMinutes = (expires < 5*60*1000);
				if(underFiveMinutes || connection.needsRefresh()) {
					Logger.logDebug(this, methodName, loggingContext, "BoxAPIConnection needs refresh - returning null.  underFiveMinutes == " + underFiveMinutes);
					connection = null;
				}
			}
		}
		catch(IllegalStateException ise) {
			Logger.logDebug(this, methodName, loggingContext, "BoxAPIConnection could not be refreshed (IllegalStateException).");
			connection = null;				
		}
		catch(BoxAPIException bae) {
			Logger.logDebug(this, methodName, loggingContext, "BoxAPIConnection could not be refreshed (BoxAPIException).");
			connection = null;				
		}
		
		return connection;
	}
	
	/* Milliseconds left before the connection's access token expires */
	private long getExpiresIn(BoxAPIConnection connection) {
		long expires = connection.getExpires();
		long lastRefresh = connection.getLastRefresh();
		return expires - (System.currentTimeMillis() - lastRefresh);
	}
}
