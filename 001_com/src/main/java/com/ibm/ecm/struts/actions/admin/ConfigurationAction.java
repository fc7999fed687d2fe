/*
 * Serves configuration administration requests as a single Struts action. The request's action
 * parameter picks a handler; each handler reads request parameters and usually a JSON body, loads
 * configuration objects, then changes, saves or deletes them and puts the result or messages on a
 * per-request ConfigurationMediator. Handlers reach an object by type name through
 * configMethodMap, whose ConfigMethod entries call the matching static Config getter by
 * reflection. validateRequest requires the action, configuration and id parameters, and an admin
 * user for every action that writes. executeBaseAction turns any handler exception into a generic
 * error and always writes the mediator out as JSON. Each object is saved as soon as it is changed
 * and then removed from the Config cache, so a failure partway through keeps the earlier changes
 * stored.
 */
package com.ibm.ecm.struts.actions.admin;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.IconConfig;
import com.ibm.ecm.configuration.IconStatusConfig;
import com.ibm.ecm.configuration.InterfaceTextLocaleConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.struts.actions.container.ContainerLogonAction;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The action servlet is used through Ajax calls to return JSON objects that
 * represent configuration objects.
 * 
 */
public class ConfigurationAction extends BaseAction {

	/**
	 * Maps the configuration request parameter to a ConfigMethod; each key is also the suffix of
	 * the Config getter that the entry resolves ("get" + key), so a new type needs a key that
	 * matches an existing getter name. It is shared by all requests and filled once in the static
	 * block. Insertion order is kept but nothing here depends on it.
	 */
	private static Map<String, ConfigMethod> configMethodMap = new LinkedHashMap<String, ConfigMethod>();
	static {
		// ApplicationConfig is special-cased in ConfigMethod: its getter takes only the id, and
		// the application name is ignored.
		configMethodMap.put("ApplicationConfig", new ConfigMethod("ApplicationConfig"));
		configMethodMap.put("SettingsConfig", new ConfigMethod("SettingsConfig"));
		configMethodMap.put("PluginConfig", new ConfigMethod("PluginConfig"));
		configMethodMap.put("DesktopConfig", new ConfigMethod("DesktopConfig"));
		configMethodMap.put("ServerConfig", new ConfigMethod("ServerConfig"));
		configMethodMap.put("RepositoryConfig", new ConfigMethod("RepositoryConfig"));
		configMethodMap.put("ViewerConfig", new ConfigMethod("ViewerConfig"));
		configMethodMap.put("ViewerDefConfig", new ConfigMethod("ViewerDefConfig"));
		configMethodMap.put("ViewerMappingConfig", new ConfigMethod("ViewerMappingConfig"));
		configMethodMap.put("IconConfig", new ConfigMethod("IconConfig"));
		configMethodMap.put("IconStatusConfig", new ConfigMethod("IconStatusConfig"));
		// MenuConfig is the other special case; its getter takes an extra third argument, which
		// ConfigMethod passes as null.
		configMethodMap.put("MenuConfig", new ConfigMethod("MenuConfig"));
		configMethodMap.put("MenuTypeConfig", new ConfigMethod("MenuTypeConfig"));
		configMethodMap.put("AdminConfig", new ConfigMethod("AdminConfig"));
		configMethodMap.put("InterfaceTextConfig", new ConfigMethod("InterfaceTextConfig"));
		configMethodMap.put("InterfaceTextLocaleConfig", new ConfigMethod("InterfaceTextLocaleConfig"));
		configMethodMap.put("FileTypeConfig", new ConfigMethod("FileTypeConfig"));
		configMethodMap.put("PropertyMappingConfig", new ConfigMethod("PropertyMappingConfig"));
		configMethodMap.put("MobileFeatureConfig", new ConfigMethod("MobileFeatureConfig"));
	}

    /**
     * Instantiates the mediator object
     * 
     * @param request the servlet request
     * @return the mediator object
     */
	@Override
    protected BaseMediator createMediator(HttpServletRequest request) {
		String methodName = "createMediator";
		Logger.logEntry(this, methodName, request);

		// The mediator is built from the request, the action's message resources and the request
		// locale, so messages added later resolve against that locale.
		ConfigurationMediator configurationMediator = new ConfigurationMediator(request, getResources(request), request
						.getLocale());
		// The same mediator is also published under the request attribute "mediator", in addition
		// to being returned.
		request.setAttribute("mediator", configurationMediator);

		Logger.logExit(this, methodName, request);

		return configurationMediator;
	}

    /**
     * Executes the action
     * 
     * @param mapping the action mapping object
     * @param form the action form object
     * @param request the servlet request
     * @param response the servlet response
     * @return an ActionForward
     */
	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both paths share one implementation; the four-argument overload never reads mapping or
		// form, so passing null is harmless.
		executeBaseAction(null, null, request, response);
	}

	public ActionForward executeBaseAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception {

		String methodName = "executeBaseAction";
        
        // Set request encoding to UTF-8 since don't want ISO-8859-1 as default encoding.
		request.setCharacterEncoding("UTF-8");
        // getSession(false) does not create a session, so the timestamp flag below changes only
        // for requests that already have one.
        HttpSession session = request.getSession(false);
        if (session != null) {
            // enableTimestamps is a static field shared across all requests; it is set to true
            // unless the container's server info, upper-cased, contains the checked marker, and it
            // is rewritten on every request that has a session.
            AdminLogger.enableTimestamps = session.getServletContext().getServerInfo().toUpperCase().indexOf("WEBSPHERE") == -1;
        }

		Logger.logEntry(this, methodName, request);

		// A single mediator instance is taken per request; handlers fetch it again through
		// getMediator, and the success and error messages added here land on the same object that
		// is written out at the end.
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

		// Action names are matched exactly and case-sensitively below, while validateRequest
		// compares the read-only names case-insensitively, so a request such as "GET" passes that
		// check yet reaches the invalid-action branch here.
		String action = request.getParameter("action");

		try {
			// add, update and delete put their own success messages on the mediator; for the other
			// actions the message is added here after the handler returns normally.
			if (action.equals("add")) {
				addConfiguration(request, response);
			} else if (action.equals("get")) {
				getConfiguration(request, response);
			} else if (action.equals("list")) {
				getConfigurationList(request, response);
            } else if (action.equals("connectionDesktop")) {
                getConfigurationConnectionDesktop(request, response);
			} else if (action.equals("update")) {
				updateConfiguration(request, response);
            } else if (action.equals("updateList")) {
				updateListConfiguration(request, response);
                configMediator.addMessage("changeconfiguration.successful");
            } else if (action.equals("updateInterfaceText")) {
				updateInterfaceTextConfiguration(request, response);
                configMediator.addMessage("changeconfiguration.successful");
			} else if (action.equals("updateInterfaceTextOnly")) {
				updateInterfaceTextConfigurationOnly(request, response);
                configMediator.addMessage("changeconfiguration.successful");
			} else if (action.equals("delete")) {
                deleteConfiguration(request, response);
            } else if (action.equals("deleteList")) {
                deleteConfigurationList(request, response);
                // deleteConfigurationList returns early with an error and the error flag set when
                // a resource is still used by a desktop, so the success message is added only when
                // no error was flagged.
                if (!getRequestHasErrors(request)) {
                    configMediator.addMessage("deleteconfiguration.successful");
                }
            } else if (action.equals("multiple")) {
                multipleActions(request, response);
                configMediator.addMessage("changeconfiguration.successful");
            } else if (action.equals("export")) {
				String path = exportConfigurations(request, response);
                // The export path returned by the handler becomes the message argument, so the
                // client is shown where the file was written.
                configMediator.addMessage("configuration.export.success", path);
            } else if (action.equals("updateUILabels")) {
                updateUILabels(request, response);
                configMediator.addMessage("changeconfiguration.successful");
            } else if (action.equals("updateIconMapping")) {
                updateIconMapping(request, response);
                configMediator.addMessage("changeconfiguration.successful");
            } else if (action.equals("updateFileTypesMapping")) {
                updateFileTypesMapping(request, response);
                configMediator.addMessage("changeconfiguration.successful");
            } else if (action.equals("updatePropertiesMapping")) {
                updatePropertiesMapping(request, response);
                configMediator.addMessage("changeconfiguration.successful");
            } else if (action.equals("updateMobileFeatures")) {
                updateMobileFeatures(request, response);
                configMediator.addMessage("changeconfiguration.successful");
			} else {
				// An unknown action is only logged; no error is added and the error flag is not
				// set, so the mediator is written back without a result.
				Logger.logError(this, "executeBaseAction", request, "Invalid action type: " + action);
			}
		} catch (Exception e) {
			// Any handler failure becomes one generic desktop.configError plus the error flag;
			// objects that the handler already saved or deleted before the exception stay changed.
			Logger.logError(this, methodName, request, e);
			request.getParameter("operator");
            configMediator.addError("desktop.configError");
			setRequestHasErrors(request, true);
		}

		// Runs on every path, including errors and unknown actions, so the client always gets a
		// JSON body.
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);

		// Returning null tells Struts not to forward, since the response has already been written
		// as JSON.
		return null;
	}

	/**
	 * Return a Configuration object for a given ID
	 * 
	 * @param request HttpServletRequest object
	 * @return ConfigurationObject object
	 * @throws Exception
	 */
	private ConfigurationObject getConfiguration(HttpServletRequest request) throws Exception {
		// The distinct method names only tell the getConfiguration overloads apart in the log.
		String methodName = "getConfiguration2";
		Logger.logEntry(this, methodName, request);

		String appName = request.getParameter("application");
		String configName = request.getParameter("configuration"); 
		String id = request.getParameter("id");
		ConfigurationMediator mediator = (ConfigurationMediator) getMediator(request);

		// The type, application and id all come from request parameters; a missing or unknown
		// configuration name ends in an exception from the static overload.
		return getConfiguration(appName, configName, id, request, mediator);
	}

    /**
     * Returns a single configuration object
     * 
     * @param appName the application name
     * @param configName the configuration name
     * @param id the configuration id
     * @param request the servlet request
     * @param mediator the mediator object
     * @return the configuration object
     */
	private static ConfigurationObject getConfiguration(String appName, String configName, String id, HttpServletRequest request,
					BaseMediator mediator) throws Exception {
		String methodName = "getConfiguration3"; // used only for logging
		Logger.logEntry(ConfigurationObject.class, methodName, request);

		ConfigurationObject config = null;
		try {
			// A lookup miss, for example configuration=FooConfig, throws inside the try, so the
			// failure is logged twice (here and in the catch) before it propagates to the caller.
			ConfigMethod configMethod = configMethodMap.get(configName);
			if (configMethod != null) {
				// The application name travels as ConfigMethod's idPrefix argument; for
				// ApplicationConfig it is dropped and the id alone selects the object.
				config = configMethod.getConfig(request, appName, id);
			} else {
                Logger.logError(ConfigurationObject.class, methodName, request, "Invalid configuration type: " + configName); 
				throw new Exception("Invalid configuration type: " + configName);
			}
		} catch (Exception e) {
			Logger.logError(ConfigurationObject.class, methodName, request, e);
			throw e;
		}

		Logger.logExit(ConfigurationObject.class, methodName, request);

		return config;
	}

	/**
	 * Return a Parent Configuration object for a given ID
	 * 
	 * @param appName String object
	 * @param configName String object
	 * @param id String object
	 * @param request HttpServletRequest object
	 * @return ConfigurationObject object
	 * @throws Exception
	 */
	private ConfigurationObject getParentConfiguration(String appName, String configName, String id, HttpServletRequest request) throws Exception {
		String methodName = "getParentConfiguration";
		Logger.logEntry(this, methodName, request);

		ConfigurationObject config = null;
		try {
			// Only InterfaceTextLocaleConfig has a parent here: the InterfaceTextConfig with the
			// same application and id. Every other type yields null.
			if (configName.equals("InterfaceTextLocaleConfig")) {
				config = Config.getInterfaceTextConfig(appName, id);
			}
		} catch (Exception e) {
			// Failures do not propagate: an error is added to the mediator and null is returned,
			// so the caller carries on without a parent to evict from the cache.
			ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
			configMediator.addError("desktop.configError");
			Logger.logError(this, "getConfiguration", request, e);
		}
        
		Logger.logExit(this, methodName, request);

		return config;
	}

	/**
	 * Return a Configuration object for a given ID
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	private void getConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "getConfiguration";
		Logger.logEntry(this, methodName, request);

		// Exceptions from the lookup propagate to executeBaseAction, which reports them as the
		// generic configuration error.
		ConfigurationObject config = getConfiguration(request);
        
        request.getParameter("operator");

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		// The object is only placed on the mediator; nothing is changed or saved.
		configMediator.setConfigurationObject(config);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Return a Collection object for a given ID
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	private void getConfigurationList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "getConfigurationList";
		Logger.logEntry(this, methodName, request);

		// The configuration named by the request is the owner of the list; its getList picks the
		// members by the type parameter.
		ConfigurationObject config = getConfiguration(request);
		String listType = request.getParameter("type");
		String sorted = request.getParameter("sorted");
		String appName = request.getParameter("application");
	    		    
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

        // The raw Collection may be null; the null check below skips sorting and the null is
        // handed to the mediator unchanged.
        Collection configCollection = config.getList(listType, appName, request);
		// Sorting is opt-in through sorted=true, compared case-insensitively, and happens on a
		// copy so the collection returned by getList is left untouched.
		if (sorted != null && sorted.equalsIgnoreCase("true") && configCollection != null) {
			ArrayList<ConfigurationObject> list = new ArrayList<ConfigurationObject>();
			list.addAll(configCollection);
			Collections.sort(list, new Comparator<ConfigurationObject>() {
				public int compare(ConfigurationObject item1, ConfigurationObject item2) {
					// Null items and items without a name compare as 0 against each other and sort
					// before named items: for item1 null and item2 named the result is 0 - 1 = -1,
					// so item1 comes first.
					if (item1 == null || item2 == null || item1.getName() == null || item2.getName() == null) {
						return ((item1 == null || item1.getName() == null) ? 0 : 1)
								- ((item2 == null || item2.getName() == null) ? 0 : 1);
					}
					return item1.getName().compareTo(item2.getName());
				}
			});

            // Sorted results go through setConfigurationList, unsorted ones through
            // setConfigurationCollection.
            configMediator.setConfigurationList(list);
        } else {            
            configMediator.setConfigurationCollection(configCollection);
        }

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Return a Collection object for a given ID
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
    private void getConfigurationConnectionDesktop(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "getConfigurationConnectionDesktop";
		Logger.logEntry(this, methodName, request);

		// isoRegion is compared with the text after the last colon of a repository's connection
		// point.
		String isoRegion = request.getParameter("isoRegion");
        String listType = request.getParameter("type");
        String sorted = request.getParameter("sorted");
        String appName = request.getParameter("application");

        ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
        ConfigurationObject config = getConfiguration(request);

        DesktopConfig desktopConfig = null;
        DesktopConfig defaultDesktop = null;

        // config is the owner read from the request parameters; its list of the requested type is
        // treated as desktops.
        Collection<DesktopConfig> collectionDesktops = config.getList(listType, appName, request);
        
        // Sort desktop list if necessary
        ArrayList<DesktopConfig> listDesktops = new ArrayList<DesktopConfig>();
        // The list is copied even when no sorting is asked for, so the search below always walks a
        // non-null list and an empty result just skips the loop.
        if (collectionDesktops != null) {
            listDesktops.addAll(collectionDesktops);
        }
		// Uses the same null-first name ordering as getConfigurationList; the order affects which
		// desktop is found first when several match.
		if (sorted != null && sorted.equalsIgnoreCase("true") && collectionDesktops != null) {
			Collections.sort(listDesktops, new Comparator<DesktopConfig>() {
				public int compare(DesktopConfig item1, DesktopConfig item2) {
					if (item1 == null || item2 == null || item1.getName() == null || item2.getName() == null) {
						return ((item1 == null || item1.getName() == null) ? 0 : 1)
								- ((item2 == null || item2.getName() == null) ? 0 : 1);
					}
					return item1.getName().compareTo(item2.getName());
				}
			});
        }
        
        // Search for desktop with default repository
        // that matches ISO region
		for (Iterator<DesktopConfig> it = listDesktops.iterator(); it.hasNext();) {
            desktopConfig = it.next();
            String isDefault = desktopConfig.getDefault();
            // The last desktop marked "Yes" that the loop visits before any match becomes the
            // fallback; desktops after the matching one are never checked.
            if (isDefault != null && isDefault.equals("Yes")) {
                defaultDesktop = desktopConfig;
            }
            if (desktopConfig.getSupportWorkflowNotification()) {
                String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();
                if (defaultRepositoryId != null) {
                    RepositoryConfig defaultRepoConfig = desktopConfig.getRepository(defaultRepositoryId);
                    if (defaultRepoConfig != null && defaultRepoConfig.getType().equals("p8")) {
                        String connectionPoint = defaultRepoConfig.getConnectionPoint();
                        if (connectionPoint != null && connectionPoint.length() > 0) {
                            // Searching from the full length is the same as a plain lastIndexOf;
                            // for a connection point "a:b:c" index points at the second colon and
                            // the region read is "c".
                            int index = connectionPoint.lastIndexOf(':', connectionPoint.length());
                            if (index != -1) {
                                String currentIsoRegion = connectionPoint.substring(index+1);
                                // A connection point with no colon, or one ending in a colon,
                                // cannot match unless isoRegion is empty, because the suffix is
                                // then empty.
                                if (currentIsoRegion != null && currentIsoRegion.equals(isoRegion)) {
                                    Logger.logDebug(ConfigurationAction.class, methodName, request, "Repository id: " + defaultRepositoryId);
                                    Logger.logDebug(ConfigurationAction.class, methodName, request, "Connection point: " + connectionPoint);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Reset at the end of each non-matching pass, so after the loop desktopConfig is
            // non-null only when the break was taken.
            desktopConfig = null;
        }

        // Didn't find desktop
        if (desktopConfig == null && defaultDesktop != null) {
            desktopConfig = defaultDesktop;
            Logger.logDebug(ConfigurationAction.class, methodName, request, "Returning default repository: " + desktopConfig.getDefaultRepositoryId());
        }

        configMediator.setConfigurationObject(desktopConfig);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Add a Configuration object for a given ID. The object that is added is the
	 * only object returned in the mediator, despite there being a chance that a
	 * child list configuration was updated at the same time as the object being
	 * added. In this case the returned object may have to be refreshed by the
	 * UI.
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	private void addConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "addConfiguration";
		Logger.logEntry(this, methodName, request);

		// The id parameter names the new object and is also the value appended to the parent list
		// below.
		String id = request.getParameter("id");
		String appName = request.getParameter("application");
		String updateListId = request.getParameter("update_list_id");
		String updateListConfigName = request.getParameter("update_list_configuration");
		String updateListType = request.getParameter("update_list_type");

		// The object is looked up before the body is read, so an unknown configuration type fails
		// here even when no JSON was posted.
		ConfigurationObject config = getConfiguration(request);
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

		// A missing body adds error.parm.null for json_post, sets the error flag and returns
		// before anything is changed or saved.
		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
            return;
		}

		JSONObject jsonObject = (JSONObject) JSONObject.parse(jsonData);
		// Desktops first take their plugin values from the request and body, then the generic
		// setValues applies the same JSON.
		if (config instanceof DesktopConfig) {
		    ((DesktopConfig) config).setPluginValues(request, jsonObject);
		}
		// The mediator holds a reference to the same object that is then saved and dropped from
		// the cache, so it returns the values just applied.
		config.setValues(jsonObject);
		configMediator.setConfigurationObject(config);
		config.save();
		Config.removeConfigurationFromCache(config);

        // All three update_list parameters are needed; with any one absent the new id is not
        // linked into a parent list.
        if (updateListId != null && updateListConfigName != null && updateListType != null) {
            Logger.logDebug(ConfigurationAction.this, methodName, request, "add - updateId=" + updateListId + " updateConfigName=" + updateListConfigName + " updateType=" + updateListType);
            ConfigurationObject updateConfig = getConfiguration(appName, updateListConfigName, updateListId, request, getMediator(request));
            // The parent config for update_list_id gets the new id added to its list named by
            // update_list_type, and is saved and evicted from the cache in turn.
            updateConfig.addValueToList(updateListType, id);
            updateConfig.save();
            Config.removeConfigurationFromCache(updateConfig);
        }

		config.getObjectType();
		// Reached only after both saves succeed; any exception skips this and executeBaseAction
		// reports the generic error.
		configMediator.addMessage("addconfiguration.successful");

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Update a Configuration object for a given ID. The object that is
	 * modified is the only object returned in the mediator, despite there being
	 * a chance that a child list configuration was updated at the same time as
	 * the object being modified. In this case the returned object may have to
	 * be refreshed by the UI.
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	private void updateConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "updateConfiguration";
		Logger.logEntry(this, methodName, request);

		// Same flow as addConfiguration minus the parent-list step: look up, read the body, apply,
		// save, then evict from the cache.
		ConfigurationObject config = getConfiguration(request);
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);

		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
            return;
		}

		JSONObject jsonObject = (JSONObject) JSONObject.parse(jsonData);
		if (config instanceof DesktopConfig) {
		    ((DesktopConfig) config).setPluginValues(request, jsonObject);
		}
		config.setValues(jsonObject);
		configMediator.setConfigurationObject(config);
		config.save();
		Config.removeConfigurationFromCache(config);
        // executeBaseAction adds no message for update, so this is the only success message for
        // the action.
        configMediator.addMessage("changeconfiguration.successful");

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Update a Collection of InterfaceText Configuration objects for a variable
	 * number of objects. The object containing the InterfaceText Configuration
	 * object is returned in the mediator.
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	private void updateInterfaceTextConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String methodName = "updateInterfaceTextConfiguration";
		Logger.logEntry(this, methodName, request);
        
        // desktop is optional; when empty or absent the locales are saved without touching any
        // desktop.
        String appName = request.getParameter("application");
		String desktopId = request.getParameter("desktop");

		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
            return;
		}
		// The body must be a JSON array whose entries each carry id, name (the configuration type)
		// and _attributes (the values).
		JSONArray jsonArray = (JSONArray) JSONArray.parse(jsonData);

		// Loop throw list of InterfaceTextLocales
		ConfigurationObject config = null;
		// ids keeps the posted ids in posting order and becomes the desktop's new label list.
		String ids[] = new String[jsonArray.size()];
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject itData = (JSONObject) jsonArray.get(i);
            String id = (String)itData.get("id"); 
			ids[i] = id;
			JSONObject value = (JSONObject)itData.get("_attributes");
            String configName = (String)itData.get("name");

            // Each entry names its own type, so one request may mix configuration types; each is
            // saved before the next entry is read, so a failure leaves earlier entries saved.
            config = getConfiguration(appName, configName, id, request, getMediator(request));
			config.setValues(value);
			config.save();
			Config.removeConfigurationFromCache(config);
		}

		// update the IT List name reference on the desktop
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
        if (desktopId != null && desktopId.length() != 0) {
            DesktopConfig desktopConfig = (DesktopConfig)getConfiguration(appName, "DesktopConfig", desktopId, request, getMediator(request));
            // The previous label ids are read before being replaced so the deletion step can tell
            // which were dropped.
            String[] oldIds = desktopConfig.getApplicationSpaceLabels();
            desktopConfig.setApplicationSpaceLabels(ids);
            desktopConfig.save();
            // After the desktop is saved, the InterfaceTextConfig objects whose ids were in the
            // old list but not the new one are deleted.
            Config.removeConfigurationFromCache(desktopConfig);
            
            // Delete unselected objects
            deleteUnselectedObjects(request, appName, "InterfaceTextConfig", oldIds, ids, getMediator(request));
            configMediator.setConfigurationObject(desktopConfig);
        } else {
            // Without a desktop, the mediator gets the last entry saved, or null when the array
            // was empty.
            configMediator.setConfigurationObject(config);
        }
 
		Logger.logExit(this, methodName, request);
	}

    /**
     * Runs the same save loop as updateInterfaceTextConfiguration but never touches a desktop or
     * deletes anything; the mediator gets the last entry saved, or null for an empty array.
     */
    private void updateInterfaceTextConfigurationOnly(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "updateInterfaceTextConfigurationOnly";
		Logger.logEntry(this, methodName, request);
        
        String appName = request.getParameter("application");

		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
            return;
		}
		JSONArray jsonArray = (JSONArray) JSONArray.parse(jsonData);

		// Loop throw list of InterfaceTextLocales
		ConfigurationObject config = null;
		String ids[] = new String[jsonArray.size()];
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject itData = (JSONObject) jsonArray.get(i);
            String id = (String)itData.get("id"); 
			ids[i] = id;
			JSONObject value = (JSONObject)itData.get("_attributes");
            String configName = (String)itData.get("name");

            config = getConfiguration(appName, configName, id, request, getMediator(request));
			config.setValues(value);
			config.save();
			Config.removeConfigurationFromCache(config);
		}

		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
        // Reports only the last entry processed, even when several were saved.
        configMediator.setConfigurationObject(config);
 
		Logger.logExit(this, methodName, request);
    }
    
    /**
     * Delete the unselected objects. These are the ids found in oldIds but not in newIds.
     * 
     * @param request the servlet request
     * @param appName the application name
     * @param configName the name of the configuration class
     * @param oldIds previous ids
     * @param newIds new ids
     * @param mediator the mediator object
     * @throws Exception
     */
    private void deleteUnselectedObjects(HttpServletRequest request, String appName, String configName, String[] oldIds, String[] newIds, BaseMediator mediator) throws Exception {
        // A null or empty old list deletes nothing. For example, old [a, b, c] and new [b, d]
        // delete a and c; any old id absent from the new list is deleted, regardless of order.
        if (oldIds != null && oldIds.length > 0) {
            for (String oldId : oldIds) {
                boolean found = false;
                // A linear scan of the new ids for each old id, so the cost grows with the product
                // of the two list lengths.
                for (String id : newIds) {
                    if (id.equals(oldId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    try {
                        // The object is fetched by the given type name; a missing one raises
                        // MissingValueException, which is tolerated below.
                        ConfigurationObject config = getConfiguration(appName, configName, oldId, request, mediator);
                        config.delete();
                        Config.removeConfigurationFromCache(config);
                    } catch (MissingValueException mve) {
                        // An object already gone is logged and skipped so the remaining old ids
                        // still get processed.
                        Logger.logError(this, "Configuration object not found", request, mve);
                    } catch (Exception e) {
                        // Any other failure stops the loop, leaving later unselected objects in
                        // place.
                        throw e;
                    }
                }
            }
        }   
    }

    /**
     * Update the list of configuration objects associated with a single Config object. 
     * These are objects that are stored in a single property separated by commas (ie
     * repositories, menus or viewers). The configuration list in the ID maybe updated
     * here if the ID was changed. This would have to be reflected in the
     * UI.
     * 
     * @param request HttpServletRequest object
     * @param response HttpServletResponse object
     * @throws Exception
     */
	private void updateListConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "updateListConfiguration";
		Logger.logEntry(this, methodName, request);
		
		// Unlike most handlers, the list data arrives in the data request parameter rather than in
		// the posted JSON body.
		String appName = request.getParameter("application");
		String configName = request.getParameter("configuration");
		request.getParameter("operator");
		JSONArray jsonArray = (JSONArray)JSONArray.parse(request.getParameter("data"));	
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject configData = (JSONObject) jsonArray.get(i);
			String id = (String)configData.get("id"); 
			// Each array entry is one object of the single configuration type named by the
			// request, found by its id.
			ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request));
			// The parent is looked up before the delete so it can still be evicted from the cache
			// after the child is rewritten.
			ConfigurationObject parentConfig = getParentConfiguration(appName, configName, id, request);
			// The stored object is deleted, then the posted values are applied with the extra true
			// flag and saved again under the same id.
			config.delete();
			config.setValues(configData, true);
			config.save();
			Config.removeConfigurationFromCache(config);
            if (parentConfig != null) {
                Config.removeConfigurationFromCache(parentConfig);
            }
		}

		// Afterwards the owning object named by list_configuration and listId is re-read, and its
		// list of type listType is returned so the client sees the updated members.
		String listConfigName = request.getParameter("list_configuration");
		String listId = request.getParameter("listId");
		ConfigurationObject config = getConfiguration(appName, listConfigName, listId, request, getMediator(request));
		String listType = request.getParameter("listType");

		Collection configCollection = config.getList(listType, appName, request);
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		configMediator.setConfigurationCollection(configCollection);

		Logger.logExit(this, methodName, request);
	}
	
    /**
     * Delete a configuration 
     * 
     * @param request HttpServletRequest object
     * @param response HttpServletResponse object
     * @throws Exception
     */
    private void deleteConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "deleteConfiguration";
		Logger.logEntry(this, methodName, request);
        
		ConfigurationObject config = getConfiguration(request);
		ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		configMediator.setConfigurationObject(config);

        config.delete();
		Config.removeConfigurationFromCache(config);
        configMediator.addMessage("deleteconfiguration.successful");

		Logger.logExit(this, methodName, request);
    }
    
	/**
	 * Handle multiple actions.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private void multipleActions(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "multipleActions";
		Logger.logEntry(this, methodName, request);
		
		// The application comes from the request parameters and applies to every action in the
		// batch.
		String appName = request.getParameter("application");
		String strJsonFormData = readJSON(request);
		if (strJsonFormData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
            return;
		}

		// The body is an array of action objects, each with action and configuration; each action
		// is saved as it runs, so a failure leaves earlier actions applied.
		JSONArray jsonArray = (JSONArray) JSONArray.parse(strJsonFormData);
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject configAction = (JSONObject) jsonArray.get(i);
			String action = (String)configAction.get("action"); 
            String configName = (String)configAction.get("configuration"); 

			// Deletes every listed id of that type immediately, without the desktop usage check
			// done by deleteConfigurationList.
			if (action.equals("deleteList")) {
				JSONArray idsArray = (JSONArray)configAction.get("ids");
				for (int j = 0; j < idsArray.size(); j++) {
					String id = (String)idsArray.get(j); 

                    Logger.logDebug(ConfigurationAction.this, methodName, request, "multiple - deleteList - id=" + id);
                    
		                // Each id is looked up and deleted one at a time; a failing lookup stops
		                // the whole batch.
		                ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request));
						config.delete();
						Config.removeConfigurationFromCache(config);
				}
			} else if (action.equals("add")) {			
				// add and update both apply the data object to the looked-up config and save it;
				// add can also link the id into a parent list.
				String id = (String)configAction.get("id"); 
                
                Logger.logDebug(ConfigurationAction.this, methodName, request, "multiple - add - id=" + id); 

                ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request));
				config.setValues((JSONObject)configAction.get("data"));
		config.save();
				Config.removeConfigurationFromCache(config);

                // Check for List reference
                String updateListId = (String)configAction.get("update_list_id");
                String updateListConfigName = (String)configAction.get("update_list_configuration");
                String updateListType = (String)configAction.get("update_list_type");
                // The same three-part parent reference as in addConfiguration, but read from the
                // action object instead of the request.
                if (updateListId != null && updateListConfigName != null && updateListType != null) {
                    Logger.logDebug(ConfigurationAction.this, methodName, request, "multiple - add - updateId=" + updateListId + " updateConfigName=" + updateListConfigName + " updateType=" + updateListType);
                    ConfigurationObject updateConfig = getConfiguration(appName, updateListConfigName, updateListId, request, getMediator(request));
		    updateConfig.addValueToList(updateListType, id);
		    updateConfig.save();
		    Config.removeConfigurationFromCache(updateConfig);
                }
			} else if (action.equals("update")) {
				// Applies the data object to the existing config and saves it; no list reference
				// is followed.
				String id = (String)configAction.get("id"); 

                Logger.logDebug(ConfigurationAction.this, methodName, request, "multiple - update - id=" + id); 
                
				ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request));
				config.setValues((JSONObject)configAction.get("data"));
		config.save();
				Config.removeConfigurationFromCache(config);
		} else if (action.equals("addList")) {
		    JSONArray updateDataArray = (JSONArray)configAction.get("data");

                    for (int j = 0; j < updateDataArray.size(); j++) {
                        JSONObject configData = (JSONObject) updateDataArray.get(j);
                        String id = (String) configData.get("id");
                        // Entries without an id get their index as a string: the third entry in
                        // data without an id becomes "2".
                        if (id == null) {
                            id = "" + j;
                        }
                        
                        Logger.logDebug(ConfigurationAction.this, methodName, request, "multiple - addList - id=" + id);
                        
					ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request));
				// Applies values with the true flag, as updateListConfiguration does, but without
				// deleting the object first.
				config.setValues(configData, true);
				config.save();
				Config.removeConfigurationFromCache(config);
		    }
		}
			}
			
		// Check if we need to return a config object or a config collection
		String listConfigName = request.getParameter("list_configuration");
		String listId = request.getParameter("listId");
		// Both list_configuration and listId must be present; otherwise the single object named by
		// id and configuration is returned.
		if (listConfigName != null && listId != null) {
		    ConfigurationObject config = getConfiguration(appName, listConfigName, listId, request, getMediator(request));
		    String listType = request.getParameter("listType");
		    
                    Collection configCollection = config.getList(listType, appName, request);
                    ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		    configMediator.setConfigurationCollection(configCollection);
		} else {            
                    String id = request.getParameter("id");
                    String configName = request.getParameter("configuration");
		    ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request));
                    ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
		    configMediator.setConfigurationObject(config);
                }

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Remove a Collection of Configuration objects for a variable number of
	 * IDs. The last deleted object is the only object returned in the
	 * mediator.
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void deleteConfigurationList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "deleteConfigurationList";
		Logger.logEntry(this, methodName, request);
		
		// The ids to delete come from the ids request parameter as a JSON array of strings.
		String appName = request.getParameter("application");
		String configName = request.getParameter("configuration");
		JSONArray ids = (JSONArray)JSONArray.parse(request.getParameter("ids"));
		List<String> listToDelete = new ArrayList<String>();
		List<ConfigurationObject> configsToDelete = new ArrayList<ConfigurationObject>();
		
		// First find out if resource to delete is used by a desktop
		ConfigurationObject aconfig = null;
		// Phase one only checks and collects; no delete happens until every id has passed, so one
		// resource still in use blocks the whole request.
		for (int i = 0; i < ids.size(); i++) {
			String id = (String)ids.get(i);
			ConfigurationObject config = getConfiguration(appName, configName, id, request, getMediator(request));
			// Only repository, viewer and menu configurations are checked against desktops; other
			// types are collected for deletion directly.
			if(config instanceof RepositoryConfig || config instanceof ViewerConfig || config instanceof MenuConfig){
				ArrayList<String> desktopNamesUsingTheConfig = new ArrayList<String>();
                // All desktops of the application are scanned; a null desktop list counts as no
                // usage.
                Collection<DesktopConfig> desktopCollection = Config.getApplicationConfig(appName).getDesktopList(request);
                if (desktopCollection != null) {
    				Iterator<DesktopConfig> it = desktopCollection.iterator();
    				while (it.hasNext()) {
    					DesktopConfig desktopConfig = it.next();
    					
    					if(((Object)config instanceof RepositoryConfig)){
    						String[] reposIds = desktopConfig.getRepositoriesId();
    						if (reposIds != null) {
    							for(int j=0; j<reposIds.length; j++){
    								// A repository counts as used when its id appears in a
    								// desktop's repository id list; the break stops at the first
    								// hit per desktop.
    								if(reposIds[j].equals(id)){
    									desktopNamesUsingTheConfig.add(desktopConfig.getName());
    									break;
    								}
    							}
    						}
    					}else if(((Object)config instanceof ViewerConfig)){
    	    				// A viewer counts as used when the desktop's viewer value equals the
    	    				// id; the continue just moves on to the next desktop.
    	    				String viewer = desktopConfig.getViewer();
    	    				if(viewer.equals(id)){
    	    					desktopNamesUsingTheConfig.add(desktopConfig.getName());
    	    					continue;
    	    				}
    	    			}else if(((Object)config instanceof MenuConfig)){
    	    				// A menu counts as used when the desktop property named by the menu's
    	    				// type holds this menu's id.
    	    				String type = ((MenuConfig)config).getType();
    	    				String desktopsMenuIdForType = desktopConfig.getProperty(type);
    	    				if (desktopsMenuIdForType != null && desktopsMenuIdForType.equals(((MenuConfig)config).getId())) {
    	    					desktopNamesUsingTheConfig.add(desktopConfig.getName());
    	    				}
    	    			}
    				}
                }
    			// Desktop names are joined with ", ": desktops A and B give "A, B" as the second
    			// message argument after the config name.
    			if(desktopNamesUsingTheConfig.size() > 0){
    				String s = desktopNamesUsingTheConfig.get(0);
    				for (int k = 1; k < desktopNamesUsingTheConfig.size(); k++) {
    					s += ", " + desktopNamesUsingTheConfig.get(k);
    				}
					getMediator(request).addError("error.cannot.delete", config.getName(), s);
					setRequestHasErrors(request, true);
					// Returning here leaves every id untouched, including those already checked;
					// executeBaseAction then skips the success message because the error flag is
					// set.
					return;
    			}
			}
			// aconfig ends as the last id's config and becomes the object the mediator returns.
			aconfig = config;
		
			// Delete the resource
			listToDelete.add(id);
			configsToDelete.add(config);
		}
		// Phase two deletes in request order; a failure here stops the loop after some deletes
		// have already happened.
		for (ConfigurationObject config : configsToDelete) {
			config.delete();
			Config.removeConfigurationFromCache(config);
		}

        // Get the parameters to delete a list of IDs with a common prefix.
		String deleteListPrefixID = request.getParameter("delete_list_prefix_id");
		if (deleteListPrefixID != null) {
			JSONArray deleteListPrefixIds = (JSONArray)JSONArray.parse(deleteListPrefixID);
			String deleteListConfigName = request.getParameter("delete_list_configuration");
			String deleteListType = request.getParameter("delete_list_type");

			Logger.logDebug(ConfigurationAction.this, methodName, request, "delete list prefix - deleteListPrefixId=" + deleteListPrefixIds 
			    + " deleteConfigName=" + deleteListConfigName + " deleteType=" + deleteListType);
		    
			// Check for List prefix delete reference
			if (deleteListPrefixIds != null && deleteListConfigName != null && deleteListType != null) {
			    // Prefix deletion runs only when the prefix list, configuration type and key type
			    // are all given.
			    ApplicationConfig appConfig = Config.getApplicationConfig(appName);
				Configuration propertiesConfig = appConfig.getConfigurationObject();

				for (int i = 0; i < deleteListPrefixIds.size(); i++) {
					String prefix = (String)deleteListPrefixIds.get(i);
					int counter = 0;
					// Deletes prefix0, prefix1, ... while the key exists and stops at the first
					// gap: for prefix x with x0 and x1 present but x2 absent, x0 and x1 are
					// deleted and any x3 is left alone.
					for (;;) {
						String id = prefix + counter;
						// The existence key is built as type, then the application config's object
						// id, then the generated id, all joined by dots.
						String key = deleteListType + "." + appConfig.getObjectId() + "." + id;	
						if (propertiesConfig.containsKey(key)) {
							ConfigurationObject config = getConfiguration(appName, deleteListConfigName, id, request, getMediator(request));
							config.delete();
							Config.removeConfigurationFromCache(config);
						} else {
							break;
						}
						counter++;
					}
				}
			}
		}

		// clean up entry in the list
		String updateListId = request.getParameter("update_list_id");
		String updateListConfigName = request.getParameter("update_list_configuration");
		String updateListType = request.getParameter("update_list_type");

		// clean up IDs referenced by the ApplicationConfig
		String type = request.getParameter("update_app_configuration_type");
		// An ApplicationConfig list named by update_app_configuration_type takes precedence; the
		// update_list parameters are then ignored.
		if (type != null) {
				ApplicationConfig appConfig = Config.getApplicationConfig(appName);
				appConfig.removeValuesFromList(type, listToDelete);
				appConfig.save();
				Config.removeConfigurationFromCache(appConfig);
		} else if (updateListId != null && updateListConfigName != null && updateListType != null) {
            // Otherwise all three update_list parameters must be present for the parent list to be
            // cleaned.
            Logger.logDebug(ConfigurationAction.this, methodName, request, "add - updateId=" + updateListId + " updateConfigName=" + updateListConfigName + " updateType=" + updateListType);
		    ConfigurationObject updateConfig = getConfiguration(appName, updateListConfigName, updateListId, request, getMediator(request));
				updateConfig.removeValuesFromList(updateListType, listToDelete);
				updateConfig.save();
				Config.removeConfigurationFromCache(updateConfig);
		}
		
        ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
        // aconfig is null when the ids array was empty.
        configMediator.setConfigurationObject(aconfig);

		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Update a Collection of fileTypes.
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	private void updateFileTypesMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "updateFileTypesMapping";
		Logger.logEntry(this, methodName, request);
		
		String appName = request.getParameter("application");
		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
            return;
		}
		JSONObject jsonDataObject = (JSONObject) JSONObject.parse(jsonData);
		JSONArray fileTypesMappingDataArray = (JSONArray) jsonDataObject.get("fileTypesMappingData");
        
        // ids keeps the posted ids in order and replaces the SettingsConfig file type list.
        String[] ids = new String[fileTypesMappingDataArray.size()];
        ConfigurationObject config = null;
        Config.getApplicationConfig(appName);
        for (int i=0; i<fileTypesMappingDataArray.size(); i++) {
            JSONObject jsonMappingData = (JSONObject) fileTypesMappingDataArray.get(i);
            String id = (String) jsonMappingData.get("id");

            // Each entry's _attributes is saved twice: to the FileTypeConfig and to the
            // InterfaceTextConfig that share its id.
            config = getConfiguration(appName, "FileTypeConfig", id, request, getMediator(request));
            ids[i] = id;
            config.setValues((JSONObject) jsonMappingData.get("_attributes"));
            config.save();
            Config.removeConfigurationFromCache(config);
            
            config = getConfiguration(appName, "InterfaceTextConfig", id, request, getMediator(request));
            config.setValues((JSONObject) jsonMappingData.get("_attributes"));
            config.save();
            Config.removeConfigurationFromCache(config);
        }

        // Update the FileTypeconfig list name reference on the SettingsConfig
        SettingsConfig settingsConfig = (SettingsConfig)getConfiguration(appName, "SettingsConfig", "default", request, getMediator(request));
        String[] oldIds = settingsConfig.getFileTypes();
        settingsConfig.setFileTypes(ids);
        settingsConfig.save();
        Config.removeConfigurationFromCache(settingsConfig);

        // Delete unselected objects
        deleteUnselectedObjects(request, appName, "FileTypeConfig", oldIds, ids, getMediator(request));
        // Dropped ids are deleted from both types, matching the paired saves in the loop: the
        // FileTypeConfig first, then the InterfaceTextConfig with the same id.
        deleteUnselectedObjects(request, appName, "InterfaceTextConfig", oldIds, ids, getMediator(request));
 
        ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
        configMediator.setConfigurationObject(settingsConfig);
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Update a Collection of properties mapping.
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	private void updatePropertiesMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "updatePropertiesMapping";
		Logger.logEntry(this, methodName, request);
		
		String appName = request.getParameter("application");
		// Here the id parameter is the RepositoryConfig whose properties mapping list is replaced.
		String repositoryName = request.getParameter("id");
		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
            return;
		}
		JSONObject jsonDataObject = (JSONObject) JSONObject.parse(jsonData);
		JSONArray propertiesMappingDataArray = (JSONArray) jsonDataObject.get("propertiesMappingData");
        
        // The posted order becomes the repository's new mapping list.
        String[] ids = new String[propertiesMappingDataArray.size()];
        ConfigurationObject config = null;
        Config.getApplicationConfig(appName);
        for (int i=0; i<propertiesMappingDataArray.size(); i++) {
            JSONObject jsonMappingData = (JSONObject) propertiesMappingDataArray.get(i);
            String id = (String) jsonMappingData.get("id");

            config = getConfiguration(appName, "PropertyMappingConfig", id, request, getMediator(request));
            ids[i] = id;
            config.setValues((JSONObject) jsonMappingData.get("_attributes"));
            config.save();
            Config.removeConfigurationFromCache(config);
        }

        // Update the PropertyMappingConfig list name reference on the RepositoryConfig
        RepositoryConfig repositoryConfig = (RepositoryConfig)getConfiguration(appName, "RepositoryConfig", repositoryName, request, getMediator(request));
        // The old mapping ids are read before being overwritten; ids in them that are missing from
        // the new list are then deleted as PropertyMappingConfig objects.
        String[] oldIds = repositoryConfig.getPropertiesMapping();
        repositoryConfig.setPropertiesMapping(ids);
        repositoryConfig.save();
        Config.removeConfigurationFromCache(repositoryConfig);

        // Delete unselected objects
        deleteUnselectedObjects(request, appName, "PropertyMappingConfig", oldIds, ids, getMediator(request));
 
        ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
        configMediator.setConfigurationObject(repositoryConfig);
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Update  Mobile Features for a desktop. 
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws Exception
	 */
	private void updateMobileFeatures(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "updateMobileFeature";
		Logger.logEntry(this, methodName, request);
		
		String appName = request.getParameter("application");
		String desktopId = request.getParameter("id");
		String jsonData = readJSON(request);
		if (jsonData == null) {
			BaseMediator baseMediator = getMediator(request);
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);
            return;
		}
		JSONObject jsonDataObject = (JSONObject) JSONObject.parse(jsonData);
		// The body holds two arrays: mobileFeaturesData for the feature configs and
		// mobileFeaturesInterfaceTextData for their texts.
		JSONArray featuresArray = (JSONArray) jsonDataObject.get("mobileFeaturesData");
		JSONArray interfaceTextsArray = (JSONArray) jsonDataObject.get("mobileFeaturesInterfaceTextData");
        
        String[] ids = new String[featuresArray.size()];
        ConfigurationObject config = null;
        Config.getApplicationConfig(appName);
        for (int i = 0; i < featuresArray.size(); i++) {
            JSONObject jsonFeatureData = (JSONObject) featuresArray.get(i);
            String id = (String) jsonFeatureData.get("id");

            config = getConfiguration(appName, "MobileFeatureConfig", id, request, getMediator(request));
            ids[i] = id;
            config.setValues((JSONObject) jsonFeatureData.get("_attributes"));
            config.save();
            Config.removeConfigurationFromCache(config);
        }

        // Update the MobileFeatureConfig list name reference on the DesktopConfig
        DesktopConfig desktopConfig = (DesktopConfig)getConfiguration(appName, "DesktopConfig", desktopId, request, getMediator(request));
        String[] oldIds = desktopConfig.getMobileFeaturesId();
        // The desktop's feature list is replaced only in memory here; it is saved after the
        // interface texts have been processed.
        desktopConfig.setMobileFeaturesId(ids);

        // Delete unselected objects
        deleteUnselectedObjects(request, appName, "MobileFeatureConfig", oldIds, ids, getMediator(request));
 
        // Now update data for interface texts
        config = null;
        // ids is reused for the interface text ids, while oldIds still holds the desktop's
        // previous feature ids, so the later deletion removes InterfaceTextConfig objects with
        // those old feature ids that are not in the posted text list.
        ids = new String[interfaceTextsArray.size()];
        for (int i = 0; i < interfaceTextsArray.size(); i++) {
            JSONObject itData = (JSONObject) interfaceTextsArray.get(i);
            String id = (String)itData.get("id"); 
			ids[i] = id;
			JSONObject value = (JSONObject)itData.get("_attributes");

            // Texts are saved one by one; an exception here leaves the desktop unsaved, although
            // the feature configs and the earlier deletions are already stored.
            config = getConfiguration(appName, "InterfaceTextConfig", id, request, getMediator(request));
			config.setValues(value);
			config.save();
			Config.removeConfigurationFromCache(config);
		}

        // Delete unselected interface text objects
        deleteUnselectedObjects(request, appName, "InterfaceTextConfig", oldIds, ids, getMediator(request));

        // Now save the desktop config
        desktopConfig.save();
        // Saving the desktop last means its new feature list is stored only once all feature and
        // text steps have succeeded.
        Config.removeConfigurationFromCache(desktopConfig);

        ConfigurationMediator configMediator = (ConfigurationMediator) getMediator(request);
        configMediator.setConfigurationObject(desktopConfig);
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Update the icon map.
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws IOException
	 * @throws ConfigurationException
	 * @throws MissingValueException 
	 */
	private void updateIconMapping(HttpServletRequest request, HttpServletResponse response) throws IOException,
					ConfigurationException, MissingValueException {
		String appName = request.getParameter("application");
		// An empty or missing application falls back to "navigator", which is also used inside the
		// icon property keys.
		appName = appName == null || appName.length() == 0 ? "navigator" : appName;
		String jsonData = readJSON(request);
		JSONObject jsonDataObject = (JSONObject) JSONObject.parse(jsonData);
		JSONArray iconMappingDataArray = (JSONArray) jsonDataObject.get("iconMimeMappingData");
		JSONArray iconStatusDataArray = (JSONArray) jsonDataObject.get("iconStatusData");

		// delete existing icons
		String idPrefix = "default";
		ApplicationConfig appConfig = Config.getApplicationConfig(appName);
		Configuration propertiesConfig = appConfig.getConfigurationObject();
		int counter = 0;
		// Deletes default0, default1, ... while the key "icon.<app>.default<n>" exists and stops
		// at the first gap, so icons numbered after a gap remain.
		for (;;) {
		    String iconId = idPrefix + counter;
			String key = "icon." + appName + "." + iconId;	
			if (propertiesConfig.containsKey(key)) {
				IconConfig config = Config.getIconConfig(appName, iconId);
				config.delete();
				Config.removeConfigurationFromCache(config);
			} else {
				break;
			}
			counter++;
		}
		
		// create new icons
		for(int i=0; i<iconMappingDataArray.size(); i++) {
			JSONObject jsonMappingData = (JSONObject) iconMappingDataArray.get(i);
			String className = (String) jsonMappingData.get("className");
			String fileName = (String) jsonMappingData.get("fileName");
			String contentTypes = (String) jsonMappingData.get("contentTypes");
			// New icons are numbered by array position: three posted mappings become default0 to
			// default2, whatever the old count was.
			IconConfig config = Config.getIconConfig(appName, idPrefix + i);

           	config.setClassName(className);
           	config.setFileName(fileName);
           	config.setContentTypes(contentTypes);
			config.save();
			Config.removeConfigurationFromCache(config);
		}

		// update the icon status fileName
		for(int i=0; i<iconStatusDataArray.size(); i++) {
			JSONObject jsonIconStatusData = (JSONObject) iconStatusDataArray.get(i);
			String className = (String) jsonIconStatusData.get("className");
			String fileName = (String) jsonIconStatusData.get("fileName");
			String id = (String) jsonIconStatusData.get("id");
			// Status icons are updated in place by their posted id; none are deleted or
			// renumbered.
			IconStatusConfig config = Config.getIconStatusConfig(appName, id);
			
           	config.setClassName(className);
           	config.setFileName(fileName);
			config.save();
			Config.removeConfigurationFromCache(config);
		}
	}
	
	/**
	 * Update a collection of interface text for a locales
	 * 
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @throws IOException 
	 * @throws ConfigurationException 
	 * @throws MissingValueException 
	 */
	private void updateUILabels(HttpServletRequest request, HttpServletResponse response) throws IOException, 
					ConfigurationException, MissingValueException {
        String methodName = "updateUILabels";
        Logger.logEntry(this, methodName, request);

		String appName = request.getParameter("application");
		// Falls back to "navigator" the same way updateIconMapping does.
		appName = appName == null || appName.length() == 0 ? "navigator" : appName;
		String jsonData = readJSON(request);
		JSONArray jsonArray = (JSONArray) JSONArray.parse(jsonData);

		// delete existing interface text for locales
		ApplicationConfig appConfig = Config.getApplicationConfig(appName);
		Configuration propertiesConfig = appConfig.getConfigurationObject();
		// All keys starting with "interfaceTextLocale.<app>." are treated as existing locale
		// entries and deleted before the posted ones are created.
		String prefix = "interfaceTextLocale." + appName + ".";
		Iterator<String> keys = propertiesConfig.getKeys();
		while (keys.hasNext()) {			
			String key = keys.next();	
			if (key.startsWith(prefix)) {
                int lastIndex = key.lastIndexOf(".");
                if (lastIndex > -1) {
			        // The id is the text after the last dot: key
			        // "interfaceTextLocale.navigator.abc" yields "abc", and keys sharing that
			        // suffix map to the same config.
			        String lastId = key.substring(lastIndex+1);
				    InterfaceTextLocaleConfig config = Config.getInterfaceTextLocaleConfig(appName, lastId);
				    config.delete();
				    Config.removeConfigurationFromCache(config);
                }
			}
		}

		// create new interface text for locales
		for (int i = 0; i < jsonArray.size(); i++) {

			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			String id = (String) jsonObject.get("id");
			// The configs are built directly on the application's properties object rather than
			// fetched through Config.
			InterfaceTextLocaleConfig config = new InterfaceTextLocaleConfig(propertiesConfig, appName, id);

			Iterator<String> it = jsonObject.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				// Every JSON field except id becomes a property of the same name, with its value
				// cast to String.
				if (!key.equals("id")) {
					String value = (String) jsonObject.get(key);
                     config.setProperty(key, value);
				}
			}
			config.save();
			Config.removeConfigurationFromCache(config);
		}
	}

    /**
     * Export the configuration properties to a file 
     * 
     * @param request the servlet request object
     * @param response the servlet response object
     * @return the path of the export file
     * @throws FileNotFoundException
     */
    private String exportConfigurations(HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
        String methodName = "exportConfigurations";
        Logger.logEntry(this, methodName, request);
        
        // create the path for the export file
        String filePath = System.getProperty("user.home") + System.getProperty("file.separator") + request.getParameter("application") + "." + "configuration.properties"; 
        Logger.logDebug(this, methodName, request, "configuration export filepath = " + filePath);

        boolean insideHome;
        try {
            // Both paths are resolved canonically, so an application value containing ".." that
            // leads outside the home folder is rejected.
            insideHome = isInsideFolder(new File(System.getProperty("user.home")), new File(filePath));
        } catch (IOException e) {
            // A failure to resolve either path counts as outside, so the export is refused rather
            // than attempted.
            insideHome = false;
        }
        if (!insideHome) {
            // Thrown before any file is opened; executeBaseAction reports it as the generic
            // configuration error.
            throw new FileNotFoundException(filePath);
        }
        
        // PrintWriter creates the file or truncates an existing one, so each export replaces the
        // previous file at that path.
        PrintWriter printer = new PrintWriter(filePath);
        try {
        
        Configuration config = Config.getConfiguration();
        Iterator<String> keyIterator = config.getKeys();
        String key = null;
        Properties properties = null;
        String name = null;
        String value = null;
        
        // Read the keys and properties from Configuration and write them into the printer.
        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            // The key's values are read as name=value pairs into a Properties object, whose
            // enumeration order is not fixed.
            properties = config.getProperties(key);

            printer.print(key);
            printer.print(" = ");
            
            // Each key becomes one line of the form "key = a=1;b=2;", with every pair followed by
            // a semicolon.
            for (Enumeration<String> propertyNames = (Enumeration<String>) properties.propertyNames(); propertyNames
                            .hasMoreElements(); ) {
                name = propertyNames.nextElement();
                value = properties.getProperty(name);
                printer.print(name);
                printer.print("=");
                printer.print(value);
                printer.print(";");
            }
            
            printer.println();
        }
        printer.flush();
        } finally {
            // Closing in finally releases the file even when reading the configuration throws.
            printer.close();
        }

        Logger.logExit(this, methodName, request);
        return filePath;
	}

    /**
     * The base gets a trailing separator before the prefix test, so a sibling such as /home/user2
     * is not taken as inside /home/user, and the base folder itself never counts.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Validate the request object
     * 
     * @param request the servlet request object
     * @param response the servlet response object
     * @return true if the request object is valid; otherwise, false.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

        BaseMediator baseMediator = getMediator(request);
		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		String repositoryName = request.getParameter("repositoryId");
		String action = request.getParameter("action");
		String configName = request.getParameter("configuration");
		String id = request.getParameter("id");
        
        Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);
        Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);
        Logger.logDebug(this, methodName, request, "Request Parameter: repository name = " + repositoryName);
        Logger.logDebug(this, methodName, request, "Request Parameter: action = " + action);
        Logger.logDebug(this, methodName, request, "Request Parameter: configuration name = " + configName);
        Logger.logDebug(this, methodName, request, "Request Parameter: id = " + id);
        
		// Only the first missing or blank parameter among action, configuration and id is
		// reported, in that order.
		if ((action == null) || (action.trim().length() == 0)) {
			baseMediator.addError("error.parm.null", "action");
            setRequestHasErrors(request, true);
        } else if ((configName == null) || (configName.trim().length() == 0)) {
			baseMediator.addError("error.parm.null", "configuration");
            setRequestHasErrors(request, true);
        } else if ((id == null) || (id.trim().length() == 0)) {
			baseMediator.addError("error.parm.null", "id");
            setRequestHasErrors(request, true);
        }
		
        // Validate the user permission for saving changes based on the operation
        HttpSession session = request != null ? request.getSession() : null;
        // The permission check covers every action except get, list and connectionDesktop,
        // compared case-insensitively; getSession() creates a session when none exists, so the
        // check is not skipped for session-less requests.
        if (session != null && action != null && !action.equalsIgnoreCase("get") && !action.equalsIgnoreCase("list") && !action.equalsIgnoreCase("connectionDesktop")) {
            try {
                ApplicationConfig appCfg = Config.getApplicationConfig(appName);
                // The session attribute under ContainerLogonAction.CONTAINERS is read as a table
                // keyed by desktop name, each value a table whose keys are user ids.
                Hashtable connectionList = (Hashtable)session.getAttribute(ContainerLogonAction.CONTAINERS);
                boolean validUser = false;
                // Without that attribute or a desktop parameter, validUser stays false and the
                // request is refused.
                if (connectionList != null && desktopName != null) {
                    Hashtable connections = (Hashtable)connectionList.get(desktopName);
                    if (connections != null) {
                        Enumeration userIds = connections.keys();
                        while (userIds.hasMoreElements()) {
                            String userId = (String)userIds.nextElement();
                            // One user id passing the application's admin check is enough to
                            // approve the request.
                            if (appCfg.checkAdminAccessForUser(userId)) {
                                validUser = true;
                                break;
                            }
                        }
                    }
        }
                if (!validUser) {
            baseMediator.addError("error.bad.userid.password");
            setRequestHasErrors(request, true);
        }
            } catch (Exception e) {
            // An exception while checking access, such as a failed application lookup, is reported
            // as a configuration error rather than a bad user id or password.
            baseMediator.addError("desktop.configError", e);
            setRequestHasErrors(request, true);
       }
        }

        Logger.logExit(this, methodName, request);

		// The result reflects every error flagged on the request so far, not only those set in
		// this method.
		return !getRequestHasErrors(request);
	}

    /**
     * This is overridden here because we do NOT want to log FDC.
     * 
     * @param request the servlet request object
     * @param response the servlet response object
     * @param params the parameters object map
     * @param methodName the name of the method that will be logged
     */
	@SuppressWarnings("rawtypes")
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}

    /**
     * Contains the methods that reference Config methods.
     * 
     */
	static class ConfigMethod {
		/**
		 * The Config getter suffix, without "get", and also the key under which this entry is
		 * stored in configMethodMap.
		 */
		String className;
		Class<?> configClass;
		/**
		 * The resolved getter, cached after the first successful lookup and shared by every
		 * request using this type.
		 */
		Method method;
		
		public ConfigMethod(String className) {
			this.className = className;
		}
		
		/**
		 * Synchronized per type, so two requests for the same type never resolve or reset the
		 * cached getter at the same time; different types do not block each other.
		 */
		public synchronized ConfigurationObject getConfig(HttpServletRequest request, String idPrefix, String id) throws Exception {
			try {
				// The getter is resolved lazily on first use, picking the parameter list by type
				// name.
				if (method == null) {
					configClass = Class.forName("com.ibm.ecm.configuration.Config");
					if (className.equals("ApplicationConfig")) {
						method = configClass.getMethod("get" + className, String.class);
					} else if (className.equals("MenuConfig")) {
						// MenuConfig's getter has a third, array-typed parameter; it is always
						// invoked with a null boolean array.
						method = configClass.getMethod("get" + className, String.class, String.class, Class.forName("[Z"));
					} else {
						method = configClass.getMethod("get" + className, String.class, String.class);
					}
				}

				// Every getter is static, so invoke gets a null receiver; ApplicationConfig uses
				// only the id, and the other types use the application name plus the id.
				if (className.equals("ApplicationConfig")) {
					return (ConfigurationObject)method.invoke(null, id);
				} else if (className.equals("MenuConfig")) {
					return (ConfigurationObject)method.invoke(null, idPrefix, id, (boolean[]) null);
				} else {
					return (ConfigurationObject)method.invoke(null, idPrefix, id);
				}
			} catch (Exception e) {
				// Clearing the getter makes the next call resolve it again, whether the failure
				// came from the lookup or from the getter itself.
				method = null;
				Logger.logError(Config.class, "getConfig method failed", request, e);
				// Every failure, including an exception thrown inside the getter, reaches callers
				// wrapped as a ConfigurationException.
				ConfigurationException ce = new ConfigurationException(e);
				throw ce;
			}
		}
	}
}
