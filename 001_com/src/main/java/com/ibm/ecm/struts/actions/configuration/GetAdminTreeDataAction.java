/*
 * Builds the list of top-level entries for the administration tree and returns it to the client as
 * JSON. executeBaseAction creates one TreeItemConfig per admin area from the default
 * configuration, the requested application name and an area id. It fills in the entry's name, icon
 * class, tab class and tree item class, appends it in display order, and then evicts it from the
 * configuration cache. The sync server entry is left out when the servlet container reports itself
 * as "jboss". The finished list goes to the mediator from createMediator; any exception is logged
 * as a general error instead, and the mediator is written out on both paths.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.TreeItemConfig;
import com.ibm.ecm.mediator.AdminTreeDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.J2EEServerUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to generate admin tree data
 */
public class GetAdminTreeDataAction extends AbstractConfigurationAction implements Constants, ParamConstants {

	/**
	 * Execute the action
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		AdminTreeDataMediator mediator = (AdminTreeDataMediator) getMediator(request);

		// Fetched once and reused for every entry, both to supply the default configuration and to
		// evict each entry from the cache.
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

		String appName = request.getParameter("application");
		try {
			// The order of the add calls below is the order of the entries in the list given to
			// the mediator.
			ArrayList<TreeItemConfig> list = new ArrayList<TreeItemConfig>();
			TreeItemConfig config = null;

			// desktops
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "desktop");

			// Every entry uses the same tree item class and differs only in its id, name, icon
			// class and tab class.
			config.setName("admin_desktops");
			config.setIconClass("adminIconDesktops");
			config.setTabClass("ecm.widget.admin.TabDesktops");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			// Evicts the entry from the configuration cache once it is in the list. The list keeps
			// its own reference, so the entry still reaches the mediator.
			configInterface.removeConfigurationFromCache(config);

			// repositories
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "repos");
			config.setName("admin_repositories");
			config.setIconClass("adminIconRepositories");
			config.setTabClass("ecm.widget.admin.TabRepositories");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// sync service, not offered on JBoss
			if (!J2EEServerUtil.getJ2EEAppServerType(getServletContext()).equals("jboss")) {
				config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "sync");
				config.setName("admin_sync_server");
				config.setIconClass("adminIconSyncServer");
				config.setTabClass("ecm.widget.admin.TabSyncServer");
				config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
				list.add(config);
				configInterface.removeConfigurationFromCache(config);
			}

			// P8
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "filenet");
			config.setName("filenet_p8");
			config.setIconClass("adminIconRepositoryP8");
			config.setTabClass("ecm.widget.admin.TabFilenet");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// OnDemand
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "ondemand");
			config.setName("ondemand");
			config.setIconClass("adminIconRepositoryOD");
			config.setTabClass("ecm.widget.admin.TabOnDemand");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);

			// DAEJA
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "viewone");
			config.setName("admin_daeja");
			config.setIconClass("adminIconViewOne");
			config.setTabClass("ecm.widget.admin.TabViewOne");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);
			
			//Viewers
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "viewers");
			config.setName("admin_viewer_defs");
			config.setIconClass("adminIconMappings");
			config.setTabClass("ecm.widget.admin.TabViewers");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// Plugins
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "plugins");
			config.setName("admin_plugins");
			config.setIconClass("adminIconPlugins");
			config.setTabClass("ecm.widget.admin.TabPlugins");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// menus
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "menus");
			config.setName("admin_menus");
			config.setIconClass("adminIconMenus");
			config.setTabClass("ecm.widget.admin.TabMenus");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// Interface Text
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "interfaceText");
			config.setName("admin_interface_text");
			config.setIconClass("adminIconInterfaceText");
			config.setTabClass("ecm.widget.admin.TabInterfaceText");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// Themes
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "themes");
			config.setName("admin_themes");
			config.setIconClass("adminIconThemes");
			config.setTabClass("ecm.widget.admin.TabThemes");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// Icon Mapping
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "iconMapping");
			config.setName("admin_icon_mapping");
			config.setIconClass("adminIconIconMapping");
			config.setTabClass("ecm.widget.admin.TabIconMapping");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);
			
			// settings
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "settings");
			config.setName("admin_settings");
			config.setIconClass("adminIconSettings");
			config.setTabClass("ecm.widget.admin.TabSettings");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// redactions
			config = new TreeItemConfig(configInterface.getDefaultConfiguration(), appName, "redactions");
			config.setName("admin_redactions");
			config.setIconClass("adminIconRedactions");
			config.setTabClass("ecm.widget.admin.TabRedactions");
			config.setTreeItemClass("ecm.widget.admin.model.NavigatorAdminObject");
			list.add(config);
			configInterface.removeConfigurationFromCache(config);

			// Reached only when every entry was built without an exception, so the mediator
			// receives either the full list or no list at all.
			mediator.setTreeItemConfigs(list);

		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
		}
		// Runs whether the list was set or an error was recorded, so the client always gets a JSON
		// response.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Create the mediator
	 * 
	 * @param request
	 * @return BaseMediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {

		// Stored under the same "mediator" request attribute as in the other configuration actions
		// that create their mediator this way.
		AdminTreeDataMediator baseMediator = new AdminTreeDataMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	/**
	 * Left empty, so nothing extra is recorded for logFDC.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}

}
