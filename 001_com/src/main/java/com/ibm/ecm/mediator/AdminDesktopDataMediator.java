package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.DesktopAccessConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.DesktopFeatureConfig;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.MobileFeatureConfig;
import com.ibm.ecm.configuration.OfficeCustomCommandConfig;
import com.ibm.ecm.configuration.PluginConfig;
import com.ibm.ecm.configuration.RedactionReasonConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.TimeZoneChoices;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator to send desktop data from config to view.
 * 
 */
public class AdminDesktopDataMediator extends BaseMediator {

	static final long serialVersionUID = 1L;

	// desktop config information
	private Collection<DesktopConfig> desktops = null;

	// mobile feature settings
	private Collection<MobileFeatureConfig> mobileFeatures = null;

	// themes
	private ArrayList<ThemeConfig> themes = null;

	// redaction reason information
	private ArrayList<RedactionReasonConfig> redactionReasons = null;

	// menu configuration
	private ArrayList<MenuConfig> menus = null;
	
	//repositories configuration
	private ArrayList<RepositoryConfig> repositories = null;
	
	//viewers configuration
	private ArrayList <ViewerConfig> viewers = null;
	
	//desktop access configuration
	private DesktopAccessConfig accessConfig = null;

	// list of configurable application spaces labels
	private Collection<InterfaceTextConfig> appSpaceLabels = null;
	
	// application name labels
	private Collection<InterfaceTextConfig> appNameLabels = null;

	// a desktop configuration
	private DesktopConfig desktopConfig = null;
	
	// list layout configuration
	private LayoutConfigMediator listLayoutConfigMediator = null;
	
	// desktop features
	private Collection<DesktopFeatureConfig> desktopFeatures = null;

	// global settings configuration
	private SettingsConfig settingsConfig = null;

	// the timezones
	private List<TimeZoneChoices.Choice> timezones = null;

	// The app server type
	private String appServerType = null;

	// configured plug-ins
	private Collection<PluginConfig> plugins = null;
	
	//office custom commands
	private Collection<OfficeCustomCommandConfig> officeCustomCommands = null;

	/**
	 * Set the app server type.
	 * @param appServerType the app server type
	 */
	public void setAppServerType(String appServerType) {
		this.appServerType = appServerType;
	}
	
	/**
	 * Set the list layout mediator.
	 * @param listLayoutMediator layout mediator
	 */
	public void setListLayoutConfigMediator (LayoutConfigMediator listLayoutMediator) {
		this.listLayoutConfigMediator = listLayoutMediator;
	}
	
	/**
	 * Set provided desktop config.
	 * @param desktopConfig the current desktop config
	 */
	public void setDesktopConfig(DesktopConfig desktopConfig) {
		this.desktopConfig = desktopConfig;
	}

	/**
	 * Set desktop access config.
	 * @param accessConfig desktop access config
	 */
	public void setDesktopAccessConfig (DesktopAccessConfig accessConfig) {
		this.accessConfig = accessConfig;
	}
	
	/**
	 * Set list of desktops.
	 * @param desktops list of desktops
	 */
	public void setDesktops(Collection<DesktopConfig> desktops) {
		this.desktops = desktops;
	}
	
	/**
	 * Set list of repositories.
	 * @param list list of repositories 
	 */
	public void setRepositories (ArrayList<RepositoryConfig> list) {
		this.repositories = list;
	}
	
	/**
	 * Set list of viewers.
	 * @param list list of viewers
	 */
	public void setViewers (ArrayList<ViewerConfig> list) {
		this.viewers = list;
	}

	/**
	 * Set the themes.
	 * @param themes the themes
	 */
	public void setThemes(ArrayList<ThemeConfig> themes) {
		this.themes = themes;
	}
	
	/**
	 * Set the redaction reasons.
	 * @param redactionReasons the redaction reasons
	 */
	public void setRedactionReasons(ArrayList<RedactionReasonConfig> redactionReasons) {
		this.redactionReasons = redactionReasons;
	}

	/**
	 * Set the list of plug-ins.
	 * @param plugins list of plug-ins
	 */
	public void setPlugins(Collection<PluginConfig> plugins) {
		this.plugins = plugins;
	}
	/**
	 * Constructor.
	 * 
	 * @param request The servlet request
	 * @param messageResources the message resources
	 * @param locale the locale
	 */
	public AdminDesktopDataMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Sets list of mobile features.
	 * @param data the mobile feature configurations
	 */
	public void setMobileFeatures(Collection<MobileFeatureConfig> data) {
		this.mobileFeatures = data;
	}

	/**
	 * Set the menus.
	 * @param menus list of menus to set
	 */
	public void setMenus(ArrayList<MenuConfig> menus) {
		this.menus = menus;
	}


	/**
	 * Sets list of application spaces labels.
	 * @param list list of application spaces labels
	 */
	public void setApplicationSpaceLabels(
			Collection<InterfaceTextConfig> list) {
		this.appSpaceLabels = list;
	}

	/**
	 * Sets list of application name labels.
	 * @param list list of application name labels
	 */
	public void setApplicationNameLabels(
			Collection<InterfaceTextConfig> list) {
		this.appNameLabels = list;
	}
	
	/**
	 * Sets new settings configuration.
	 * @param settingsConfig the new settings configuration
	 */
	public void setSettingsConfig(SettingsConfig settingsConfig) {
		this.settingsConfig = settingsConfig;
	}
	
	/**
	 * Set the desktop features.
	 * @param data list of desktop features
	 */
	public void setDesktopFeatures(Collection<DesktopFeatureConfig> data) {
		this.desktopFeatures = data;
	}

	/**
	 * Sets the list of office custom commands.
	 * @param officeCustomCommands custom commands for office integration
	 */
	public void setOfficeCustomCommands(
			Collection<OfficeCustomCommandConfig> officeCustomCommands) {
		this.officeCustomCommands = officeCustomCommands;
	}

	
	/**
	 * Sets the list of timezones.
	 * @param list the timezones to set
	 */
	public void setTimezones(List<TimeZoneChoices.Choice> list) {
		this.timezones = list;
	}

	/**
	 * Constructor.
	 * 
	 * @param request The servlet request
	 * @param baseMediator the base mediator
	 */
	protected AdminDesktopDataMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";

		// Keys added below go into the base object, and put replaces any base entry that has the
		// same name.
		JSONObject jsonObject = super.toJSONObject();
		
		// add the current desktop
		if (this.desktopConfig!=null) {
			jsonObject.put("desktopConfig", desktopConfig.toJSON());
		}
		
		//add desktop access config
		if (this.accessConfig!=null)
		{
			jsonObject.put("accessConfig", accessConfig.toJSON());
		}

		// add the application space labels
		JSONArray appSpaceLabelJSONArray = new JSONArray();
		// A null collection and an empty one give the same result: an empty
		// applicationSpacesLabelValues array.
		if (appSpaceLabels != null) {
			Iterator<InterfaceTextConfig> it = appSpaceLabels.iterator();
			while (it.hasNext()) {
				InterfaceTextConfig labelConfig = it.next();
				appSpaceLabelJSONArray.add(labelConfig.toJSON());
			}
		}
		jsonObject.put("applicationSpacesLabelValues", appSpaceLabelJSONArray);
		
		// add the application name labels
		JSONArray appNameLabelJSONArray = new JSONArray();
		if (appNameLabels != null) {
			Iterator<InterfaceTextConfig> it = appNameLabels.iterator();
			while (it.hasNext()) {
				InterfaceTextConfig labelConfig = it.next();
				appNameLabelJSONArray.add(labelConfig.toJSON());
			}
		}
		jsonObject.put("applicationNameLabelValues", appNameLabelJSONArray);

		// add the desktops
		JSONArray desktopsJSONArray = new JSONArray();
		if (desktops != null) {
			Iterator<DesktopConfig> it = desktops.iterator();
			while (it.hasNext()) {
				DesktopConfig themeConfig = it.next();				
				desktopsJSONArray.add(themeConfig.toJSON());
			}
		}
		jsonObject.put("desktops", desktopsJSONArray);
		
		// add the repositories
		JSONArray reposJSONArray = new JSONArray();
		// Only a fixed set of fields is sent for each repository, not the config's full JSON. A
		// field added to RepositoryConfig does not reach the client unless it is listed here.
		if (repositories != null) {
			for (int reposX=0; reposX < repositories.size(); reposX++) {
				RepositoryConfig config = repositories.get(reposX);
				JSONObject reposJSONObj = new JSONObject();
				reposJSONObj.put("id", config.getObjectId());
				reposJSONObj.put("type", config.getType());
				reposJSONObj.put("name", config.getName());
				reposJSONObj.put("connectionPoint", config.getConnectionPoint());
				reposJSONObj.put("teamspacesEnabled", config.isTeamspacesEnabled());
				reposJSONObj.put("folderingEnabled", config.getFolderingEnabled());
				reposJSONObj.put("entryTemplatesEnabled", config.isEntryTemplatesEnabled());
				reposJSONObj.put("syncEnabled", config.getSyncEnabled());
				reposJSONObj.put("unifiedSearchesEnabled", config.isUnifiedSearchesEnabled());
				reposJSONObj.put("shareAdminUserName", config.getShareAdminUserName());
				reposJSONObj.put("redactionEnabled", config.isRedactionEnabled());
				reposJSONObj.put("boxServerTokenEnabled", config.isBoxServerTokenEnabled());
				// The OAuth keys are written only when OAuth is enabled. For other repositories
				// oAuthEnabled is absent, not false.
				if ( config.isOAuthEnabled() )
				{
					reposJSONObj.put("oAuthEnabled", config.isOAuthEnabled());
					reposJSONObj.put("oAuthClientID", config.getOAuthClientId());
					reposJSONObj.put("oAuthClientSecret", config.getOAuthClientSecret());
					reposJSONObj.put("oAuthEndpoint", config.getOAuthEndpoint());
				}				
				reposJSONArray.add(reposJSONObj);
			}
		}
		jsonObject.put("repositories", reposJSONArray);
		
		// add the viewers
		JSONArray viewerJSONArray = new JSONArray();
		if (viewers != null) {
			// Viewers, menus and themes are reduced to name and id, plus type for menus, instead
			// of each config's full JSON.
			for (int viewerX=0; viewerX < viewers.size(); viewerX++) {
				ViewerConfig config = viewers.get(viewerX);
				JSONObject obj = new JSONObject();
				obj.put("name", config.getName());
				obj.put("id", config.getObjectId());
				viewerJSONArray.add(obj);
			}
		}
		jsonObject.put("viewers", viewerJSONArray);		

		//add mobile features
		JSONArray featuresJSONArray = new JSONArray();
		if (mobileFeatures != null) {
			// Mobile features, desktop features and office custom commands use each config's own
			// toJSON, so their fields are whatever that method emits.
			Iterator<MobileFeatureConfig> it = mobileFeatures.iterator();
			while (it.hasNext()) {
				MobileFeatureConfig featureConfig = it.next();
				featuresJSONArray.add(featureConfig.toJSON());
			}
		}
		jsonObject.put("mobileFeatures", featuresJSONArray);

		//add desktop features
		JSONArray desktopFeaturesJSONArray = new JSONArray();
		if (desktopFeatures != null) {
			Iterator<DesktopFeatureConfig> it = desktopFeatures.iterator();
			while (it.hasNext()) {
				DesktopFeatureConfig featureConfig = it.next();
				desktopFeaturesJSONArray.add(featureConfig.toJSON());
			}
		}
		jsonObject.put("desktopFeatures", desktopFeaturesJSONArray);

		//add custom commands
		JSONArray officeCommandsJSONArray = new JSONArray();
		if (officeCustomCommands != null) {
			Iterator<OfficeCustomCommandConfig> it = officeCustomCommands.iterator();
			while (it.hasNext()) {
				OfficeCustomCommandConfig commandConfig = it.next();
				officeCommandsJSONArray.add(commandConfig.toJSON());
			}
		}
		jsonObject.put("officeCustomCommands", officeCommandsJSONArray);

		// add the menus
		JSONArray menusJSONArray = new JSONArray();
		if (menus != null) {
			Iterator<MenuConfig> it = menus.iterator();
			while (it.hasNext()) {
				MenuConfig menuConfig = it.next();
				JSONObject obj = new JSONObject();
				obj.put("type", menuConfig.getType());
				obj.put("name", menuConfig.getName());
				obj.put("id", menuConfig.getObjectId());
				menusJSONArray.add(obj);
			}
		}
		jsonObject.put("menus", menusJSONArray);


		// add the themes
		JSONArray themesJSONArray = new JSONArray();
		if (themes != null) {
			for (ThemeConfig theme : themes) {
				JSONObject themeJson = new JSONObject();
				themeJson.put("id", theme.getObjectId());
				themeJson.put("name", theme.getName());
				themesJSONArray.add(themeJson);
			}
		}
		jsonObject.put("themes", themesJSONArray);
		
		// add the available plugins - must be configured as enabled
		JSONArray availPluginsJSONArray = new JSONArray();
		// plugins is iterated without a null check. setPlugins must be given a non-null collection
		// before this method runs, otherwise a NullPointerException is thrown.
		for (PluginConfig plugin : plugins) {
			// Disabled plugins are omitted entirely, so availablePlugins can be shorter than the
			// configured list, or empty.
			if (plugin.getEnabled()) {
				JSONObject pluginJson = new JSONObject();
				pluginJson.put("id", plugin.getObjectId());
				pluginJson.put("name", plugin.getName());
				JSONArray dependencyList = new JSONArray();
				String[] pluginDependencies = plugin.getPluginDependencies();
				// A null dependency array and an empty one both yield an empty dependencies array,
				// so the key is present on every listed plugin.
				if (pluginDependencies != null && pluginDependencies.length > 0) {
					for (String id :  plugin.getPluginDependencies()) {
						dependencyList.add(id);
					}
				}
				pluginJson.put("dependencies", dependencyList);
				availPluginsJSONArray.add(pluginJson);
			}
		}
		jsonObject.put("availablePlugins", availPluginsJSONArray);
		
		// add the redaction reasons
		JSONArray redactionReasonsJSONArray = new JSONArray();
		if (redactionReasons != null) {
			for (RedactionReasonConfig redactionReason : redactionReasons) {
				JSONObject redactionReasonJson = new JSONObject();
				redactionReasonJson.put("id", redactionReason.getObjectId());
				redactionReasonJson.put("name", redactionReason.getName());
				redactionReasonJson.put("description",redactionReason.getDescription());
				// Applications and repositories are sent as the strings the getters return, not as
				// JSON arrays.
				redactionReasonJson.put("applications", redactionReason.getDcAppNamesString());
				redactionReasonJson.put("repositories", redactionReason.getRepositoryIdsString());
				redactionReasonsJSONArray.add(redactionReasonJson);
			}
		}
		jsonObject.put("redactionReasons", redactionReasonsJSONArray);
		
		// add layout configuration mediator
		if (listLayoutConfigMediator!=null) {
			// The layout is nested under listLayoutConfig as its own JSON object. The key is
			// omitted when no layout mediator was set.
			JSONObject obj=listLayoutConfigMediator.toJSONObject();
			jsonObject.put("listLayoutConfig", obj);			
		}


		// add the new settings
		if (settingsConfig!=null) {
			// Only these four task manager settings are sent; other SettingsConfig values stay on
			// the server. The settings key is absent when no settings config was set.
			JSONObject settingsObject = new JSONObject();
			settingsObject.put("taskManagerServiceURL", settingsConfig.getTaskManagerServiceURL());
			settingsObject.put("taskManagerLogDirectory", settingsConfig.getTaskManagerLogDirectory());
			settingsObject.put("taskManagerServiceEnabled",settingsConfig.getTaskManagerServiceEnabled());
			settingsObject.put("taskManagerHeartBeatMonitor", settingsConfig.getTaskManagerHeartBeatMonitor());
			
			jsonObject.put("settings", settingsObject);
		}
		

		// add the timezones
		if (timezones != null) {
			// An empty timezone list still writes the key; only null omits it.
			jsonObject.put("timezones", TimeZoneChoices.timezonesToJSONObject(timezones));
		}
		

		// add the server type
		if (appServerType !=null)
		{
			// The key is absent, not null, when the server type was never set.
			jsonObject.put("appServerType", appServerType);
		}
		
		// The message string, including the full toString of the response, is built before
		// logDebug is called. That cost is paid on every call, whatever the log level.
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}
}
