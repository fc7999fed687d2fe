package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.LocaleConfig;
import com.ibm.ecm.configuration.ServerConfig;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Class to represent the server configurations.
 */
public class ServerMediator extends BaseMediator {
	static final long serialVersionUID = 1L;

	/**
	 * A list of zero or more LocaleConfig.
	 */
	private List<LocaleConfig> localeConfigs = null;

	/**
	 * The localize settings.
	 */
	private List<LocaleConfig> localizeSettings = null;

	/**
	 * A list of zero or more ServerConfig.
	 */
	private List<ServerConfig> serverConfigs = null;

	/**
	 * Plugin repository types
	 */
	private Map<String, PluginRepositoryType> pluginRepositoryTypes = null;

	/**
	 * Constructs an object with localized message resources.
	 * 
	 * @param request
	 *          http servlet request
	 * @param messageResources
	 *          http message resources for the local provided
	 * @param locale
	 *          locale for the current user
	 */
	public ServerMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Constructs an object with localized message resources from a parent
	 * mediator.
	 * 
	 * @param request
	 *          http servlet request
	 * @param mediator
	 *          parent mediator
	 */
	protected ServerMediator(HttpServletRequest request, BaseMediator mediator) {
		super(request, mediator);
	}

	/**
	 * Sets the array of locale configurations.
	 * 
	 * @param localeConfigs
	 *          the array of locale configurations
	 */
	public void setLocaleConfigs(List<LocaleConfig> localeConfigs) {
		this.localeConfigs = localeConfigs;
	}

	/**
	 * Sets the array of locale configurations.
	 * 
	 * @param localizeSettings
	 *          the array of locale configurations
	 */
	public void setLocalizeSettings(List<LocaleConfig> localizeSettings) {
		this.localizeSettings = localizeSettings;
	}

	/**
	 * Sets the servers.
	 * 
	 * @param serverConfigs
	 *          A list of zero or more ServerConfig.
	 */
	public void setServerConfigs(List<ServerConfig> serverConfigs) {
		this.serverConfigs = serverConfigs;
	}

	/**
	 * Sets the plugin repository types.
	 * 
	 * @param pluginRepositoryTypes
	 *          plugin repository types
	 */
	public void setPluginRepositoryTypes(Map<String, PluginRepositoryType> pluginRepositoryTypes) {
		this.pluginRepositoryTypes = pluginRepositoryTypes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		String methodName = "toJSONObject";
		JSONObject json = super.toJSONObject();
		try {
			// A null list leaves the key out entirely, while an empty list writes an empty array.
			// localizeSettings below follows the same rule.
			if (localeConfigs != null) {
				// add localization data for each locale to the JSON object
				JSONArray array = new JSONArray();
				for (Iterator<LocaleConfig> iterator = localeConfigs.iterator(); iterator.hasNext();) {
					LocaleConfig iconConfig = iterator.next();
					array.add(iconConfig.toJSON());
				}
				json.put("locales", array);
			}
			if (localizeSettings != null) {
				// add localization data for each locale to the JSON object
				JSONArray array = new JSONArray();
				for (Iterator<LocaleConfig> iterator = localizeSettings.iterator(); iterator.hasNext();) {
					LocaleConfig iconConfig = iterator.next();
					array.add(iconConfig.toJSON());
				}
				json.put("localizeSettings", array);
			}

			// This array is created outside both null checks, so "servers" is written even when
			// both sources are null. It is then empty.
			JSONArray array = new JSONArray();
			if (serverConfigs != null) {
				for (Iterator<ServerConfig> iterator = serverConfigs.iterator(); iterator.hasNext();) {
					ServerConfig serverConfig = iterator.next();
					JSONObject serverJ = serverConfig.toJSON();
					array.add(serverJ);
				}
			}
			// Repository types go into the same "servers" array, after the server configs.
			if (pluginRepositoryTypes != null) {
				for (Iterator<String> iterator = pluginRepositoryTypes.keySet().iterator(); iterator.hasNext();) {
					String repositoryTypeId = iterator.next();
					PluginRepositoryType pluginRepositoryType = pluginRepositoryTypes.get(repositoryTypeId);
					JSONObject jsonRepositoryType = new JSONObject();
					jsonRepositoryType.put("id", pluginRepositoryType.getId());
					// "type" gets the same getId() value as "id".
					jsonRepositoryType.put("type", pluginRepositoryType.getId());
					// The label is resolved for this mediator's locale.
					String repositoryTypeName = pluginRepositoryType.getName(getLocale());
					jsonRepositoryType.put("label", repositoryTypeName);
					jsonRepositoryType.put("pluginId", pluginRepositoryType.getPluginId());
					jsonRepositoryType.put("configClass", pluginRepositoryType.getConfigurationDijitClass());
					jsonRepositoryType.put("connectedConfigClass", pluginRepositoryType.getConnectedConfigurationDijitClass());
					jsonRepositoryType.put("repositoryModelClass", pluginRepositoryType.getRepositoryModelClass());
					jsonRepositoryType.put("iconClass", pluginRepositoryType.getIconClass());
					array.add(jsonRepositoryType);
				}
			}
			json.put("servers", array);

		} catch (Exception exception) {
			// The exception is only logged. The json built so far is still returned, so keys after
			// the failing step may be missing.
			Logger.logError(this, methodName, request, exception);
		}
		Logger.logDebug(this, methodName, request, "Returning JSON:" + json.toString());
		return json;
	}

}
