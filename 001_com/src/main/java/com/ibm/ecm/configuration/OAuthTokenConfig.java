package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.security.Cryption;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 *  Utility class for manipulating OAuth refresh tokens for users of FileNet
 */
public class OAuthTokenConfig extends ConfigurationObject  implements Serializable{

	private static final long serialVersionUID = 2675316647321408434L;
	private static final String CLIENT_ID = "clientId";
	private static final String REFRESH_TOKEN = "refreshToken";
	private static final String USER_DISPLAY_NAME = "userDisplayName";
	
	/**
	 * Constructor
	 * @param configuration The configuration.
	 */
	public OAuthTokenConfig( Configuration configuration, String idPrefix, String objectId ) {
		super( configuration, idPrefix, objectId );
	}
	
	
	/**
	 * Get the configuration object type. This is the object type unique identifier, which textually
	 * identifies the object type of the configuration object. Each type of configuration object must
	 * have a different type, which matches one to one with a type identifier. For example, if we have
	 * three session object types free.1, free.2 and free.3, the object type identifier is "free".
	 * 
	 * @return The object type identifier. For example, "free.1" has the object type identifier "free".
	 */
	public String getObjectType() {
		return "oauthToken";
	}
	
	
	/**
	 * Get the client id.
	 * 
	 * @return The client id.
	 */
	public String getClientId() {
		return properties.getProperty( CLIENT_ID );
	}

	/**
	 * Set the client id.
	 * 
	 * @param clientId The client id.
	 */
	public void setClientId( String clientId ) {
		properties.setProperty( CLIENT_ID, clientId );
	}
	
	/**
	 * Get the refresh token.
	 * @return The refresh token, or null if there is none
	 */
	public String getRefreshToken() {
		
		String methodName = "getRefreshToken";
		String refreshToken = null;

		try {
			// The token is stored encrypted and decrypted on every read. Any failure is logged and
			// yields null, so callers cannot tell a missing token from one that failed to decrypt.
			refreshToken = Cryption.decrypt(properties.getProperty(REFRESH_TOKEN));
		} catch (Exception e) {
			AdminLogger.logError(RepositoryConfig.class, methodName ,"unexpected error",e);
		}
		
		return refreshToken;
	}

	/**
	 * Set the refresh token
	 * @param refreshToken The refresh token to store.
	 */
	public void setRefreshToken( String refreshToken) {
		
		String methodName = "setRefreshToken";
		String encryptedRefreshToken = null;
		
		try {
			// Encryption happens before the store. If it throws, the error is logged and the
			// previously stored value is left unchanged.
			encryptedRefreshToken = Cryption.encrypt(refreshToken);
			properties.setProperty( REFRESH_TOKEN, encryptedRefreshToken );
		} catch (Exception e) {

			AdminLogger.logError(RepositoryConfig.class, methodName ,"unexpected error",e);
		}

	}
	
	/**
	 * Get the user display name.
	 * @return The user display name
	 */
	public String getUserDisplayName() {
		return properties.getProperty( USER_DISPLAY_NAME );
	}

	/**
	 * Set the user display name.
	 * @param userDisplayName The user display name.
	 */
	public void setUserDisplayName( String userDisplayName ) {
		properties.setProperty( USER_DISPLAY_NAME, userDisplayName );
	}
	
	
	/**
	 * Two tokens are equal when their client ids are equal.
	 * @return boolean  
	 */
	public boolean equals(Object obj) {

		boolean equals = false;

		// Identity is the client id alone. The token and display name play no part, and two
		// configs with no client id are equal.
		if (obj != null && obj instanceof OAuthTokenConfig) {
			OAuthTokenConfig toOAauthTokenConfig = (OAuthTokenConfig) obj;
	        String toClientId = toOAauthTokenConfig.getClientId();
	        String clientId = this.getClientId();
	        
	        if (clientId != null && toClientId != null) {
	        	equals = clientId.equals(toClientId);
	        } else {
	        	equals = clientId == null && toClientId == null;
	        }	
		}

		return equals;
	}

	/**
	 * Hash code based on the client id, consistent with equals.
	 * @return int
	 */
	public int hashCode() {
		String clientId = this.getClientId();
		return clientId == null ? 0 : clientId.hashCode();
	}
	
	/**
	 * Starts with empty properties instead of loading from the configuration.
	 */
	public void load() {
		// Any properties set before load() are discarded. Values live only in memory for this
		// object.
		properties = new Properties();
	}
	
	/**
	 * Does nothing; tokens are not saved to the configuration.
	 * 
	 * @throws ConfigurationException if an error occurs.
	 */
	public void save() throws ConfigurationException {
	}
}
