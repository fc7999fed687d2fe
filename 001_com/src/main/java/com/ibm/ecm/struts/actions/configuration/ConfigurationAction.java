/*
 * Handles the administration requests that read, create, change and delete stored configuration
 * objects: it picks one private handler from the action parameter (or from action_API), then
 * writes the request's mediator out as JSON. Most handlers first check the view, create, modify or
 * delete right for the access category that belongs to the configuration parameter. They then load
 * objects through the inherited getConfiguration, apply posted JSON with setValues, save, and
 * evict each changed object from the ConfigInterface cache so that later reads see the saved
 * state. List-style settings (file types, property mappings, mobile features, interface texts) are
 * rewritten in three steps: the posted entries are saved, the owner's id list is replaced, and the
 * ids that dropped out are deleted. Repository changes also register or unregister P8 repositories
 * with the sync server, and theme changes compile the theme's CSS before anything is saved.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.configuration.AccessRoleConfig;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.IconConfig;
import com.ibm.ecm.configuration.IconStatusConfig;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.InterfaceTextLocaleConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.PluginConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.configuration.less.CompileLessCSS;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginLayout;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.mediator.AdminSettingsDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.configuration.APIActionHandler.SettingsConfigHandler;
import com.ibm.ecm.struts.actions.configuration.APIActionHandler.ViewOneConfigHandler;
import com.ibm.ecm.sync.common.api.model.Repository;
import com.ibm.ecm.sync.common.api.model.RepositoryType;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;

/**
 * Struts action for the configuration administration requests; it declares no fields, so all
 * per-request state lives in the mediator and the request's attributes and parameters.
 */
public final class ConfigurationAction extends AbstractAdminConfigurationAction {
	/**
	 * Builds the ConfigurationMediator from the request's message resources and locale and stores
	 * it under the request attribute mediator, the same attribute that the settings get call later
	 * overwrites.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		String methodName = "createMediator";
		Logger.logEntry(this, methodName, request);
		ConfigurationMediator mediator = new ConfigurationMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		Logger.logExit(this, methodName, request);
		return mediator;
	}

	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "executeBaseAction";
		// Set before any parameter or the body is read, because a servlet container applies the
		// request character encoding only to reads made after it is set; non-ASCII values in
		// posted JSON depend on it.
		request.setCharacterEncoding("UTF-8");
		HttpSession session = request.getSession(false);
		// Static flag shared by all requests and rewritten on each one: it is true only when a
		// session already exists and the upper-cased server info does not contain WEBSPHERE, so a
		// request without a session switches timestamps off until the next request sets the flag
		// again.
		AdminLogger.enableTimestamps = session != null && session.getServletContext().getServerInfo().toUpperCase().indexOf("WEBSPHERE") == -1;
		Logger.logEntry(this, methodName, request);
		
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		// Must be present unless action_API is given: a missing action makes the first endsWith
		// call throw, and the catch below turns that into desktop.configError.
		String action = request.getParameter("action");
		
		try {
			// action_API is tested first, so when both parameters are sent the viewer REST call
			// runs and action is never looked at.
			if( request.getParameter("action_API") != null ) {
				viewOneConfigAPI(request, request.getParameter("action_API"));
			} else if( action.endsWith("SettingsConfig") || action.endsWith("AdminUsers") ) {
				// Matched by suffix, so getSettingsConfig, updateSettingsConfig,
				// deleteSettingsConfig, getAdminUsers, updateAdminUsers, deleteAdminUsers and any
				// other name ending the same way all land in settingsConfigAPI.
				settingsConfigAPI(request, action);
			} else if( action.equals("configSSOLogout") ) {
				configSSOLogout(request);
			} else if( action.equals("add") ) {
				addConfiguration(request, response);
			} else if( action.equals("new") ) {
				newConfiguration(request, response);
			} else if( action.equals("get") ) {
				getConfiguration(request, response);
			} else if( action.equals("list") ) {
				getConfigurationList(request, response);
			} else if( action.equals("update") ) {
				updateConfiguration(request, response);
			} else if( action.equals("updateList") ) {
				updateListConfiguration(request, response);
			} else if (action.equals("updateInterfaceText")) {
				updateInterfaceTextConfiguration(request, response);
			} else if (action.equals("updateInterfaceTextOnly")) {
				updateInterfaceTextConfigurationOnly(request, response);
			} else if( action.equals("delete") ) {
				deleteConfiguration(request, response);
			} else if( action.equals("deleteList") ) {
				deleteConfigurationList(request, response);
			} else if( action.equals("multiple") ) {
				multipleActions(request, response);
			} else if( action.equals("updateUILabels") ) {
				updateUILabels(request, response);
			} else if( action.equals("updateIconMapping") ) {
				updateIconMapping(request, response);
			} else if( action.equals("updateFileTypesMapping") ) {
				updateFileTypesMapping(request, response);
			} else if( action.equals("updatePropertiesMapping") ) {
				updatePropertiesMapping(request, response);
			} else if( action.equals("updateMobileFeatures") ) {
				updateMobileFeatures(request, response);
			} else if( action.equals("updateObjectExpiration") ) {
				updateObjectExpiration(request, response);
			} else {
				// An unknown action is only logged: no mediator error or error flag is set, so the
				// client still receives the mediator JSON, with nothing added by this request.
				Logger.logError(this, "executeBaseAction", request, "Invalid action type: " + action);
			}
		} catch( Exception e ) {
			// Every exception from a handler ends here, including reflection, parse and cast
			// failures: it is logged, the generic desktop.configError is added and the request is
			// flagged. Whatever the handler saved before failing stays saved.
			Logger.logError(this, methodName, request, e);

			mediator.addError("desktop.configError");
			setRequestHasErrors(request, true);
		}
		
		// Runs on both the success path and the caught-failure path, so the client gets the
		// mediator as JSON carrying either the handler's result and message or the error.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * The viewer settings calls of the REST API (action_API: a method of ViewOneConfigHandler, or
	 * getAdditionalSettings) on the viewer configuration; a change is saved.
	 */
	private void viewOneConfigAPI(HttpServletRequest request, String actionAPI) throws Exception {
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		// Calls whose name starts with get need only the view right; all other calls need the
		// modify right. Both are checked against the category mapped from the configuration
		// parameter, and a failed check returns without touching the configuration.
		boolean get = actionAPI.startsWith("get");
		if (get ? !checkViewRight(request, mediator, getCategoryNameFromConfigName(request)) : !checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;
		// The object is loaded and placed on the mediator before the handler runs; the same
		// instance is then changed by the handler and saved below.
		ConfigurationObject object = getConfiguration(request);
		mediator.setConfigurationObject(object);
		// getAdditionalSettings is answered by flagging the mediator alone: it is not looked up on
		// ViewOneConfigHandler and nothing is saved.
		if (actionAPI.equals("getAdditionalSettings")) {
			mediator.setDaejaVirtualAdditionalSettingsOnly(true);
			return;
		}
		// Reflection turns the action_API value into a public ViewOneConfigHandler method taking
		// (HttpServletRequest, ConfigurationObject, ConfigurationMediator); for example,
		// action_API=getX calls getX(request, object, mediator) on a new handler. A name with no
		// such method throws NoSuchMethodException. An exception inside the handler arrives
		// wrapped in InvocationTargetException. Both are caught by executeBaseAction.
		ViewOneConfigHandler.class.getMethod(actionAPI, HttpServletRequest.class, ConfigurationObject.class, ConfigurationMediator.class)
				.invoke(new ViewOneConfigHandler(), request, object, mediator);
		// Only non-get calls persist: save writes the change, and the cache eviction makes the
		// next load read the saved values instead of the cached object.
		if (!get) {
			object.save();
			GlobalConfigHelper.getConfigInterface(request).removeConfigurationFromCache(object);
		}
	}

	/**
	 * The settings and administrator calls of the REST API, through SettingsConfigHandler: the
	 * administrators are the settings property adminUsers, given the list the call asks for.
	 */
	private void settingsConfigAPI(HttpServletRequest request, String action) throws Exception {
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		// The right is chosen from the original action name against the settings category, so
		// getAdminUsers needs view and updateAdminUsers or deleteAdminUsers need modify, before
		// any renaming below.
		if (action.startsWith("get") ? !checkViewRight(request, mediator, "settings") : !checkModifyRight(request, mediator, "settings"))
			return;
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		// The application parameter selects whose settings are used; every branch below works on
		// this one SettingsConfig instance.
		SettingsConfig settingsConfig = configInterface.getSettingsConfig(request.getParameter("application"));
		SettingsConfigHandler handler = new SettingsConfigHandler();
		// Administrator calls become property calls on the settings handler. The property
		// attribute names adminUsers, and for changes the value attribute carries the complete new
		// list, so the handler only ever sees a get or an update.
		if (action.endsWith("AdminUsers")) {
			request.setAttribute("property", "adminUsers");
			if (action.equals("getAdminUsers")) {
				action = "getSettingsConfig";
			} else {
				// Copied into an ArrayList because Arrays.asList returns a fixed-size list, on
				// which clear, add, or a removeAll that finds an element would throw
				// UnsupportedOperationException.
				List<String> adminUsers = new ArrayList<String>(Arrays.asList(settingsConfig.getAdminUsers()));
				// given holds every adminUser value sent. With stored [a, b] and given [b, c],
				// updateAdminUsers yields [b, c], deleteAdminUsers yields [a], and any other
				// suffix yields [a, b, c].
				List<String> given = Arrays.asList(Util.getParamValuesFromRequest(request, "adminUser"));
				// An update replaces the list: clearing first and then running the add loop below
				// leaves exactly the given users, without duplicates.
				if (action.equals("updateAdminUsers"))
					adminUsers.clear();
				// Only a delete removes users; every other call appends the users not already
				// present, keeping the stored order and adding new ones at the end.
				if (action.equals("deleteAdminUsers"))
					adminUsers.removeAll(given);
				else
					for (String user : given)
						if (!adminUsers.contains(user))
							adminUsers.add(user);
				// The list is joined with commas into the single string the update handler reads
				// from the value attribute; an empty list gives an empty string.
				request.setAttribute("value", StringUtils.join(adminUsers, ","));
				action = "updateSettingsConfig";
			}
		}
		// The get branch stores an AdminSettingsDataMediator under the same mediator attribute, so
		// later reads of that request attribute get the settings mediator rather than the
		// ConfigurationMediator.
		if (action.equals("getSettingsConfig")) {
			AdminSettingsDataMediator settingsMediator = new AdminSettingsDataMediator(request, getResources(request), request.getLocale());
			request.setAttribute("mediator", settingsMediator);
			handler.getSettingsConfig(request, settingsConfig, settingsMediator);
		} else if (action.equals("updateSettingsConfig")) {
			handler.updateSettingsConfig(request, settingsConfig, mediator);
		} else {
			// Every remaining name ending in SettingsConfig, not only deleteSettingsConfig,
			// reaches the delete handler.
			handler.deleteSettingsConfig(request, settingsConfig, mediator);
		}
		// Eviction runs for reads too, so even a get leaves the next request to load the settings
		// afresh.
		configInterface.removeConfigurationFromCache(settingsConfig);
	}

	/**
	 * The REST API's SSO logout set-up: the desktop's banner user session menu becomes the one of
	 * the SSO logout plug-in.
	 */
	private void configSSOLogout(HttpServletRequest request) throws Exception {
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		// Needs the modify right on the desktop category; the desktop is chosen by the application
		// and desktop parameters.
		if (!checkModifyRight(request, mediator, "desktop.desktop"))
			return;
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request.getParameter("application"), request.getParameter("desktop"));
		// Every registered plug-in menu is scanned. Each match writes the desktop's
		// BannerUserSessionContextMenu value to that menu's id and saves, so with several matches
		// the last one in iteration order remains, and with none the desktop is left unchanged.
		for (PluginMenu menu : PluginUtil.getPluginMenus(request).values()) {
			if ("SSOLogoutPlugin".equals(menu.getPluginId()) && "BannerUserSessionContextMenu".equals(menu.getMenuType())) {
				JSONObject json = new JSONObject();
				// The JSON holds only this one pair, the menu type as key and the menu id as
				// value.
				json.put(menu.getMenuType(), menu.getId());
				desktopConfig.setValues(json, false, false);
				desktopConfig.save();
				configInterface.removeConfigurationFromCache(desktopConfig);
			}
		}
		// The desktop goes to the mediator whether or not anything was changed.
		mediator.setConfigurationObject(desktopConfig);
	}

	private ConfigurationObject getConfiguration(HttpServletRequest request) throws Exception {
		String methodName = "getConfiguration2";
		Logger.logEntry(this, methodName, request);
		// Reads the application, configuration and id parameters and passes them, with the current
		// mediator, to the five-argument getConfiguration; most handlers get the object the
		// request names this way.
		String applicationName = request.getParameter("application");
		String configuration = request.getParameter("configuration");
		String objectID = request.getParameter("id");
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		ConfigurationObject config = getConfiguration(applicationName, configuration, objectID, request, mediator);
		return config;
	}

	private String getCategoryNameFromConfigName(HttpServletRequest request) {
		// Maps the configuration parameter, a configuration class name, to the access-role
		// category that the view, create, modify and delete right checks take.
		String configuration = request.getParameter("configuration");
		return AccessRoleConfig.getCategoryByConfigName(configuration);
	}

	private ConfigurationObject getParentConfiguration(String applicationName, String configuration, String objectID, HttpServletRequest request) throws Exception {
		String methodName = "getParentConfiguration";
		Logger.logEntry(this, methodName, request);
		
		ConfigurationObject object = null;
		try {
			// Only interface text locales have a parent here, the InterfaceTextConfig with the
			// same application and id; every other type yields null, and the caller then evicts
			// nothing extra.
			if( configuration.equals("InterfaceTextLocaleConfig") ) {
				// interfaceTextLocale
				object = GlobalConfigHelper.getConfigInterface(request).getInterfaceTextConfig(applicationName, objectID);
			}
		} catch( Exception e ) {
			// A lookup failure is recorded on the mediator and logged but not rethrown, so the
			// caller continues with a null parent.
			ConfigurationMediator mediator = (ConfigurationMediator) getMediator(request);
			mediator.addError("desktop.configError");

			Logger.logError(this, "getConfiguration", request, e);
		}

		Logger.logExit(this, methodName, request);
		return object;
	}
	
	private void getConfiguration(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "getConfiguration";
		Logger.logEntry(this, methodName, request);
	
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkViewRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		ConfigurationObject object = getConfiguration(request);

		// all is well, set the mediator variables
		mediator = (ConfigurationMediator)getMediator(request);
		mediator.setConfigurationObject( object );

		Logger.logExit(this, methodName, request);
	}
	
	private void updatePluginDependencies(Collection collection, HttpServletRequest request, HttpServletResponse response) {
		String methodName = "getConfigurationList";
		Logger.logEntry(this, methodName, request);
		// For each PluginConfig in the collection, the dependency ids declared by the loaded
		// plug-in are copied onto the configuration; objects of other types are passed over.
		Iterator i = collection.iterator();		
		while( i.hasNext() ) {
			Object object = i.next();		
			if( object instanceof PluginConfig ) {
				PluginConfig config = (PluginConfig)object;
				try {
					Plugin plugin = PluginUtil.getPlugin(request, config.getObjectId());
					// A plug-in that is not loaded, or that declares no dependencies, leaves its
					// configuration as it was; an empty array is never written.
					if (plugin != null) {
						if (plugin.getPluginDependencies() != null && plugin.getPluginDependencies().length > 0)
							config.setPluginDependencies(plugin.getPluginDependencies());
					}
				} catch (Exception e) {
					// A failure for one plug-in is logged, and the loop goes on with the next.
					Logger.logError(this, methodName, request, e);					
				}
			}
		}	
		Logger.logExit(this, methodName, request);
	}
	
	private void getConfigurationList(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "getConfigurationList";
		Logger.logEntry(this, methodName, request);
		
		// The object named by configuration and id owns the list; its getList below returns the
		// entries of the requested type.
		ConfigurationObject object = getConfiguration(request);
		
		String type = request.getParameter("type");
		String sorted = request.getParameter("sorted");
		String applicationName = request.getParameter("application");
		
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkViewRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		// type picks which of the owner's lists is returned; it is also compared below, so the
		// parameter must be sent.
		Collection collection = object.getList(type, applicationName, request);

		// Sorting happens only when sorted equals true, ignoring case, and a collection came back;
		// otherwise the collection goes to the mediator in getList's own order.
		if (sorted != null && sorted.equalsIgnoreCase("true") && collection != null) {
			// sort by name
			ArrayList list = new ArrayList();
			// The copy holds the same object references as the collection, so the plug-in
			// dependencies set below reach the same objects in both branches.
			list.addAll(collection);
			// Names compare with String.compareTo, which is case-sensitive: Zeta sorts before
			// alpha because upper-case letters have lower code points. A null item or a null name
			// compares as equal to anything.
			Collections.sort(list, new Comparator<ConfigurationObject>() {
				public int compare(ConfigurationObject item1, ConfigurationObject item2) {
					if( item1 == null || item2 == null || item1.getName() == null || item2.getName() == null) {
						return 0;
					} else {
						return item1.getName().compareTo(item2.getName());
					}	
				}
	
			});
			mediator.setConfigurationList( list );
		} else {
			mediator.setConfigurationCollection( collection );	
		}
		
		// Runs only for type plugins, in any case; it walks the unsorted collection, whose objects
		// are the same ones the sorted list holds.
		if (type.equalsIgnoreCase("plugins"))
			updatePluginDependencies(collection, request, response);

		Logger.logExit(this, methodName, request);
	}
	
	private void addConfiguration(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "addConfiguration";
		Logger.logEntry(this, methodName, request);

		// id names the object to create; it is also the value appended to an owner's list when all
		// three update_list_* parameters are sent.
		String addConfiguration = request.getParameter("id");
		String applicationName = request.getParameter("application");
		
		String updateId = request.getParameter("update_list_id");
		String updateConfigName = request.getParameter("update_list_configuration");
		String updateType = request.getParameter("update_list_type");
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		// The object for the id is loaded first so the create right can be checked for its
		// category and the posted JSON applied to it.
		ConfigurationObject object = getConfiguration(request);
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkCreateRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		// get the json object from the post
		String text = readJSON(request);
		// A missing body is reported as error.parm.null for json_post and ends the call before
		// anything is changed.
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		JSONObject json = JSONObject.parse(text);
		
		// if this is the desktop configuration check for plugins
		if (object instanceof DesktopConfig) {
			((DesktopConfig)object).setPluginValues(request, json);
		}
		// all is well, create the new object and save it
		boolean statefulModel = false;
		try {
			// Boolean.parseBoolean never throws: only true in any letter case gives true, and a
			// missing parameter gives false.
			statefulModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e1) {
			//do nothing
		}
		object.setValues(json, false, statefulModel);

		if (object instanceof RepositoryConfig) {
			RepositoryConfig repositoryConfig = (RepositoryConfig)object;
			// For P8 repositories, the domain id reported by the admin connection is stored with
			// the repository. If no connection or domain is available, the stored value stays as
			// it was and only a debug line is written.
			if ("p8".equals(repositoryConfig.getType())) {
				// Update and store the domainId for P8 repositories
				P8Connection con = P8Util.getAdminConnection(request, repositoryConfig.getObjectId());
				if (con != null && con.getDomain() != null) {
					String domainId = con.getDomain().get_Id().toString();
					String conType = con.isForAdministration() ? "admin" : "desktop";
					Logger.logDebug(this, methodName, request, "Repository config add: Updating the P8 domainId to " + domainId + " using the " + conType + " connection");
					repositoryConfig.setDomainId(domainId);
				}
				else {
					Logger.logDebug(this, methodName, request, "Repository config add: The P8 domainId could not be retrieved for repository config " + repositoryConfig.getObjectId());
				}
			}
			// Sync follows the saved flag: enabled repositories register, which stores the
			// returned sync repository id on the config, and disabled ones unregister, which
			// resets it to 0. Both happen before the save, so the id is written with the rest.
			if (repositoryConfig.getSyncEnabled()) {
				registerRepositoryForSync(repositoryConfig, request);
			} else {
				unregisterRepositoryFromSync(repositoryConfig, request, applicationName);
			}
		}
		
		// compile theme
		if (object instanceof ThemeConfig) {
			// The theme CSS is compiled before the save. If compilation fails,
			// admin.exception.themegenerationfailed is added and the method returns, so the theme
			// is neither saved nor evicted and no success message is added.
			try {
				Logger.LoggingContext context = Logger.getLoggingContext(request);
				CompileLessCSS lessObj = new CompileLessCSS();
				lessObj.compileCSS((ThemeConfig)object, context);
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e.getMessage(),  e);
				BaseMediator baseMediator = getMediator(request);
				baseMediator.addError("admin.exception.themegenerationfailed");
				setRequestHasErrors(request, true);
				return;
			}			
		}

		// The mediator gets the object before save, and the cache eviction after the save makes
		// later lookups reload it from storage.
		mediator.setConfigurationObject( object );
		object.save();
		configInterface.removeConfigurationFromCache(object);
		
		// All three update_list_* parameters are needed to append the new id to a list on another
		// configuration. For example, update_list_type=repositories,
		// update_list_configuration=DesktopConfig and update_list_id=d1 add the id to desktop d1's
		// repositories list. With any one missing, only the new object is saved.
		if (updateId != null && updateConfigName != null && updateType != null) {
			Logger.logDebug(this, methodName, request, "add - updateId=" + updateId + " updateConfigName=" + updateConfigName + " updateType=" + updateType);
			
			ConfigurationObject updateObject = getConfiguration(applicationName, updateConfigName, updateId, request, getMediator(request));
			updateObject.addValueToList(updateType, addConfiguration);
			updateObject.save();
			configInterface.removeConfigurationFromCache(updateObject);
		}
		
		mediator.addMessage("addconfiguration.successful");

		Logger.logExit(this, methodName, request);
	}
	
	private void newConfiguration(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		final String	methodName = "newConfiguration";
		Logger.logEntry(this, methodName, request);
		
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		// The configuration parameter is taken as a simple class name in
		// com.ibm.ecm.configuration, so DesktopConfig becomes
		// com.ibm.ecm.configuration.DesktopConfig. An unknown class throws ClassNotFoundException,
		// and a class without a (Configuration, String, String) constructor throws
		// NoSuchMethodException; executeBaseAction catches both.
		String newConfigClassName = request.getParameter("configuration");

		// create new blank object
		Class cls = Class.forName("com.ibm.ecm.configuration." + newConfigClassName);
		Object[] constructorArgs = { null, "", "" };
		// The blank object is built with a null Configuration and empty strings for both String
		// arguments; it is only handed to the mediator, never saved or evicted.
		ConfigurationObject object = (ConfigurationObject)cls.getConstructor(Configuration.class, String.class, String.class).newInstance(constructorArgs);
		
		// all is well, set the mediator variables
		mediator.setConfigurationObject( object );
		mediator.addMessage("newconfiguration.successful");

		Logger.logExit(this, methodName, request);
	}
	
	private void updateConfiguration(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "updateConfiguration";
		Logger.logEntry(this, methodName, request);
	
		String applicationName = request.getParameter("application");
	
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
	
		// Same sequence as addConfiguration, except that the modify right is checked, no owner
		// list is updated, and the message is changeconfiguration.successful.
		ConfigurationObject object = getConfiguration(request);
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;
		
		// get the json object from the post
		String text = readJSON(request);
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		JSONObject json = JSONObject.parse(text);

		// if this is the desktop configuration check for plugins
		if (object instanceof DesktopConfig) {
			((DesktopConfig)object).setPluginValues(request, json);
		}
		
		// all is well, update the old object and save it
		boolean statefulModel = false;
		try {
			statefulModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e1) {
			//do nothing
		}
		object.setValues(json, false, statefulModel);
		
		if (object instanceof RepositoryConfig) {
			RepositoryConfig repositoryConfig = (RepositoryConfig)object;
			// Refreshed on every update, so the stored domain id follows whatever domain the admin
			// connection reports at this time.
			if ("p8".equals(repositoryConfig.getType())) {
				// Update and store the domainId for P8 repositories
				P8Connection con = P8Util.getAdminConnection(request, repositoryConfig.getObjectId());
				if (con != null && con.getDomain() != null) {
					String domainId = con.getDomain().get_Id().toString();
					String conType = con.isForAdministration() ? "admin" : "desktop";
					Logger.logDebug(this, methodName, request, "Repository config update: Updating the P8 domainId to " + domainId + " using the " + conType + " connection");
					repositoryConfig.setDomainId(domainId);
				}
				else {
					Logger.logDebug(this, methodName, request, "Repository config update: The P8 domainId could not be retrieved for repository config " + repositoryConfig.getObjectId());
				}
			}
			// Turning sync off on update unregisters the repository and clears its sync id before
			// the save; turning it on registers the repository and stores the new sync id.
			if (repositoryConfig.getSyncEnabled()) {
				registerRepositoryForSync(repositoryConfig, request);
			} else {
				unregisterRepositoryFromSync(repositoryConfig, request, applicationName);
			}
		}
		
		// compile theme
		if (object instanceof ThemeConfig) {
			// A failed theme compile returns before the save, leaving the stored theme as it was
			// before this request.
			try {
				Logger.LoggingContext context = Logger.getLoggingContext(request);
				CompileLessCSS lessObj = new CompileLessCSS();
				lessObj.compileCSS((ThemeConfig)object, context);
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e.getMessage(),  e);
				BaseMediator baseMediator = getMediator(request);
				baseMediator.addError("admin.exception.themegenerationfailed");
				setRequestHasErrors(request, true);
				return;
			}			
		}
		
		mediator.setConfigurationObject( object );
		object.save();
		configInterface.removeConfigurationFromCache(object);
		mediator.addMessage("changeconfiguration.successful");

		Logger.logExit(this, methodName, request);
	}
	
	private void updateInterfaceTextConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception{
		final String	methodName = "updateInterfaceTextConfiguration";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		// desktop is optional: when it is given, the saved interface texts also become that
		// desktop's application space labels.
		String desktopId =  request.getParameter("desktop");
		
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		boolean statefulModel = false;
		try {
			statefulModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e1) {
			//do nothing
		}
		String text = readJSON(request);
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		// The body is a JSON array of objects with id, name and _attributes: name is the
		// configuration type to load and _attributes holds the values to set.
		JSONArray itecArray = JSONArray.parse(text);
		ConfigurationObject object = null;
		// ids keeps the posted order and becomes the desktop's label list below.
		String []ids = new String[itecArray.size()];
		for(int i =0; i < itecArray.size(); i++){
			JSONObject data = (JSONObject)itecArray.get(i);
			String id = (String)data.get("id");
			ids[i] = id;
			JSONObject json = (JSONObject)data.get("_attributes");
			String configName = (String)data.get("name");
			// Each entry is loaded, changed, saved and evicted on its own, so an exception
			// part-way through leaves the earlier entries saved.
			object = getConfiguration(applicationName, configName, id, request, getMediator(request));
			// all is well, update the old object and save it
			object.setValues(json, false, statefulModel);
			object.save();
			configInterface.removeConfigurationFromCache(object);
		}
		// With a desktop, the label list is replaced by the posted ids and saved before the old
		// labels are deleted. For example, old [a, b] and posted [b, c] make the labels [b, c] and
		// delete InterfaceTextConfig a. Without a desktop, the mediator receives the last entry
		// processed, or null for an empty array.
		if(desktopId != null && desktopId.length() != 0){
			DesktopConfig desktopConifig = (DesktopConfig)getConfiguration(applicationName,"DesktopConfig", desktopId, request, getMediator(request));
			String [] oldIds = desktopConifig.getApplicationSpaceLabels();
			desktopConifig.setApplicationSpaceLabels(ids);
			desktopConifig.save();
			configInterface.removeConfigurationFromCache(desktopConifig);
			deleteUnselectedObjects(request, applicationName, "InterfaceTextConfig", oldIds, ids, getMediator(request));
			mediator.setConfigurationObject( desktopConifig );
		} else { 		
			// all is well, set the mediator variables
			mediator.setConfigurationObject( object );
		}
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	private void updateInterfaceTextConfigurationOnly(HttpServletRequest request, HttpServletResponse response) throws Exception{
		final String	methodName = "updateInterfaceTextConfigurationOnly";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		String text = readJSON(request);
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;
		boolean statefulModel = false;
		try {
			statefulModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e1) {
			//do nothing
		}
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		JSONArray itecArray = JSONArray.parse(text);
		ConfigurationObject object = null;
		// filter all and ms file type out
		String []allMSFileTypes = FileTypeConfig.getMSFileTypes();
		for(int i =0; i < itecArray.size(); i++){
			JSONObject data = (JSONObject)itecArray.get(i);
			String id = (String)data.get("id");
			
			// search if this file type is ms file
			int index = Arrays.binarySearch(allMSFileTypes, 0, allMSFileTypes.length, id);
			// Ids found among the MS file types are passed over entirely: no interface text is
			// written for them.
			if (index >= 0)  {
				// do not update ie text for default ones
				// they are not editable on the file type page
				continue;
			}
			JSONObject json = (JSONObject)data.get("_attributes");
			String configName = (String)data.get("name");
			object = getConfiguration(applicationName, configName, id, request, getMediator(request));
			// all is well, update the old object and save it
			object.setValues(json, false, statefulModel);
			object.save();
			configInterface.removeConfigurationFromCache(object);
		}
		// The mediator receives the last entry that was saved, or null if the array was empty or
		// every id was an MS file type.
		mediator = (ConfigurationMediator)getMediator(request);
		mediator.setConfigurationObject( object );
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);	
	}
	
	private void deleteUnselectedObjects(HttpServletRequest request, String applicationName, String objectToDelete, String [] oldIds, String []newIds, BaseMediator mediator) throws Exception {
		// Deletes, as type objectToDelete, every id in oldIds that is missing from newIds,
		// compared with equals; old [a, b, c] and new [b, d] delete a and c. A null or empty
		// oldIds deletes nothing, and newIds must not be null once oldIds has entries.
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		ConfigurationObject object = null;
		if (oldIds != null && oldIds.length >  0){
			for (String id: oldIds){
				boolean found = false;
				for(String newId: newIds){
					if(newId.equals(id)) {
						found =  true;
						break;
					}
				}
				if(!found){
					try {
						object = getConfiguration(applicationName, objectToDelete, id, request, mediator);
						object.delete();
						configInterface.removeConfigurationFromCache(object);
					} catch (MissingValueException mve) {
						// a missing object is logged and skipped
						Logger.logError(this, "Configuration object not found", request, mve);
					} catch (Exception e){
						// Any failure other than a missing object is rethrown; it stops the loop,
						// so later stale ids are left in place.
						throw e;
					}
				}
			}
		}
	}
	
	private void updateListConfiguration(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "updateListConfiguration";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		String configuration = request.getParameter("configuration");
		
		// we are getting this one for error checking
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		// Unlike most handlers, the entries come from the data request parameter rather than the
		// body: a JSON array of objects, each carrying an id plus the values to write.
		JSONArray ja = JSONArray.parse(request.getParameter("data"));
		// interate through the configuration data modifying the ids
		for(int i=0; i<ja.size(); i++) {
			JSONObject data = (JSONObject)ja.get(i);
			
			// get the object from the configuration file
			String objectID = (String)data.get("id");
			// Each id is loaded with the configuration type from the request, so every entry must
			// be of that one type.
			ConfigurationObject object = getConfiguration(applicationName, configuration, objectID, request, getMediator(request));

			ConfigurationObject parentObject = getParentConfiguration(applicationName, configuration, objectID, request);

			// modify the object and save it
			object.delete();
			// The values are applied after the stored entry was deleted, and then saved; the cache
			// is evicted only after the save.
			object.setValues(data, true);
			object.save();
			configInterface.removeConfigurationFromCache(object);
			// For locale entries, the owning InterfaceTextConfig is evicted too, so it is reloaded
			// on its next use.
			if( parentObject != null ) {
				configInterface.removeConfigurationFromCache(parentObject);
			}
		}
		
		// now grab the list to send back to the calling
		String list_configuration = request.getParameter("list_configuration");
		// The reply is a list from an owner named by list_configuration, listId and listType, so
		// the client receives the refreshed list rather than the single entries.
		String listId = request.getParameter("listId");
		ConfigurationObject object = getConfiguration(applicationName, list_configuration, listId, request, getMediator(request));
		String type = request.getParameter("listType");
		Collection collection = object.getList(type, applicationName, request);

		// all is well, set the mediator variables
		mediator.setConfigurationCollection( collection );
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}

	private void deleteConfiguration(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "deleteConfiguration";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");

		ConfigurationObject object = getConfiguration(request);
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		// The object is put on the mediator before the delete right is checked, so it is on the
		// mediator even when the check fails.
		mediator.setConfigurationObject( object );
		if (! checkDeleteRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		// A repository with sync enabled is unregistered before its configuration is deleted. Its
		// server-side entry is only marked for deletion when no other repository of the
		// application shares the sync id.
		if (object instanceof RepositoryConfig) {
			RepositoryConfig repositoryConfig = (RepositoryConfig)object;
			if (repositoryConfig.getSyncEnabled()) {
				unregisterRepositoryFromSync(repositoryConfig, request, applicationName);
			}
		}

		// all is well, delete the object and set the mediator variables
		object.delete();
		// Eviction follows the delete, so a later lookup cannot return the cached copy of the
		// removed object.
		configInterface.removeConfigurationFromCache(object);
		mediator.addMessage("deleteconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}	

	private void multipleActions(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "multipleActions";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");

		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);

		// The body is a JSON array of steps run in order, each with action and configuration, for
		// example {action: update, configuration: DesktopConfig, id: d1, data: {...}}.
		String text = readJSON(request);
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		boolean statefulModel = false;
		try {
			statefulModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e1) {
			//do nothing
		}
		JSONArray ja = JSONArray.parse(text);
		for(int i=0; i<ja.size(); i++) {
			JSONObject data = (JSONObject)ja.get(i);
			String action = (String)data.get("action");
			String configuration = (String)data.get("configuration");
			
			// Rights are checked per step, using the category of that step's configuration. A
			// refused step returns at once: the steps before it stay saved, and the later steps,
			// the reply object and the success message are skipped.
			if( action.equals("deleteList") ) {
				if (! checkDeleteRight(request, mediator, AccessRoleConfig.getCategoryByConfigName(configuration)))
					return;

				// deleteList deletes each id in the step's ids array, all of the step's
				// configuration type.
				JSONArray deleteListIdsArray = (JSONArray)data.get("ids");
				for (int j=0; j<deleteListIdsArray.size(); j++) {
					String id = (String)deleteListIdsArray.get(j);
					Logger.logDebug(this, methodName, request, "multiple - deleteList - id=" + id);
					ConfigurationObject object = getConfiguration(applicationName, configuration, id, request, getMediator(request));
					object.delete();
					configInterface.removeConfigurationFromCache(object);
				}
				
			} else if( action.equals("add") ) {
				if (! checkCreateRight(request, mediator, AccessRoleConfig.getCategoryByConfigName(configuration)))
					return;

				String id = (String)data.get("id");
				Logger.logDebug(this, methodName, request, "multiple - add - id=" + id);
				ConfigurationObject object = getConfiguration(applicationName, configuration, id, request, getMediator(request));
				object.setValues((JSONObject)data.get("data"), false, statefulModel);
				object.save();
				configInterface.removeConfigurationFromCache(object);
				
				// As in addConfiguration, the three update_list_* values append the new id to an
				// owner's list, but here they are read from the step rather than from the request.
				String updateId = (String)data.get("update_list_id");
				String updateConfigName = (String)data.get("update_list_configuration");
				String updateType = (String)data.get("update_list_type");
				
				if (updateId != null && updateConfigName != null && updateType != null) {
					Logger.logDebug(this, methodName, request, "multiple - add - updateId=" + updateId + " updateConfigName=" + updateConfigName + " updateType=" + updateType);
					
					ConfigurationObject updateObject = getConfiguration(applicationName, updateConfigName, updateId, request, getMediator(request));
					updateObject.addValueToList(updateType, id);
					updateObject.save();
					configInterface.removeConfigurationFromCache(updateObject);
				}

				
			} else if( action.equals("update") ) {
				if (! checkModifyRight(request, mediator, AccessRoleConfig.getCategoryByConfigName(configuration)))
					return;

				String id = (String)data.get("id");
				Logger.logDebug(this, methodName, request, "multiple - update - id=" + id);
				ConfigurationObject object = getConfiguration(applicationName, configuration, id, request, getMediator(request));
				object.setValues((JSONObject)data.get("data"), false, statefulModel);
				object.save();
				configInterface.removeConfigurationFromCache(object);

			} else if( action.equals("addList") ) {
				if (! checkCreateRight(request, mediator, AccessRoleConfig.getCategoryByConfigName(configuration)))
					return;

				// An entry without an id takes its array index as a string, so the third entry
				// without an id is stored as 2.
				JSONArray updateListDataArray = (JSONArray)data.get("data");
				for (int j=0; j<updateListDataArray.size(); j++) {
					JSONObject updateData = (JSONObject)updateListDataArray.get(j);
		
					String id = (String)updateData.get("id");
					if (id == null)
						id = "" + j;
					Logger.logDebug(this, methodName, request, "multiple - addList - id=" + id);
					ConfigurationObject object = getConfiguration(applicationName, configuration, id, request, getMediator(request));
					object.setValues(updateData, true);
					object.save();
					configInterface.removeConfigurationFromCache(object);
				}
			}
		}
		
		// When both list_configuration and listId are sent, the reply is the list named by them
		// and listType; otherwise it is the single object named by the configuration and id
		// parameters.
		String listConfigName = request.getParameter("list_configuration");
		String listId = request.getParameter("listId");
		Collection collection = null;
		if (listConfigName != null && listId != null) {
			ConfigurationObject object = getConfiguration(applicationName, listConfigName, listId, request, getMediator(request));
			String type = request.getParameter("listType");
			collection = object.getList(type, applicationName, request);
			mediator = (ConfigurationMediator)getMediator(request);
			// all is well, set the mediator variables
			mediator.setConfigurationCollection( collection );
		} else {
			String id = request.getParameter("id");
			String configuration = request.getParameter("configuration");
			ConfigurationObject object = getConfiguration(applicationName, configuration, id, request, getMediator(request));
			mediator = (ConfigurationMediator)getMediator(request);
			// all is well, set the mediator variables
			mediator.setConfigurationObject( object );
		}
		
		getMediator(request).addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	private void deleteConfigurationList(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "deleteConfigurationList";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		String configuration = request.getParameter("configuration");

		// we are getting this one for error checking
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkDeleteRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		// ids is a request parameter holding a JSON array of id strings, all of the configuration
		// type.
		JSONArray idsJSON = JSONArray.parse(request.getParameter("ids"));
		List listToDelete = new ArrayList();
		boolean inUse = false;
		ConfigurationObject object = null;
		for (int i=0; i<idsJSON.size(); i++) {
			String id = (String)idsJSON.get(i);
			object = getConfiguration(applicationName, configuration, id, request, getMediator(request));
			
			// Only repository, plug-in, theme, viewer and menu configurations are checked for use;
			// other types are deleted without looking at desktops. The list of desktop names
			// starts empty for each id.
			if( object instanceof RepositoryConfig || object instanceof PluginConfig || object instanceof ThemeConfig || object instanceof ViewerConfig || object instanceof MenuConfig ) {
				
				//get all desktop configurations
				ArrayList<String> desktopNamesUsingTheConfig = new ArrayList<String>();
				// Every desktop of the application is loaded again for each checked id.
				ApplicationConfig appConfig = configInterface.getApplicationConfig(applicationName);
				Collection<DesktopConfig> desktopCollection = appConfig.getDesktopList(request);
				//check if this configuration is used by desktops
				if( desktopCollection != null ) {
					Iterator<DesktopConfig> it = desktopCollection.iterator();
					
					while( it.hasNext() ) {
						DesktopConfig desktopConfig = it.next();
						
						// A repository is in use when its id is among the desktop's repository
						// ids; the break stops at the first hit, so each desktop is named once.
						if( object instanceof RepositoryConfig ) {
							String[] reposIds = desktopConfig.getRepositoriesId();
							if( reposIds != null ) {
								for( int j = 0; j < reposIds.length; j++ ) {
									if( reposIds[j].equals(id) ) {
										desktopNamesUsingTheConfig.add(desktopConfig.getName());
										break;
									}
								}
							}
							
						} else if( object instanceof PluginConfig ) {
							//check layout
							PluginConfig pluginconfigToDelete = (PluginConfig)object;
							// A plug-in is in use when one of its layouts has the class the
							// desktop uses as its layout, or one of its features is among the
							// desktop's features; contains keeps each desktop name once. A plug-in
							// that is not loaded counts as unused.
							Plugin pluginToBeDeleted = PluginUtil.getPlugin(request, pluginconfigToDelete.getObjectId());
							if( pluginToBeDeleted != null) {
								PluginLayout[] layouts = pluginToBeDeleted.getLayouts();
								if( layouts != null) {
									for( PluginLayout pluginLayout : layouts) {
										if( pluginLayout.getLayoutClass().equals(desktopConfig.getLayout()) && ! desktopNamesUsingTheConfig.contains(desktopConfig.getName()) ) {
											desktopNamesUsingTheConfig.add(desktopConfig.getName());
										}
									}
								}
								
								//check features
								PluginFeature[] features = pluginToBeDeleted.getFeatures();
								if(features != null) {
									for(PluginFeature pluginFeature : features) {
										for (String feature : desktopConfig.getFeatures()){
											if(feature.equals(pluginFeature.getId()) && !desktopNamesUsingTheConfig.contains(desktopConfig.getName())){
											    desktopNamesUsingTheConfig.add(desktopConfig.getName());
											}
										}
									}
								}
								
							}
							
						} else if( object instanceof ViewerConfig ) {
							// A viewer is in use when its id is the desktop's viewer.
							String viewerUsed = desktopConfig.getViewer();
							if( viewerUsed.equals(id) ) { 
								desktopNamesUsingTheConfig.add(desktopConfig.getName());
							}
							
						} else if( object instanceof MenuConfig ) {
							// A menu is in use when the desktop property named by the menu's type
							// holds this menu's id.
							String type = ((MenuConfig)object).getType();
							String desktopsMenuIdForType = desktopConfig.getProperty(type);
							if (desktopsMenuIdForType != null && desktopsMenuIdForType.equals(((MenuConfig)object).getId()))
								desktopNamesUsingTheConfig.add(desktopConfig.getName());
						
						} else if ( object instanceof ThemeConfig ) {
							// A theme is in use when its id is the desktop's theme; a desktop
							// without a theme does not count.
							String themeUsed = desktopConfig.getTheme();
							if(themeUsed != null && themeUsed.equals(id))
								desktopNamesUsingTheConfig.add(desktopConfig.getName());
						}
					}
				}
				
				// A configuration in use stops the whole run. error.cannot.delete names the object
				// and the desktops (desktops Sales and HR give the text Sales, HR), and the loop
				// breaks. Ids earlier in the array are already deleted; this one and the later
				// ones are kept.
				if( desktopNamesUsingTheConfig.size() > 0 ) {
					//not okay to delete this configuration because it is used by some desktops
					
					String desktopNames = desktopNamesUsingTheConfig.get(0);
					for( int desktopNamesIndex = 1; desktopNamesIndex < desktopNamesUsingTheConfig.size(); desktopNamesIndex++  ) {
						desktopNames = desktopNames + ", " + desktopNamesUsingTheConfig.get(desktopNamesIndex);
					}
					//add the error listing the desktops that use the configuration
					getMediator(request).addError("error.cannot.delete", object.getName(), desktopNames);
					
					//stop without deleting the current configuration 
					inUse = true;
					break;
				}
			}
			
			// The id is recorded before the delete, so the owner lists below drop exactly the ids
			// that were removed.
			listToDelete.add(id);
			
			// all is well, delete the object and set the mediator variables
			object.delete();
			configInterface.removeConfigurationFromCache(object);
			// A deleted plug-in is also unloaded, after its configuration is gone.
			if( object instanceof PluginConfig ) {
				PluginUtil.unloadPlugin(request, ((PluginConfig)object).getObjectId());
			}
		}
		
		// delete all numbered entries for each given id prefix
		String deleteListPrefixId = request.getParameter("delete_list_prefix_id");
		// Numbered entries are removed only when nothing was in use. For each prefix in the array,
		// prefix0, prefix1 and so on are deleted while the key delete_list_type.<application
		// id>.prefixN exists. With keys for col0 and col1 but not col2, two entries go, and the
		// scan stops at col2 even if col3 exists.
		if (deleteListPrefixId != null && !inUse) {
			JSONArray deleteListPrefixIdJSON = JSONArray.parse(deleteListPrefixId);
			String deleteListConfigName = request.getParameter("delete_list_configuration");
			String deleteListType = request.getParameter("delete_list_type");
			Logger.logDebug(this, methodName, request, "delete list prefix - deleteListPrefixId=" + deleteListPrefixIdJSON + " deleteConfigName=" + deleteListConfigName + " deleteType=" + deleteListType);
			
			if (deleteListPrefixIdJSON != null && deleteListConfigName != null && deleteListType != null) {
				ApplicationConfig appConfig = configInterface.getApplicationConfig(applicationName);
				Configuration properties = appConfig.getConfigurationObject();
				
				for( int i = 0; i < deleteListPrefixIdJSON.size(); i++ ) {
					String deleteListPrefix = (String)deleteListPrefixIdJSON.get(i);
					int counter = 0;
					do {
						String listPrefixId = deleteListPrefix + counter;
						String key = deleteListType + "." + appConfig.getObjectId() + "." + listPrefixId;
						if( properties.containsKey(key) ) {
							ConfigurationObject listPrefixObject = getConfiguration(applicationName, deleteListConfigName, listPrefixId, request, getMediator(request));
							listPrefixObject.delete();
							configInterface.removeConfigurationFromCache(listPrefixObject);
						} else {
							break;
						}
						counter++;
					} while( true );
				}
				
			}
		}
		
		// remove the deleted ids from the application config or from the given list configuration
		String updateId = request.getParameter("update_list_id");
		String updateConfigName = request.getParameter("update_list_configuration");
		String updateType = request.getParameter("update_list_type");
		String type = request.getParameter("update_app_configuration_type");
		
		// update_app_configuration_type takes precedence: it removes the deleted ids from that
		// list of the application config. Otherwise, the three update_list_* parameters name the
		// owner to clean. This runs even after an in-use stop, using the ids deleted before it.
		if (type != null) {
			ApplicationConfig appConfig = configInterface.getApplicationConfig(applicationName);
			appConfig.removeValuesFromList(type, listToDelete);
			appConfig.save();
			configInterface.removeConfigurationFromCache(appConfig);
		} else if (updateId != null && updateConfigName != null && updateType != null) {
			Logger.logDebug(this, methodName, request, "add - updateId=" + updateId + " updateConfigName=" + updateConfigName + " updateType=" + updateType);
			
			ConfigurationObject updateObject = getConfiguration(applicationName, updateConfigName, updateId, request, getMediator(request));
			updateObject.removeValuesFromList(updateType, listToDelete);
			updateObject.save();
			configInterface.removeConfigurationFromCache(updateObject);
		}
		
		// After an in-use stop, no object or success message is set; the error added above is what
		// the client sees.
		if (inUse)
			return;
		// all is well, set the mediator variables
		mediator = (ConfigurationMediator)getMediator(request);
		// On success the mediator holds the last deleted object, or null when ids was empty.
		mediator.setConfigurationObject( object );
		mediator.addMessage("deleteconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	private void updateFileTypesMapping(HttpServletRequest request, HttpServletResponse response)
		throws Exception
		
	{
		final String	methodName = "updateFileTypesMapping";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		// we are getting this one for error checking
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		boolean statefulModel = false;
		try {
			statefulModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e1) {
			//do nothing
		}
		
		String text = readJSON(request);
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		// The body has a fileTypesMappingData array of objects with id and _attributes. Each entry
		// is saved as a FileTypeConfig and, unless it is an MS file type, also as an
		// InterfaceTextConfig with the same id and attributes.
		JSONObject fileTypesJson  = JSONObject.parse(text);
		JSONArray fileTypesMappingData = (JSONArray)fileTypesJson.get("fileTypesMappingData");
		String []ids = new String[fileTypesMappingData.size()];
		ConfigurationObject object = null;
		// filter all and ms file type out
		String []allMSFileTypes = FileTypeConfig.getMSFileTypes();
		for (int i=0; i<fileTypesMappingData.size(); i++) {
			JSONObject oneMapping = (JSONObject)fileTypesMappingData.get(i);
			String id = (String)oneMapping.get("id");
			object = getConfiguration(applicationName, "FileTypeConfig", id, request, getMediator(request));
			ids[i] = id;
			object.setValues((JSONObject)oneMapping.get("_attributes"), false, statefulModel);
			object.save();
			configInterface.removeConfigurationFromCache(object);
			
			// search if this file type is ms file
			int index = Arrays.binarySearch(allMSFileTypes, 0, allMSFileTypes.length, id);
			// MS file types keep the FileTypeConfig written above but get no interface text; the
			// binary search needs allMSFileTypes in sorted order.
			if (index >= 0)  {
				// do not update ie text for default ones
				// they are not editable on the file type page
				continue;
			}
			object = getConfiguration(applicationName, "InterfaceTextConfig", id, request, getMediator(request));
			object.setValues((JSONObject)oneMapping.get("_attributes"), false, statefulModel);
			object.save();
			configInterface.removeConfigurationFromCache(object);
		}
		// The file type list lives on the SettingsConfig with id default. It is replaced by the
		// posted ids in posted order and saved before any old entry is deleted.
		SettingsConfig settingsConfig = (SettingsConfig)getConfiguration(applicationName, "SettingsConfig", "default", request, getMediator(request));
		String[] oldIds = settingsConfig.getFileTypes();

		settingsConfig.setFileTypes(ids);
		settingsConfig.save();
		configInterface.removeConfigurationFromCache(settingsConfig);
		
		// Ids that dropped out of the list are deleted both as file types and as interface texts;
		// old [a, b] and new [b] delete FileTypeConfig a and InterfaceTextConfig a.
		deleteUnselectedObjects(request, applicationName, "FileTypeConfig", oldIds, ids, getMediator(request));
		deleteUnselectedObjects(request, applicationName, "InterfaceTextConfig", oldIds, ids, getMediator(request));
		
		mediator = (ConfigurationMediator)getMediator(request);
		mediator.setConfigurationObject( settingsConfig );
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	private void updatePropertiesMapping(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "updatePropertiesMapping";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		// The id parameter names the repository whose properties mapping is rewritten.
		String repositoryName = request.getParameter("id");
		// we are getting this one for error checking
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;
	
		boolean statefulModel = false;
		try {
			statefulModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e1) {
			//do nothing
		}
		
		String text = readJSON(request);
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
		// The body has a propertiesMappingData array of objects with id and _attributes; each
		// entry is saved as a PropertyMappingConfig before the repository's list changes.
		JSONObject propertiesJson  = JSONObject.parse(text);
		JSONArray propertiesMappingData = (JSONArray)propertiesJson.get("propertiesMappingData");
		String []ids = new String[propertiesMappingData.size()];
		ConfigurationObject object = null;
		for (int i=0; i<propertiesMappingData.size(); i++) {
			JSONObject oneMapping = (JSONObject)propertiesMappingData.get(i);
			String id = (String)oneMapping.get("id");
			object = getConfiguration(applicationName, "PropertyMappingConfig", id, request, getMediator(request));
			ids[i] = id;
			object.setValues((JSONObject)oneMapping.get("_attributes"), false, statefulModel);
			object.save();
			configInterface.removeConfigurationFromCache(object);
		}
				
		RepositoryConfig repositoryConfig = (RepositoryConfig)getConfiguration(applicationName, "RepositoryConfig", repositoryName, request, getMediator(request));
		String[] oldIds = repositoryConfig.getPropertiesMapping();
		// The mapping list is replaced and the sync registration refreshed before the save, so a
		// sync id set or cleared there is saved along with the list.
		repositoryConfig.setPropertiesMapping(ids);
		if (repositoryConfig.getSyncEnabled()) {
			registerRepositoryForSync(repositoryConfig, request);
		} else {
			unregisterRepositoryFromSync(repositoryConfig, request, applicationName);
		}
		repositoryConfig.save();
		configInterface.removeConfigurationFromCache(repositoryConfig);
		
		// Mappings no longer listed are deleted last, after the saved repository no longer refers
		// to them.
		deleteUnselectedObjects(request, applicationName, "PropertyMappingConfig", oldIds, ids, getMediator(request));
		
		mediator = (ConfigurationMediator)getMediator(request);
		mediator.setConfigurationObject( repositoryConfig);
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	private void updateMobileFeatures(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "updateMobileFeature";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		// The id parameter names the desktop whose mobile feature list is replaced.
		String desktopId = request.getParameter("id");
		
		// we are getting this one for error checking
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		boolean statefulModel = false;
		try {
			statefulModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
		} catch (Exception e1) {
			//do nothing
		}
		
		String text = readJSON(request);
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
	
		// The body holds two arrays of objects with id and _attributes: mobileFeaturesData with
		// MobileFeatureConfig values and mobileFeaturesInterfaceTextData with InterfaceTextConfig
		// values.
		JSONObject mobileFeatureTexts = JSONObject.parse(text);
		JSONArray mobileFeatureData = (JSONArray)mobileFeatureTexts.get("mobileFeaturesData");
		JSONArray mobileFeatureInterfaceTextData = (JSONArray)mobileFeatureTexts.get("mobileFeaturesInterfaceTextData");
		String []ids = new String[mobileFeatureData.size()];
		ConfigurationObject object = null;
		for (int i=0; i<mobileFeatureData.size(); i++) {
			JSONObject oneMapping = (JSONObject)mobileFeatureData.get(i);
			String id = (String)oneMapping.get("id");
			object = getConfiguration(applicationName, "MobileFeatureConfig", id, request, getMediator(request));
			ids[i] = id;
			object.setValues((JSONObject)oneMapping.get("_attributes"), false, statefulModel);
			object.save();
			configInterface.removeConfigurationFromCache(object);
		}
		DesktopConfig desktopConfig = (DesktopConfig)getConfiguration(applicationName, "DesktopConfig", desktopId, request, getMediator(request));
		String [] oldIds = desktopConfig.getMobileFeaturesId();
		// The desktop list is set here but saved only at the end, after all writes and deletions;
		// if any of those throws, the stored desktop keeps its old list.
		desktopConfig.setMobileFeaturesId(ids);
		
		deleteUnselectedObjects(request, applicationName, "MobileFeatureConfig", oldIds, ids, getMediator(request));
		
		object = null;
		// ids is reused for the interface text ids. The deletion below compares the desktop's
		// previous mobile feature ids with them, so a removed feature also loses the interface
		// text stored under its id.
		ids = new String[mobileFeatureInterfaceTextData.size()];
		for (int i=0; i<mobileFeatureInterfaceTextData.size(); i++) {
			JSONObject data = (JSONObject)mobileFeatureInterfaceTextData.get(i);
			String id = (String)data.get("id");
			ids[i] = id;
			JSONObject json = (JSONObject)data.get("_attributes");
			object = getConfiguration(applicationName, "InterfaceTextConfig", id, request, getMediator(request));
			object.setValues(json, false, statefulModel);
			object.save();
			configInterface.removeConfigurationFromCache(object);
		}
		deleteUnselectedObjects(request, applicationName, "InterfaceTextConfig", oldIds, ids, getMediator(request));
		
		desktopConfig.save();
		configInterface.removeConfigurationFromCache(desktopConfig);
		
		
		mediator = (ConfigurationMediator)getMediator(request);
		mediator.setConfigurationObject( desktopConfig);
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	private void updateObjectExpiration(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String	methodName = "updateObjectExpiration";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		
		// we are getting this one for error checking
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;
		
		String text = readJSON(request);
		if (text == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
			return;
		}
	
		JSONObject object = JSONObject.parse(text);
		
		// The body is an object with objectExpiration, whose whole number the JSON parser returns
		// as a Long here. A missing key gives null, the intValue call then throws, and the failure
		// is reported as desktop.configError.
		Long objectExpiration = (Long)object.get("objectExpiration");
		
		// The application config is looked up with the application name serving as both
		// application and id.
		ApplicationConfig appConfig = (ApplicationConfig)getConfiguration(applicationName, "ApplicationConfig", applicationName, request, getMediator(request));
		// intValue keeps the low 32 bits, so values past the int range wrap: 3000000000 becomes
		// -1294967296.
		appConfig.setObjectExpiration(objectExpiration.intValue());
		appConfig.save();
		configInterface.removeConfigurationFromCache(appConfig);
		
		mediator = (ConfigurationMediator)getMediator(request);
		mediator.setConfigurationObject( appConfig);
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}	
	
	
	private void updateIconMapping(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ConfigurationException, MissingValueException
	{
		final String	methodName = "updateIconMapping";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		// An absent or empty application parameter falls back to navigator; the same name is used
		// in the icon keys below.
		applicationName = applicationName != null && applicationName.length() != 0 ? applicationName : "navigator";
		
		// we are getting this one for error checking
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;
		
		// The body holds iconMimeMappingData, with className, fileName and contentTypes per icon,
		// and iconStatusData, with id, className and fileName per status icon.
		String text = readJSON(request);
		JSONObject object = JSONObject.parse(text);
		JSONArray iconMappingData = (JSONArray)object.get("iconMimeMappingData");
		JSONArray iconStatusData = (JSONArray)object.get("iconStatusData");
		
		String idPrefix = "default";
		
		// remove all of the icons first
		ApplicationConfig appConfig = configInterface.getApplicationConfig(applicationName);
		Configuration properties = appConfig.getConfigurationObject();
		// All numbered icons are deleted first because the new list may be shorter: with default0
		// to default4 stored and three posted, default3 and default4 would otherwise remain. The
		// scan stops at the first missing key icon.<application>.defaultN.
		int counter = 0;
		do {
			String id = idPrefix + counter;
			String key = "icon." + applicationName + "." + id;
			if( properties.containsKey(key) ) {
				IconConfig iconConfig = configInterface.getIconConfig(applicationName, id);
				iconConfig.delete();
				configInterface.removeConfigurationFromCache(iconConfig);
			} else {
				break;
			}
			counter++;
		} while( true );

		// add all of the defined icons
		for (int i=0; i<iconMappingData.size(); i++) {
			JSONObject oneMapping = (JSONObject)iconMappingData.get(i);
			String className = (String)oneMapping.get("className");
			String fileName = (String)oneMapping.get("fileName");
			String contentTypes = (String)oneMapping.get("contentTypes");
			
			// Icons are written as default0, default1 and so on in array order, so the posted
			// order becomes the id order.
			IconConfig config = configInterface.getIconConfig(applicationName, idPrefix + i);
			config.setClassName(className);
			config.setFileName(fileName);
			config.setContentTypes(contentTypes);
			
			config.save();
			configInterface.removeConfigurationFromCache(config);
		}
		
		// get the default configuration for icon status defaults
		Configuration defaultConfiguration = configInterface.getDefaultConfiguration();
		
		// update all of the icon status
		for( int i = 0; i < iconStatusData.size(); i++ ) {
			JSONObject oneStatus = (JSONObject)iconStatusData.get(i);
			String className = (String)oneStatus.get("className");
			String fileName = (String)oneStatus.get("fileName");
			String id = (String)oneStatus.get("id");
			
			// Status icons are updated in place under their own ids, rather than deleted and
			// renumbered like the mime icons.
			IconStatusConfig config = configInterface.getIconStatusConfig(applicationName, id);
			config.setClassName(className);
			config.setFileName(fileName);
			// always copy default servers from default configuration
			if (defaultConfiguration.containsKey(config.getKey())) {
				// servers is copied only when the default configuration has the config's key with
				// a servers property under it; otherwise the stored value is left alone. The
				// posted data carries no servers value.
				Properties iconProperties = defaultConfiguration.getProperties(config.getKey());
				String servers = iconProperties.getProperty("servers");
				if (servers != null) {
					config.setServers(servers);
				}
			}
			config.save();
			configInterface.removeConfigurationFromCache(config);			
		}
			
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	private void updateUILabels(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ConfigurationException, MissingValueException
	{
		final String	methodName = "updateUILabels";
		Logger.logEntry(this, methodName, request);
		
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String applicationName = request.getParameter("application");
		// The same navigator fallback as for icons applies; the name builds the locale key prefix
		// below.
		applicationName = applicationName != null && applicationName.length() != 0 ? applicationName : "navigator";
		
		// we are getting this one for error checking
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		if (! checkModifyRight(request, mediator, getCategoryNameFromConfigName(request)))
			return;

		String text = readJSON(request);
		JSONArray ja = JSONArray.parse(text);
		
		// get all of the existing interface text locales
		ApplicationConfig appConfig = configInterface.getApplicationConfig(applicationName);
		Configuration properties = appConfig.getConfigurationObject();
		// Every key starting with interfaceTextLocale.<application>. names a locale config, and
		// the rest of the key is its id, so interfaceTextLocale.navigator.fr gives id fr. All of
		// them are deleted before the posted ones are written, so locales left out of the body
		// disappear.
		String match = "interfaceTextLocale." + applicationName + ".";
		for( Iterator i = properties.getKeys(); i.hasNext(); ) {
			String key = (String)i.next();
			if( key.startsWith(match) ) {
				String id = key.substring(match.length());
				
				InterfaceTextLocaleConfig config = configInterface.getInterfaceTextLocaleConfig(applicationName, id);
				config.delete();
				configInterface.removeConfigurationFromCache(config);
				
				// also update the interface text as we are changing the locales
				InterfaceTextConfig itConfig = configInterface.getInterfaceTextConfig(applicationName, id);
				// The matching InterfaceTextConfig is only evicted, not deleted, so it is reloaded
				// on its next use with the changed locale set.
				configInterface.removeConfigurationFromCache(itConfig);
			}
		}
		
		for (int i=0; i<ja.size(); i++) {
			JSONObject data = (JSONObject)ja.get(i);
			String id = (String)data.get("id");
			
			// Each posted object becomes a new InterfaceTextLocaleConfig over the application
			// properties, and every key except id is set as a property, so an object with id fr
			// and k set to v sets k to v on locale fr. Values are cast to String, so a non-string
			// value throws ClassCastException.
			InterfaceTextLocaleConfig config = new InterfaceTextLocaleConfig(properties, applicationName, id);
			
			for( Iterator j = data.keySet().iterator(); j.hasNext(); ) {
				String key = (String)j.next();
				if( ! key.equals("id") ) {
					String value = (String)data.get(key);
					config.setProperty(key, value);
				}
			}
			
			config.save();
			configInterface.removeConfigurationFromCache(config);
			
			// also update the interface text as we are changing the locales
			InterfaceTextConfig itConfig = configInterface.getInterfaceTextConfig(applicationName, id);
			configInterface.removeConfigurationFromCache(itConfig);
		}
		
		mediator.addMessage("changeconfiguration.successful");
		Logger.logExit(this, methodName, request);
	}
	
	private void registerRepositoryForSync(RepositoryConfig repositoryConfig, HttpServletRequest request) {
		// Registration needs an available sync server, a P8 repository with sync enabled, and an
		// admin connection that reports both a domain id and an object store id; if any of these
		// is missing, the method returns and the sync id stays as it was.
		if (!SyncServerUtil.isSyncServerAvailable())
			return;
		if ((repositoryConfig == null) || !"p8".equals(repositoryConfig.getType()) || !repositoryConfig.getSyncEnabled())
			return;
		P8Connection con = P8Util.getAdminConnection(request, repositoryConfig.getObjectId());
		if (con != null && (con.getDomainId(false) != null) && (con.getObjectStoreId(false) != null)) {
			ServiceManager manager = SyncServerUtil.login(request);
			// The sync repository is described by the server name, the domain id and the object
			// store id, with type P8.
			Repository repos = new Repository();
			repos.setConnectionInfo(repositoryConfig.getServerName());
			repos.setReposId1(con.getDomainId(true));
			repos.setReposId2(con.getObjectStoreId(true));
			repos.setType(RepositoryType.P8);
			JSONObject response = manager.getRepositoryService().createNewRepository(repos, false, SyncServerUtil.getRequestHeaders(request));

			// The service reply carries the new sync repository under content.repository; its id
			// is stored on the config, which the caller then saves.
			JSONObject content = (JSONObject)response.get("content");
			JSONObject reposResponse = (JSONObject)content.get("repository");
			repositoryConfig.setSyncRepositoryId((Long) reposResponse.get("id"));

		}
	}
	
	private void unregisterRepositoryFromSync(RepositoryConfig repositoryConfig, HttpServletRequest request, String applicationName) throws Exception {
		if (!SyncServerUtil.isSyncServerAvailable())
			return;
		// Only P8 repositories with a positive sync id are unregistered; 0 or less means no sync
		// id is recorded.
		if ((repositoryConfig == null) || !"p8".equals(repositoryConfig.getType()) || (repositoryConfig.getSyncRepositoryId() <= 0))
			return;
		// The server-side entry is marked for deletion only when no other repository shares the
		// id, but the local id is reset to 0 in both cases.
		if (isOkToUnregisterSync (repositoryConfig.getSyncRepositoryId(), applicationName, request)) {
			ServiceManager manager = SyncServerUtil.login(request);
			manager.getRepositoryService().markForDeletion(repositoryConfig.getSyncRepositoryId(), SyncServerUtil.getRequestHeaders(request));
		}
		repositoryConfig.setSyncRepositoryId(0L);
	}
	
	private boolean isOkToUnregisterSync (long syncReposId, String applicationName, HttpServletRequest request) throws Exception {
		ConfigurationMediator mediator = (ConfigurationMediator)getMediator(request);
		ConfigurationObject object = getConfiguration(applicationName, "ApplicationConfig", applicationName, request, mediator);
		Collection collection = object.getList("repositories", applicationName, request);
		Iterator iterator = collection.iterator();
		// Counts the application's stored repositories whose sync id equals syncReposId; a count
		// of 0 or 1 allows unregistering, while two repositories on sync id 42 give 2 and block
		// it.
		int nrefs = 0;
		while (iterator.hasNext()) {
			RepositoryConfig config =(RepositoryConfig)iterator.next(); 
			if (config.getSyncRepositoryId() == syncReposId) {
				nrefs++;
			}
		}
		if (nrefs > 1) { 
			// syncReposId is not available for deregistration as it is referenced by other repositories 
			return false;
		}
		return true;
	}
	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		// Don't log FDC for Admin
	}
	
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Base validation runs first, and a failure there returns at once, before this method's
		// own checks.
		boolean valid = super.validateRequest(request, response);
		if (!valid) {
			return false;
		}
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		BaseMediator mediator = getMediator(request);
		String action = request.getParameter("action");
		String configuration = request.getParameter("configuration");

		// Both action and configuration pass through Util.charactersOnly with the mediator, and a
		// failure on either flags the request.
		if(!Util.charactersOnly(action, mediator) || !Util.charactersOnly(configuration, mediator)) {
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		// The result reads the request's error flag, so an error flagged earlier in this request
		// also makes it invalid.
		return !getRequestHasErrors(request);
	}

	
}
