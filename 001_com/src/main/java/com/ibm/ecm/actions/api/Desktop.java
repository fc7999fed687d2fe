/*
 * Each static method readies one servlet request for a desktop operation. It checks the named
 * required parameters, and when one is missing it puts a BaseMediator holding the error under the
 * "mediator" attribute. It also sets request attributes such as "action" and "configuration". The
 * methods share no state except the request they are given. addDesktopPrepare does the most work:
 * it loads the default desktop configuration, overlays request values and fixed settings, derives
 * label, feature, mobile and office-command data, and stores the whole definition as JSON text
 * under "json_post_api".
 */
package com.ibm.ecm.actions.api;

import com.ibm.ecm.configuration.MenuTypeConfig;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.AdminDesktopDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.MenuTypeMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.configuration.GetAdminDesktopDataAction;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Desktop {

	/**
	 * Stops early, leaving only a "mediator" attribute and no "json_post_api", in three cases: a
	 * required parameter is missing, desktopId fails Util.checkID, or a listed plugin id is not
	 * available. Otherwise it ends by setting "json_post_api". The throws clause lets a failure to
	 * parse the settings text leave the method.
	 */
	public static void addDesktopPrepare(HttpServletRequest request) throws Exception {
		String methodName = "addDesktopPrepare";
		Logger.logEntry(Desktop.class, methodName, request);
		
		// Set before validation, so the "add" action is present on the error paths too.
		request.setAttribute("action", "add");
		
		String requiredParameters[] = { "desktop", "userid", "application", "desktopId", "repositoryId"};
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Desktop.class, methodName, request);
			return;
		}
		
		String applicationName = request.getParameter("application");
		String desktopId = request.getParameter("desktopId");
		String repositoryId = request.getParameter("repositoryId");
		String featureId = request.getParameter("featureId");
		String desktopType = request.getParameter("desktopType");
		String desktopName = request.getParameter("desktopName");
		String description = request.getParameter("description");
		String isDefault = request.getParameter("isDefault");
		String pluginIds = request.getParameter("pluginIds");
		
		// desktopId is checked here, before it is copied into the JSON text that is built further
		// down by string concatenation.
		if ( ! Util.checkID(desktopId) ) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.id.parameter.notalphanumaric", desktopId);
			request.setAttribute("mediator", mediator);
			Logger.logExit(Desktop.class, methodName, request);
			return;
		}
		
		String settings = request.getParameter("settings");
		JSONObject settingsObject = null;
		if (settings != null) {
			settingsObject = JSONObject.parse(settings);
		}
		
		Logger.logDebug(Desktop.class, methodName, request, "desktopId =\"" + desktopId + "\";" + "repositoryId =\"" + repositoryId + "\";" 
				+ "isDefault=\"" + isDefault + "\";" + "description=\"" + description + "\";" + "desktopName=\"" + desktopName + "\"" 
				+ "featureId=\"" + featureId + "\"" + "desktopType=\"" + desktopType);

		// Output object; it receives desktopConfig, the access config, and the label and data
		// arrays built below.
		JSONObject desktopJSON = new JSONObject();
		
		// Menu types come from the named application's configuration and, in the non-platform
		// branch, decide which default menus are copied.
		MenuTypeMediator menuTypeMediator = new MenuTypeMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale() );
		menuTypeMediator.setMenuTypeConfigs( MenuTypeConfig.getMenuTypeConfigs(request, applicationName) );
		JSONObject menuTypesJSON = menuTypeMediator.toJSONObject();
		
		// The defaults supply desktopConfig, availablePlugins, menus, mobileFeatures,
		// applicationSpacesLabelValues and officeCustomCommands for everything below.
		GetAdminDesktopDataAction getAdminDesktopAction = new GetAdminDesktopDataAction();
		getAdminDesktopAction.initialize(request.getServletContext(), null, MessageResources.getGlobalMessageResources(request), null);
		AdminDesktopDataMediator defaultDesktopSettings = getAdminDesktopAction.getDesktopConfigurations(request);
		JSONObject defaultDesktopJSON = defaultDesktopSettings.toJSONObject();
		// Clears the request's "mediator" attribute after the lookup, so within this method a
		// mediator set afterwards comes only from the plugin check below.
		request.removeAttribute("mediator");
		
		// The default desktopConfig object is edited in place and becomes the new desktop's
		// config.
		JSONObject desktopConfig = (JSONObject) defaultDesktopJSON.get("desktopConfig");
		desktopConfig.put("name", desktopName == null ? desktopId : desktopName);
		desktopConfig.put("description", description == null ? "" : description);
		// Only the exact strings "Yes" and "No" are kept; null or anything else, such as "yes" or
		// "true", becomes "No".
		desktopConfig.put("isDefault", (isDefault == null || (! isDefault.equals("No") && ! isDefault.equals("Yes"))) ? "No" : isDefault );
		desktopConfig.put("messageSearchUrl", "");
		desktopConfig.put("defaultRepository",  repositoryId);
		desktopConfig.put("mobileFeatures", JSONArray.parse("[\"favorites\",\"browse\",\"search\",\"casesearch\",\"datacap\"]") );
		
		// putAll below overwrites every key of desktopConfig that also appears here, so these
		// fixed values win over the loaded defaults.
		JSONObject someDefaultSettings = JSONObject.parse("{ \"messageSearchUrl\": \"\", \"authenticationType\": \"2\", " + 
				" \"viewer\": \"default\", \"printServiceEnabled\": \"false\", \"shareRepository\": \"\", " + 
				" \"maxNumberDocToPrint\": \"10\", \"adminRoleId\": \"\", \"applicationName\": \"\", \"loginInformationUrl\": \"\"," + 
				" \"passwordRulesUrl\": \"\", \"loginLogoUrl\": \"\", \"helpUrl\": \"\", \"kcHelpTax\": \"\", " + 
				" \"kcHelpContext\": \"\", \"kcHelpWelcome\": \"\", \"bannerLogoUrl\": \"\", " + 
				" \"bannerBackgroundColor\": \"\", \"bannerApplicationNameColor\": \"\", \"bannerMenuColor\": \"#FFFFFF\", " + 
				" \"actionHandler\": \"ecm.widget.layout.CommonActionsHandler\", } ");
		desktopConfig.putAll(someDefaultSettings);
		
		JSONArray repositories = new JSONArray();
		repositories.add(repositoryId);
		desktopConfig.put("repositories",  repositories );
		desktopConfig.put("defaultFeature", "favorites" );
		desktopConfig.put("layout", "ecm.widget.layout.NavigatorMainLayout" );
		// These three keys are stored with null values rather than left out.
		desktopConfig.put("teamspacesDefaultRepository", null );
		desktopConfig.put("workDefaultRepository", null );
		desktopConfig.put("entryTemplatesDefaultRepository", null );
		desktopConfig.put("otherFeaturesDefaultRepository", repositoryId );
		
		// The three standard panes always come first, and "workPane" is appended only when
		// settings holds workflowFeature as Boolean true. Any other non-null type there makes the
		// cast throw ClassCastException.
		JSONArray features = JSONArray.parse("[\"favorites\",\"browsePane\",\"searchPane\"]");
		if ( settingsObject != null && settingsObject.get("workflowFeature") != null && (Boolean) settingsObject.get("workflowFeature") ) {
			features.add( "workPane" );
		}
		desktopConfig.put("features", features );
		
		
		JSONArray pluginIdsJsonArray = new JSONArray();
		JSONArray availablePlugins = (JSONArray) defaultDesktopJSON.get("availablePlugins");
		// With no pluginIds, every available plugin id is listed and enableAllPlugins keeps its
		// default value.
		if ( pluginIds == null ) {
			for (int i=0; i< availablePlugins.size(); i++){
				pluginIdsJsonArray.add( (String) ((JSONObject) availablePlugins.get(i)).get("id") );
			}
		} else {
			// An explicit list sets enableAllPlugins to false and uses just the listed ids.
			desktopConfig.put("enableAllPlugins", false);
			
			List<String> availablePluginList = new ArrayList<String>();
			for (int i=0; i< availablePlugins.size(); i++){
				availablePluginList.add( (String) ((JSONObject) availablePlugins.get(i)).get("id") );
			}
			List<String> pluginsList = new ArrayList<String>();
			// Splits on commas without trimming, so "a, b" yields " b", which then fails the check
			// below. String.split drops trailing empty items, so "a,b," gives [a, b], but "a,,b"
			// keeps an empty id that fails.
			if ( pluginIds.indexOf(",") < 0 ) {
				pluginsList.add(pluginIds);
			} else {
				String[] pluginIdArray = pluginIds.split(",");
				for ( int i = 0; i< pluginIdArray.length; i++) {
					pluginsList.add(pluginIdArray[i]);
				}
			} 
			
			// Every listed id must equal an available plugin id exactly; duplicates pass and are
			// kept in order. One unknown id rejects the whole list, and the full pluginIds text is
			// reported.
			if ( ! availablePluginList.containsAll(pluginsList) ) {
				BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
				mediator.addError("error.id.parameter.notalphanumaric", pluginIds);
				request.setAttribute("mediator", mediator);
				Logger.logExit(Desktop.class, methodName, request);
				return;
			} else {
				for (int i=0; i<pluginsList.size(); i++) {
					pluginIdsJsonArray.add( pluginsList.get(i) );
				}
			}
		}
		
		desktopConfig.put("pluginIds", pluginIdsJsonArray );
		
		
		// A platform desktop gets featureId, when given, as its only feature in place of the default
		// list, and no menus are copied. featureId is not a required parameter, so it may be null here.
		if ( desktopType != null && desktopType.equals("platform") ) {
			// app navigator in platform
			JSONArray platformFeature = new JSONArray();
			if (featureId != null) {
				platformFeature.add(featureId);
			}
		
			desktopConfig.put("viewInDialog", false );
			desktopConfig.put("showContentListCheckbox", false );
			desktopConfig.put("desktopType", "platform" );
			desktopConfig.put("BannerUserSessionContextMenu", "DefaultBannerUserSessionContextMenu");
			desktopConfig.put("defaultFeature", featureId );
			desktopConfig.put("otherFeaturesDefaultRepository", null );
			desktopConfig.put("features", platformFeature );
			
		} else {
		
			// For each menu type, only the first default menu of that type is copied, with the
			// type name as key and the menu id as value. A type with no matching menu adds no key.
			JSONArray menuTypes = (JSONArray) menuTypesJSON.get("menuTypes");
			JSONArray menus = (JSONArray) defaultDesktopJSON.get("menus");
			for (int i=0; i<menuTypes.size(); i++) {
				String menuTypeId = (String) ((JSONObject) menuTypes.get(i)).get("id");
				for (int j=0; j<menus.size(); j++) {
					String menuType = (String) ((JSONObject) menus.get(j)).get("type");
					if (menuType != null && menuType.equals(menuTypeId)) {
						String menuId = (String) ((JSONObject) menus.get(j)).get("id");
						desktopConfig.put(menuType, menuId);
						break;
					}
				}
			}
		}
		
		desktopJSON.put("desktopConfig", desktopConfig);
		
		// The access config differs only in repositoryType, which depends on the desktop type.
		if ( desktopType != null && desktopType.equals("platform") ) {
			desktopJSON.put("desktopAccessConfig", JSONObject.parse( "{\"repositoryType\": \"Solution\",\"id\": \"\",\"denyUsers\": [],\"users\": [],\"groups\": [] }" )); 
		} else {
			desktopJSON.put("desktopAccessConfig", JSONObject.parse( "{\"repositoryType\": \"p8\",\"id\": \"\",\"denyUsers\": [],\"users\": [],\"groups\": [] }" )); 
		}
		
		// Adds one interface-text entry per mobile feature in desktopConfig, with id
		// desktopId.feature; for desktopId "d1" the first is "d1.favorites".
		JSONArray mobileFeatures = (JSONArray) desktopConfig.get("mobileFeatures");
		JSONArray mobileFeaturesInterfaceTextData = new JSONArray();
		for (int i=0; i< mobileFeatures.size(); i++){
			mobileFeaturesInterfaceTextData.add( JSONObject.parse("{\"id\": \"" + desktopId + "." + mobileFeatures.get(i) + "\"," + 
					"\"_attributes\": {\"type\": \"desktop\"," + 
					"\"labelKey\": \"" + mobileFeatures.get(i) + "\"," + 
					"\"displayedIn\": \"desktop\"," + 
					"\"desktopId\": \"" + desktopId + "\"}" + 
					"}" ) );
		}
		desktopJSON.put("mobileFeaturesInterfaceTextData", mobileFeaturesInterfaceTextData );
		
		// Entries are paired by index with the default mobileFeatures list, so that list needs at
		// least as many entries as the five set above, in the same order, or get(i) throws.
		JSONArray mobileFeatureInterfaceTextData = (JSONArray) desktopJSON.get("mobileFeaturesInterfaceTextData");
		JSONArray mobileFeaturesData = new JSONArray();
		mobileFeatures = (JSONArray) defaultDesktopJSON.get("mobileFeatures");
		for (int i=0; i< mobileFeatureInterfaceTextData.size(); i++) {
			String id = (String) (( JSONObject ) mobileFeatureInterfaceTextData.get(i)).get("id");
			JSONObject mobileFeatureData = new JSONObject();
			mobileFeatureData.put("id", id);
			JSONObject _attributes = new JSONObject();
			_attributes.put("desktopId", desktopId );
			String name = (String) (( JSONObject ) mobileFeatures.get(i)).get("name");
			// Capitalizes only the first letter, so "browse" becomes "Browse"; an empty name makes
			// substring throw.
			name = name.substring(0,1).toUpperCase() + name.substring(1,name.length() );
			_attributes.put("name", name );
			_attributes.put("url", "");
			_attributes.put("display", "true" );
			_attributes.put("iconFile", (String) (( JSONObject ) mobileFeatures.get(i)).get("iconFile"));
			mobileFeatureData.put("_attributes", _attributes );
			mobileFeaturesData.add(mobileFeatureData);
		}
		desktopJSON.put("mobileFeaturesData", mobileFeaturesData );
		
		// The default label values stay unless settings has an applicationSpaces array, which
		// replaces them whole.
		desktopJSON.put("applicationSpacesLabelValues", defaultDesktopJSON.get("applicationSpacesLabelValues")  );
		if ( settingsObject != null && settingsObject.get("applicationSpaces") != null ) {
			JSONArray applicationSpacesParamArray = (JSONArray) settingsObject.get("applicationSpaces");
			JSONArray applicationSpaces = new JSONArray();
			for (Object applicationSpaceObj : applicationSpacesParamArray) {
				JSONObject applicationSpaceParamObj = (JSONObject) applicationSpaceObj;
				JSONObject applicationSpace = new JSONObject();
				// String.valueOf turns a missing id or label into the text "null" rather than
				// failing.
				applicationSpace.put("id", String.valueOf(applicationSpaceParamObj.get("id")));
				applicationSpace.put("name", "InterfaceTextConfig");
				JSONObject applicationSpaceAttributes = new JSONObject();
				applicationSpaceAttributes.put("type", "desktop");
				applicationSpaceAttributes.put("repositoryType", "p8");
				applicationSpaceAttributes.put("repositoryId", repositoryId);
				applicationSpaceAttributes.put("desktopId", desktopId);
				applicationSpaceAttributes.put("labelKey", String.valueOf(applicationSpaceParamObj.get("label")));
				applicationSpaceAttributes.put("displayedIn", "admin_application_space");
				applicationSpace.put("_attributes", applicationSpaceAttributes);
				applicationSpaces.add(applicationSpace);
			}
			desktopJSON.put("applicationSpacesLabelValues", applicationSpaces );
		}
		
		// A single label entry for the application name, keyed desktopId + ".applicationName".
		desktopJSON.put("applicationNameLabelValues", JSONArray.parse("[{" + 
				"\"id\": \"" + desktopId + ".applicationName\"," + 
				"\"name\": \"InterfaceTextConfig\"," + 
				"\"_attributes\": {" + 
				"\"type\": \"desktop\"," + 
				"\"desktopId\": \"" + desktopId + "\"," + 
				"\"labelKey\": \"IBM Content Navigator\"," + 
				"\"displayedIn\": \"admin_application_name\"" + 
				"}" + 
				"}]" ) );
		
		// Built from the final features list, so a platform desktop gets one entry for featureId,
		// or none when featureId was not given.
		JSONArray desktopFeaturesData = new JSONArray();
		JSONArray features1 = (JSONArray) desktopConfig.get("features");
		for (int i=0; i< features1.size(); i++){
			JSONObject desktopFeature = new JSONObject();
			desktopFeature.put("id", desktopId + "." + features1.get(i));
			desktopFeature.put("name", "DesktopFeatureConfig");
			JSONObject featureAttributes = new JSONObject();
			// The three standard panes get the chosen repository and open the info pane on
			// selection. Any other feature, such as workPane or a platform feature, gets
			// showTreeView false and an empty defaultRepository.
			if (features1.get(i).equals("favorites") || features1.get(i).equals("browsePane") || features1.get(i).equals("searchPane")) {
				featureAttributes.put("showMyCheckouts", false);
				featureAttributes.put("showDocumentInfoPane", true);
				featureAttributes.put("documentInfoPaneDefaultOpen", false);
				featureAttributes.put("documentInfoPaneOpenOnSelection", true);
				JSONArray showRepositories = new JSONArray();
				showRepositories.add(repositoryId);
				featureAttributes.put("showRepositories", showRepositories);
				featureAttributes.put("defaultRepository", repositoryId);
			} else {
				featureAttributes.put("showTreeView", false);
				featureAttributes.put("showMyCheckouts", false);
				featureAttributes.put("showDocumentInfoPane", false);
				featureAttributes.put("documentInfoPaneDefaultOpen", true);
				featureAttributes.put("documentInfoPaneOpenOnSelection", false);
				featureAttributes.put("defaultRepository", "");
			}
			desktopFeature.put("_attributes", featureAttributes);
			desktopFeaturesData.add(desktopFeature);
		}
		desktopJSON.put("desktopFeaturesData", desktopFeaturesData );
		
		JSONArray defaultOfficeCustomCommands = (JSONArray) defaultDesktopJSON.get("officeCustomCommands");
		JSONArray officeCustomCommandsData = new JSONArray();
		for (int i=0; i< defaultOfficeCustomCommands.size(); i++ ) {
			JSONObject defaultOfficeCommand = (JSONObject) defaultOfficeCustomCommands.get(i);
			JSONObject officeCommand = new JSONObject();
			String id = (String) defaultOfficeCommand.get("id");
			// Keeps only the part after the last dot, so "a.b.cmd" becomes "cmd", giving "d1.cmd"
			// for desktopId "d1". An id without dots is used whole, and a null id would throw
			// here.
			if ( id.indexOf(".") > -1 ) {
				id = id.substring(id.lastIndexOf(".")+1, id.length() );
			}
			officeCommand.put("id", desktopId + "." + id);
			// _attributes is the default command object itself, not a copy, so removing id and
			// adding desktopId also changes that entry inside defaultDesktopJSON.
			JSONObject _attributes = defaultOfficeCommand;
			_attributes.remove("id");
			_attributes.put("desktopId",desktopId);
			officeCommand.put("_attributes", _attributes);
			officeCustomCommandsData.add(officeCommand);
		}
		desktopJSON.put("officeCustomCommandsData", officeCustomCommandsData );
		
		Logger.logDebug(Desktop.class, methodName, request, "-----------------------------------------------------------------------------");
        Logger.logDebug(Desktop.class, methodName, request, "- desktopJSON =" + desktopJSON);
        Logger.logDebug(Desktop.class, methodName, request, "-----------------------------------------------------------------------------");
        
		// The definition is handed on as JSON text, not as the object.
		request.setAttribute("json_post_api", desktopJSON.toString() );
		
		Logger.logExit(Desktop.class, methodName, request);
	}
	
	
	
	
	
	/**
	 * Only checks three required parameters. A missing one is recorded in the "mediator"
	 * attribute, the method still returns normally, and nothing else is set.
	 */
	public static void getDesktopPrepare(HttpServletRequest request) {
		String methodName = "getDesktopPrepare";
		Logger.logEntry(Desktop.class, methodName, request);
		
		String requiredParameters[] = { "desktop", "userid", "application" };
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Desktop.class, methodName, request);
	}
	
	
	
	public static void deleteDesktopPrepare(HttpServletRequest request) {
		String methodName = "deleteDesktopPrepare";
		Logger.logEntry(Desktop.class, methodName, request);
		
		// Set before validation, so these attributes are present even when a required parameter is
		// missing.
		request.setAttribute("action", "deleteList");
		request.setAttribute("id","navigator");
		request.setAttribute("configuration","DesktopConfig");
		request.setAttribute("update_app_configuration_type","desktops");
		request.setAttribute("securityTopic","desktop.desktop");
		
		String requiredParameters[] = { "desktop", "userid", "application" };
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		
		// desktopId comes from a request attribute, not a parameter, so it must be on the request
		// before this call. It is wrapped as one-element JSON array text, for example ["d1"].
		String desktopId = (String) request.getAttribute("desktopId");
		request.setAttribute("ids","[\"" + desktopId + "\"]" );
		
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		
		Logger.logExit(Desktop.class, methodName, request);
	}
	
	/**
	 * Requires only "desktop". application falls back to "navigator" when the parameter is absent,
	 * and the action and configuration attributes are set whether or not validation passed.
	 */
	public static void configSSOLogoutPrepare( HttpServletRequest request ) {
		String methodName = "configSSOLogoutPrepare";
		Logger.logEntry(Desktop.class, methodName, request);
		String requiredParameters[] = { "desktop" };
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		if (request.getParameter("application") == null ) {
			request.setAttribute( "application", "navigator" );
		}
		request.setAttribute( "action", "configSSOLogout" );
		request.setAttribute( "configuration", "DesktopConfig" );
		Logger.logExit(Desktop.class, methodName, request);
	}
}
