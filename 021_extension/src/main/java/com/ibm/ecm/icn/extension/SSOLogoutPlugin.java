/*
 * Registers the SSO logout plugin with the host framework by naming its client script, Dojo
 * module, stylesheet and configuration pane, and by supplying one logout action, one replacement
 * banner menu and one desktop response filter. The public id field is shared with the response
 * filter, which uses it as the key for this plugin's settings, so changing it also changes where
 * the client finds them.
 */
package com.ibm.ecm.icn.extension;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginResponseFilter;

import java.util.Locale;

/**
* For details of plugin and plugin components, follow ICN documentation
* 
*/

public class SSOLogoutPlugin extends Plugin {
	
	// add this plugin ID to static variable, so can resue in other classes
	public static String ssoLogoutPluginId = "SSOLogoutPlugin";
	
	@Override
	public String getId() {
		
		return ssoLogoutPluginId;
	}

	@Override
	public String getName(Locale locale) {
		return "SSO Logout Plugin"; 
	}

	@Override
	public String getVersion() {
		return "3.0.12.0"; 
	}

	@Override
	public String getScript() {
		return "SSOLogoutPlugin.js";
	}

	@Override
	public String getDojoModule() {
		return "ssoLogoutPluginDojo";
	}

	@Override
	public String getCSSFileName() {
		return "SSOLogoutPlugin.css";
	}

	@Override
	public String getConfigurationDijitClass() {
		return "ssoLogoutPluginDojo.ConfigurationPane";
	}

	@Override
	public PluginAction[] getActions() {
		return new PluginAction[] { new SSOLogoutAction() };
	}

	@Override
	public PluginMenu[] getMenus() {
		// The banner user session context menu is replaced by one listing Help, ChangeLocale and
		// SSOLogoutAction, in that order.
		PluginMenu[] modifiedMenus = { new BannerUserSessionSSOLogoutMenu() };
		return modifiedMenus;
	}

	@Override
	public PluginResponseFilter[] getResponseFilters() {
		
		return new PluginResponseFilter[] { new SSOLogoutPluginDesktopResponseFilter() };
	}

}
