/*
 * Builds the JSON list of Box repositories on the current desktop that the user has linked through
 * OAuth. The request overload reads the desktop config and the user's stored OAuth token map from
 * the global configuration. It hands both to the second overload, which does the filtering.
 */
package com.ibm.ecm.util.box;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.OAuthTokenConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BoxMediatorUtil {

	public static JSONArray getLinkedBoxRepositories(HttpServletRequest request)
	{
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
		UserConfig userConfig = configInterface.getUserConfig(request);
		Map<String,OAuthTokenConfig> oauthTokenMap = (userConfig!=null)?userConfig.getOAuthTokenMap():null;
		
		return getLinkedBoxRepositories(desktopConfig,oauthTokenMap);
	}
	
	public static JSONArray getLinkedBoxRepositories(DesktopConfig desktopConfig, Map<String, OAuthTokenConfig> oauthTokenMap) {
		JSONArray jsonLinkedBoxRepositories = new JSONArray();
		// Without a desktop config or a token map there is nothing to match, so an empty array is
		// returned rather than null.
		if (desktopConfig != null && oauthTokenMap != null) {
			Collection<RepositoryConfig> repositoryList = desktopConfig.getRepositoryList();
			
			for(RepositoryConfig repositoryConfig : repositoryList) {																								
				String type = repositoryConfig.getType();
				// A repository counts as linked only when its type is "box" in any case, OAuth is
				// enabled, its client id is non-empty, and the token map holds an entry for that
				// client id. Each match adds its repository id, client id and the token's user
				// display name.
				if (type.equalsIgnoreCase("box") && repositoryConfig.isOAuthEnabled()){
					String clientId = repositoryConfig.getOAuthClientId();
					if (clientId != null && clientId.length() > 0) {
						OAuthTokenConfig config = oauthTokenMap.get(clientId);
						if (config != null) {
							JSONObject jsonBoxLink = new JSONObject();
							jsonBoxLink.put("repositoryId", repositoryConfig.getObjectId());
							jsonBoxLink.put("oAuthClientId", clientId);
							jsonBoxLink.put("userDisplayName", config.getUserDisplayName());
							jsonLinkedBoxRepositories.add(jsonBoxLink);
						}
					}
				}
			}
		}
		return jsonLinkedBoxRepositories;
	}
}
