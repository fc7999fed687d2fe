/*
 * Holds an OAuth login record (client id, refresh token and user display name) as string
 * properties in the inherited properties map. Equality and hashing use the client id alone, save
 * is overridden to do nothing, and load just starts an empty property set.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * The OAuthTokenConfig class contains properties for the user to login through OAuth.
 * 
 */
public class OAuthTokenConfig extends ConfigurationObject implements Serializable
{
	/*
	 * Serial version identifier
	 */
	private static final long serialVersionUID = 2675316647321408434L;
	private static final String CLIENT_ID = "clientId";

	@Secret("oauth")
	private static final String REFRESH_TOKEN = "refreshToken";
	private static final String USER_DISPLAY_NAME = "userDisplayName";


	public OAuthTokenConfig(Configuration configuration, String idPrefix, String objectId) {
		super(configuration, idPrefix, objectId);
		
	}

	@Override
	public String getObjectType()
	{
		return "oauthToken";
	}

	public String getClientId()
	{
		return properties.getProperty(CLIENT_ID);
	}

	public void setClientId(String clientId)
	{
		properties.setProperty(CLIENT_ID, clientId);
	}

	public String getRefreshToken()
	{
		// Reads through the inherited getPropertyValue rather than the raw map, unlike the client
		// id and display name getters.
		return getPropertyValue(REFRESH_TOKEN);
	}

	public void setRefreshToken(String refreshToken)
	{
		setProperty(REFRESH_TOKEN, refreshToken);
	}

	public String getUserDisplayName()
	{
		return properties.getProperty(USER_DISPLAY_NAME);
	}

	/**
	 * The setter goes through the inherited setProperty while its getter reads the map directly.
	 */
	public void setUserDisplayName(String userDisplayName)
	{
		setProperty(USER_DISPLAY_NAME, userDisplayName);
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean equals = false;
		// Equal when both client ids are null, or both are non-null and equal; a null argument or
		// another type gives false.
		if (obj != null && obj instanceof OAuthTokenConfig)
		{
			OAuthTokenConfig toOAauthTokenConfig = (OAuthTokenConfig)obj;
			String toClientId = toOAauthTokenConfig.getClientId();
			String clientId = getClientId();
			
			if(clientId != null && toClientId != null)
			{
				equals = clientId.equals(toClientId);
			}
			else
			{
				equals = clientId == null && toClientId == null;
			}
		}
		
		return equals;
	}

	/**
	 * Hash code based on the client id, consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		String clientId = getClientId();
		return clientId == null ? 0 : clientId.hashCode();
	}
	
    @Override
    public void save() throws ConfigurationException {
        // Do nothing.
    }

    @Override
    public void load() {
        // Discards any earlier values, leaving every getter to return null until a setter runs.
        properties = new Properties();
    }
}
