package com.ibm.ecm.extension.portal;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginLayout;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.extension.PluginODAuthenticationService;
import com.ibm.ecm.extension.PluginOpenAction;
import com.ibm.ecm.extension.PluginRequestFilter;
import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginViewerDef;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Plug-in class.
 */
public class PortalPlugin extends Plugin
{
	/**
	 * Feature IDs for the portal desktop. The same names, prefixed with "portal.", appear in
	 * PORTAL_DESKTOP_JSON and in the feature configuration IDs written by addPortalDesktop.
	 */
	public static String BROWSE_FEATURE_ID = "browsePane";
	public static String SEARCH_FEATURE_ID = "searchPane";
	public static String WORK_FEATURE_ID = "workPane";
	
	/**
	 * Returned by PortletLayout.getId().
	 */
	public static String PORTLET_LAYOUT_ID = "portletLayout";
	
	/**
	 * Pairs of {new menu ID, default menu it is derived from}. The first IDs must match the menu
	 * values in PORTAL_DESKTOP_JSON. Each first ID needs "<id>.name" and "<id>.description"
	 * entries in the message bundle.
	 */
	private static String[][] portletMenuIds = { 
			{"PortletAttachmentItemContextMenuCM",         "DefaultAttachmentItemContextMenuCM"},
			{"PortletAttachmentFolderContextMenuCM",       "DefaultAttachmentFolderContextMenuCM"},
			{"PortletAttachmentItemContextMenu",           "DefaultAttachmentItemContextMenu"},
			{"PortletAttachmentFolderContextMenu",         "DefaultAttachmentFolderContextMenu"},
			{"PortletItemContextMenu",                     "DefaultItemContextMenu"},
			{"PortletFolderContextMenu",                   "DefaultFolderContextMenu"},
			{"PortletSearchTemplateContextMenu",           "DefaultSearchTemplateContextMenu"} };

	/**
	 * Action IDs dropped from the derived menus. They are matched case-insensitively against the
	 * default menu's items.
	 */
	private static String[] excludedPortletActions = {
			"AddToFavorites",
			"OpenSearch",
			"OpenSearchNewTab",
			"EditSearch"
	};
	
	private static final String PORTAL_DESKTOP_ID = "portal";	
	/**
	 * Values applied to a newly created portal desktop. The desktopFeatures entry must be
	 * "portal." plus the feature IDs above. The layout must equal PortletLayout.getLayoutClass().
	 * Every Portlet menu named here must appear in portletMenuIds so it gets created.
	 */
	private static final String PORTAL_DESKTOP_JSON = "{'desktopFeatures': 'portal.browsePane,portal.searchPane,portal.workPane', 'showStatusbar': false, 'authenticationType':'2','workflowNotification':'false','fileIntoFolder':false,'showSecurity':false,'viewer':'default','isDefault':'no','menuPrefix':'Default','applicationName':'IBM Content Navigator','layout':'portalPluginDojo.PortletLayout','actionHandler':'ecm.widget.layout.CommonActionsHandler','servers':'cm,od,p8,cmis','AttachmentItemContextMenu':'PortletAttachmentItemContextMenu','FolderContextMenu':'PortletFolderContextMenu','AttachmentFolderContextMenu':'PortletAttachmentFolderContextMenu','SearchTemplateContextMenu':'PortletSearchTemplateContextMenu','ItemContextMenu':'PortletItemContextMenu','AttachmentItemContextMenuCM':'PortletAttachmentItemContextMenuCM','AttachmentFolderContextMenuCM':'PortletAttachmentFolderContextMenuCM','mobileAppAccess':false,'theme':'azurite', 'showThumbnails':true}";
	/**
	 * Initializes the application by adding the portlet menus and the portal desktop.
	 * @param request the HTTP request
	 * @param callbacks the callbacks from the plug-in class.
	 */
	public void applicationInit(HttpServletRequest request, PluginServiceCallbacks callbacks) throws Exception
	{
        String methodName = "applicationInit";
        callbacks.getLogger().logEntry(this, methodName, request);
        
        // All Config lookups in this plug-in use the "navigator" application ID.
        ApplicationConfig appConfig = Config.getApplicationConfig("navigator");
		// Names and descriptions written into the configuration are taken from this bundle in the
		// locale of the request that triggers initialization. They are stored as that fixed text.
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ecm.extension.portal.nls.messages", request.getLocale(), getClass().getClassLoader());
        // Menus are added before the desktop. The desktop values name the Portlet menus as its
        // context menus, so they are created first.
        addPortletMenus(request, appConfig, bundle, callbacks);                               
        addPortalDesktop(request, appConfig, bundle, callbacks);
        
        callbacks.getLogger().logExit(this, methodName, request);
	}

	/**
	 * For a set of action menu IDs, populates them with a subset of items from the equivalent default ID.
	 * @param request Http request.
	 * @param appConfig Application configuration data.
	 * @param bundle Plugin resource bundle.
	 * @param callbacks Callbacks to navigator 
	 */
	private void addPortletMenus(HttpServletRequest request, ApplicationConfig appConfig,	ResourceBundle bundle, PluginServiceCallbacks callbacks) throws Exception
	{
		String methodName = "addPortletMenus";
		callbacks.getLogger().logEntry(this, methodName, request);
		
		// Initialize the menu existence map.
		HashMap<String, Boolean> menusExist = new HashMap<String, Boolean>();
		// Every portlet menu starts out as missing.
		for ( int i=0; i<portletMenuIds.length; i++ )
			menusExist.put(portletMenuIds[i][0], false);
		
		// Check for existence of required menus.
		Collection<MenuConfig> menus = appConfig.getMenusList(request);
		// Only IDs from the table are recorded. Other menus are ignored, and a repeated ID just
		// sets true again.
		for ( MenuConfig menuConfig : menus )
		{
			String menuId = menuConfig.getId();
			if ( menusExist.containsKey(menuId) )
				menusExist.put(menuId, true);				
		}

		// Create any missing menus.
		for ( int i=0; i<portletMenuIds.length; i++ )
		{
			// Never null, because every table ID was put into the map above.
			if ( !menusExist.get(portletMenuIds[i][0]) )
			{
	            callbacks.getLogger().logDebug(this, methodName, "Adding menu " + portletMenuIds[i][0]);

				// Open the existing menu so I can borrow from it.
				MenuConfig existingMenu = Config.getMenuConfig("navigator", portletMenuIds[i][1]);
				
		        // Open the new menu.
				MenuConfig newMenu = Config.getMenuConfig("navigator", portletMenuIds[i][0], true);
				// The new menu gets the portlet ID, the filtered items of the default menu,
				// localized text and the default menu's type.
				newMenu.setId(portletMenuIds[i][0]);
				
				// Filter out the excluded actions.
				String[] items = existingMenu.getItems();
				// Sized for the case where nothing is excluded.
				ArrayList<String>itemsList = new ArrayList<String>(items.length);
				for (int i2=0; i2<items.length; i2++)
				{
					boolean foundExcluded = false;
					for (int i3=0; i3<excludedPortletActions.length; i3++)
					{
						// An item equal to any excluded action, ignoring case, is left out. The
						// break stops at the first match, so it is logged once.
						if (items[i2].equalsIgnoreCase(excludedPortletActions[i3]) )
						{
				            callbacks.getLogger().logDebug(this, methodName, "Found excluded action: " + excludedPortletActions[i3]);

							foundExcluded = true;
							break;
						}
					}
					if (!foundExcluded)
					{
			            callbacks.getLogger().logDebug(this, methodName, "Adding action: " + items[i2]);

						itemsList.add(items[i2]);
					}
				}
				// Kept items keep the default menu's order. If every item is excluded, the new
				// menu is saved with an empty item list.
				newMenu.setItems(itemsList.toArray(new String[itemsList.size()]));
				
				StringBuilder menuNameResource = new StringBuilder();
				menuNameResource.append(portletMenuIds[i][0]);
				menuNameResource.append(".name");
				// getString throws MissingResourceException when the key is absent, for example
				// "PortletItemContextMenu.name". That ends initialization, and the remaining menus
				// and the desktop are not created until the next run.
				newMenu.setName(bundle.getString(menuNameResource.toString()));
				
				StringBuilder menuDescriptionResource = new StringBuilder();
				menuDescriptionResource.append(portletMenuIds[i][0]);
				menuDescriptionResource.append(".description");
				newMenu.setDescription(bundle.getString(menuDescriptionResource.toString()));
				
				// Borrow menu type from existing menu.
				newMenu.setType(existingMenu.getType());				
				
				// Save the updated menu.
				newMenu.save();

				// Add the menu to the application.
				appConfig.addValueToList("menus", portletMenuIds[i][0]);				
				// The application is saved after each created menu. If a later menu fails, the
				// earlier ones stay registered, and the next initialization creates only the
				// remaining ones.
				appConfig.save();				
			}
		}
		
		callbacks.getLogger().logExit(this, methodName, request);	
	}

	/**
	 * Adds the 'portal' desktop to the navigator configuration if it doesn't exist already.
	 * @param request Http request.
	 * @param appConfig Application configuration data.
	 * @param bundle Plugin resource bundle.
	 * @param callbacks Callbacks to navigator 
	 */
	private void addPortalDesktop(HttpServletRequest request, ApplicationConfig appConfig,	ResourceBundle bundle, PluginServiceCallbacks callbacks) throws Exception
	{
		String methodName = "addPortalDesktop";
		callbacks.getLogger().logEntry(this, methodName, request);
		
		// See if the portal desktop exists by looking for the portal ID in the desktops loaded for this application.		
		boolean foundPortalDesktop = false;
		// Only the presence of a desktop with ID "portal" is checked. An existing desktop and its
		// panes are never updated, so changes to PORTAL_DESKTOP_JSON or the pane attributes reach
		// only installations that lack the desktop.
		Collection<DesktopConfig> desktopList = appConfig.getDesktopList();
		for (DesktopConfig desktopConfig: desktopList)
		{
			// Compared by object ID only, so a desktop with the same name but another ID does not
			// count.
			if ( PORTAL_DESKTOP_ID.equals(desktopConfig.getObjectId()) )
			{
				foundPortalDesktop = true;
	            callbacks.getLogger().logDebug(this, methodName, "Found portal desktop.");

	            break;
			}
		}
			
		// If the desktop can't be found, add it.
		if (!foundPortalDesktop)
		{
            callbacks.getLogger().logDebug(this, methodName, "Adding portal desktop.");

			// First add or update the desktop config.
			DesktopConfig portalDesktop = Config.getDesktopConfig("navigator", PORTAL_DESKTOP_ID);
			
			// Both keys must exist in the message bundle, or getString throws and the desktop is
			// not created.
			portalDesktop.setName(bundle.getString("portalDesktop.Name"));
			portalDesktop.setDescription(bundle.getString("portalDesktop.Description"));			
			
			// Browse is listed first and is also the default feature.
			String[] portalDesktopFeatures = { BROWSE_FEATURE_ID, SEARCH_FEATURE_ID, WORK_FEATURE_ID };						
			portalDesktop.setFeatures(portalDesktopFeatures);
			portalDesktop.setDefaultFeature(BROWSE_FEATURE_ID);
			
			// Set the desktop values.
			JSONObject jsonObject = JSONObject.parse(PORTAL_DESKTOP_JSON);
			portalDesktop.setValues(jsonObject, true);
			
			// Save the new desktop.
			portalDesktop.save();
			
			// Add the desktop to the application.
			appConfig.addValueToList("desktops", PORTAL_DESKTOP_ID);
			// The desktop is saved and listed before its pane configurations are written.
			// Existence is judged by the desktop alone, so if saving any pane below fails, the
			// desktop stays in place and later initializations skip the pane setup entirely.
			appConfig.save();
			
			// Now add the features for the desktop.
			ConfigurationObject browseConfig;
			JSONObject jsonBrowseAttributes = new JSONObject();
			jsonBrowseAttributes.put("showTreeView", false);
			// These keys are written with null values rather than left out.
			jsonBrowseAttributes.put("showRepositories", null);
			jsonBrowseAttributes.put("defaultRepository", null);
			jsonBrowseAttributes.put("showDocumentInfoPane", true);
			jsonBrowseAttributes.put("documentInfoPaneDefaultOpen", false);
			jsonBrowseAttributes.put("documentInfoPaneOpenOnSelection", false);
			// Feature configuration IDs are the desktop ID, a dot and the feature ID. They match
			// the desktopFeatures entry in PORTAL_DESKTOP_JSON.
			browseConfig = Config.getDesktopFeatureConfig("navigator", "portal.browsePane");
			browseConfig.setValues(jsonBrowseAttributes);
			browseConfig.save();
			// The saved object is removed from the configuration cache. The search and work panes
			// below do the same.
			Config.removeConfigurationFromCache(browseConfig);

			ConfigurationObject searchConfig;
			JSONObject jsonSearchAttributes = new JSONObject();
			jsonSearchAttributes.put("showDocumentInfoPane", true);
			jsonSearchAttributes.put("documentInfoPaneDefaultOpen", false);
			jsonSearchAttributes.put("documentInfoPaneOpenOnSelection", false);
			searchConfig = Config.getDesktopFeatureConfig("navigator", "portal.searchPane");
			searchConfig.setValues(jsonSearchAttributes);
			searchConfig.save();
			Config.removeConfigurationFromCache(searchConfig);

			ConfigurationObject workConfig;
			JSONObject jsonWorkAttributes = new JSONObject();
			jsonWorkAttributes.put("showDocumentInfoPane", true);
			jsonWorkAttributes.put("documentInfoPaneDefaultOpen", false);
			jsonWorkAttributes.put("documentInfoPaneOpenOnSelection", false);
			workConfig = Config.getDesktopFeatureConfig("navigator", "portal.workPane");
			workConfig.setValues(jsonWorkAttributes);
			workConfig.save();
			Config.removeConfigurationFromCache(workConfig);
		}
		
		callbacks.getLogger().logExit(this, methodName, request);	
	}

	/**
	 * @return the ID of the plug-in.
	 * This must be unique for the Navigator environment and must match the filename for the plug-in.
	 * For example, if you set the ID to com.example.MyPlugin, you must call the plug-in file com.example.MyPlugin.jar.
	 * Must only contain alphanumeric characters, - or ., and start and end with an alphanumeric.
	 * Max 255 characters.
	 */
	public String getId()
	{
		return "portalPlugin";
	}

	/**
	 * @return the name of the plug-in to be shown in the UI.
	 * @param locale the locale for the language to use
	 */
	public String getName(Locale locale)
	{
		// Get the message bundle using the specified locale and return the plug-in name from it.
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ecm.extension.portal.nls.messages", locale, getClass().getClassLoader());
		return bundle.getString("plugin.name");
	}

	/**
	 * @return the version of the plug-in.
	 * Must be of the format m.n.p, such as 2.0.0
	 * The version is not checked or changed, it is used only for information
	 */
	public String getVersion()
	{
		return "2.0.3";
	}

	/**
	 * @return the copyright message for the plug-in
	 */
	public String getCopyright()
	{
		return "Optionally add a CopyRight statement here";
	}

	/**
	 * @return the name of the JavaScript file for the plug-in.
	 * This need only include the name of the file, do not include any path. For example, Plugin.js
	 * This script is loaded automatically and should contain any required JavaScript routines, 
	 * but should not load other scripts or perform initialization.
	 * Do not include dojo.require statements; include those in the file specified in getDojoModule.
	 * Return null if you do not provide a JavaScript file.
	 */
	public String getScript()
	{
		return "PortalPlugin.js";
	}
	
	/**
	 * @return the name of the debug JavaScript file for the plug-in.
	 * This need only include the name of the file, do not include any path. For example, Plugin.debug.js
	 * This file is optional unless you include the getDebugScript() plug-in call.
	 * This script is loaded automatically and should contain any required JavaScript routines, 
	 * but should not load other scripts or perform initialization.
	 * Do not include dojo.require statements; include those in the file specified in getDojoModule.
	 * Return null if you do not provide a JavaScript file.
	 */
	public String getDebugScript()
	{
		// Use the normal script file for debug
		return getScript();
	}

	/**
	 * @return the Dojo module for the plug-in.
	 * This must match the name of the JavaScript 'package' name for the modules used by the plug-in,
	 * regardless of whether an external Dojo module is used or not. For example, Dojo.
	 * The name of the JavaScript file must match the name of the JavaScript module with .js appended. 
	 * For example, Plugin.js
	 * Return null if you do not provide a dojo.require module in your plug-in.
	 */
	public String getDojoModule()
	{
		// Prefix shared by the layout class in PORTAL_DESKTOP_JSON and by the configuration dijit
		// class below.
		return "portalPluginDojo";
	}

	/**
	 * @return the name of the CSS file for the plug-in.
	 * This need only include the name of the file, do not include any path. For example, Plugin.css
	 * Return null if you do not provide a CSS file.
	 */
    public String getCSSFileName()
    {
    	return "PortalPlugin.css";
    }   

	/**
	 * @return the name of the debug CSS file for the plug-in.
	 * This need only include the name of the file, do not include any path. For example, Plugin.debug.css
	 * This file is optional unless you include the getDebugCSSFileName() plug-in call.
	 * Return null if you do not provide a CSS file.
	 */
    public String getDebugCSSFileName()
    {
    	// Use the normal CSS file for debug.
    	return getCSSFileName();
    }

	/**
	 * Return an array containing the actions provided by the plug-in (the array can be empty).
	 * These actions can be overridden by another plug-in if it has the same id.
	 * If you override an action provided by the standard product, the plug-ins must determine which plug-in should be used.
	 */
    public PluginAction[] getActions()
    {
    	return new PluginAction[0];
    }

	/**
	 * Return an array containing the menu types provided by the plug-in (the array can be empty).
	 * These menu types can be overridden by another plug-in if it has the same id.
	 * If you override an menu type provided by the standard product, the plug-ins must determine which plug-in should be used.
	 */
    public PluginMenuType[] getMenuTypes()
    {
    	return new PluginMenuType[0];
    }

	/**
	 * Return an array containing the menus provided by the plug-in (the array can be empty).
	 * These menus can be overridden by another plug-in if it has the same id.
	 * If you override an menu provided by the standard product, the plug-ins must determine which plug-in should be used.
	 */
    public PluginMenu[] getMenus()
    {
    	return new PluginMenu[0];
    }

	/**
	 * Return an array containing the open actions provided by the plug-in (the array can be empty).
	 * These open actions can be overridden by another plug-in if it has the same mime type or id.
	 * If you override an open action provided by the standard product, the plug-ins must determine which plug-in should be used.
	 */
    public PluginOpenAction[] getOpenActions()
    {
    	return new PluginOpenAction[0];
    }

    /**
	 * Return an array containing the layouts provided by the plug-in (the array can be empty).
	 * These layouts can be overridden by another plug-in if it has the same id.
	 * If you override an layout provided by the standard product, the plug-ins must determine which plug-in should be used.
	 */
    public PluginLayout[] getLayouts()
    {
    	// The layout class of this layout is the one named in the portal desktop values.
    	return new PluginLayout[]{new PortletLayout()};
    }

	/**
	 * Return an array containing the features provided by the plug-in (the array can be empty).
	 * These features can be overridden by another plug-in if it has the same id.
	 * If you override an feature provided by the standard product, the plug-ins must determine which plug-in should be used.
	 */
    public PluginFeature[] getFeatures()
    {
        return new PluginFeature[0];
    }	
    
	/**
	 * Return an array containing the viewers provided by the plug-in (the array can be empty).
	 * These viewers override the viewer used if another plug-in registers the same mime types.
	 * The ID for either viewer cannot be the same for different plug-ins.
	 * If you provide a viewer with the same ID as another plug-in, or a viewer with the same MIME type,
	 * the plug-ins must determine which plug-in should be used.
	 */
    public PluginViewerDef[] getViewers()
    {
    	return new PluginViewerDef[0];
    }

	/**
	 * Return an array containing the optional request filters provided by this plug-ins (can return null).
	 * A plug-in can have multiple filters that filter specific paths (e.g. /p8/* or /cm/myServlet*). 
	 * WARNING: Wild cards are only allowed at the end of the string (e.g. /p8/*) and none are allowed 
	 * in the middle of the string (e.g. /p8/*asd).
	 * Filters are applied to matching paths if they're no already filtered. And only one filter is applied 
	 * to each incoming request. 
	 * 
	 * Filters should follow the best security practices. For example, never trust data obtained from the client. 
	 * If you use this data on the server, validate or sanitize it to avoid creating security holes in the 
	 * application, such as SQL injection attacks.
	 */
    public PluginRequestFilter[] getRequestFilters()
    {
    	return new PluginRequestFilter[0];
    }	

	/**
	 * Return an array containing the optional response filters provided by this plug-ins (can return null).
	 * A plug-in can have multiple filters that filter specific paths (e.g. /p8/* or /cm/myServlet*). 
	 * WARNING: Wild cards are only allowed at the end of the string (e.g. /p8/*) and none are allowed 
	 * in the middle of the string (e.g. /p8/*asd).
	 * Filters are applied to matching paths if they're no already filtered. And only one filter is applied 
	 * to each outgoing response. 
	 * 
	 * Filters should follow the best security practices. For example, never trust data obtained from the client. 
	 * If you use this data on the server, validate or sanitize it to avoid creating security holes in the 
	 * application, such as SQL injection attacks.
	 */
    public PluginResponseFilter[] getResponseFilters()
    {
        return new PluginResponseFilter[0];
    }	

	/**
	 * Return an array containing the optional services provided by this plug-ins (can return null).
	 * A plug-in can have multiple services.
	 * 
	 * The path where these services can be called is: /<nav>/plugin/<plugin id>/<service path>,
	 * where <nav> is the navigator application (such as navigator), <plugin id> is the plug-in ID, 
	 * and <service path> is the servlet path specified in the servlet path attribute of the service class.
	 * The paths of the services don't need to start with a /, as it is automatically added.
	 * If the path ends with /*, requests to any sub-path is sent to the service.
	 * WARNING: Wild cards are only allowed at the end of the string (e.g. /p8/*) and none are allowed 
	 * in the middle of the string (e.g. /p8/*asd).
	 * 
	 * Access control filters are not called if the full path of the service ends with / (that is, if 
	 * your path is /myService/, which is the case when path is specified as myService
	 */
    public PluginService[] getServices()
    {
        return new PluginService[0];
    }	

	/**
	 * Return a filter that handles the authentication for OnDemand attachment requests with the OnDemand servers. 
	 * 
	 * If no filter is to be specified, other mechanisms are used to authenticate (e.g., they're already secured 
	 * by the OnDemand repository or they use other authentication mechanisms such as SSO). This means that they 
	 * use the configured authentication mechanism. Therefore, if custom authentication is to be used, 
	 * getODAuthenticationService must return a valid service.
	 * 
	 * If using this service to create session-tokens, it is not necessary to create tokens in each subsequent request
	 * that needs it, because the core already captures the result in response and sends it in later requests as a header.
	 * 
	 * In some scenarios, the filter fails because of network issues, invalid credentials or any other circumstances. 
	 * When this happens, the filter should return an HTTP response code 403 with a description message in the 
	 * body of the response. 
	 */
    public PluginODAuthenticationService getODAuthenticationService()
    {
        return null;
    }	
    
	/**
	 * @return the plug-in Dojo class that will override the Dojo class of standard add-on plug-ins.
	 * The method is called before the createWidget method to create the Dijit to display the plug-in's options in the Admin desktop.
	 * The Dojo Class should be for the standard add-on plug-in the action is in. This is typically the ActionsPlugin and the 
	 * action property on the plug-in action is the plug-in ID of the action in that plug-in that you are overriding.
	 * If the plug-in contains actions that override several different other plug-ins, the Dijit must determine which 
	 * plug-in pane it is running in and decide what values to display and save. For example, specify the plug-in ID in 
	 * the title attribute of the Dijit to associate the Dijit with the correct plug-in. 
	 */
    public String getConfigurationDijitClass()
    {
        return "portalPluginDojo.ConfigurationPane";
    }	

}
