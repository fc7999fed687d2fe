package com.ibm.ecm.icn.extension;

import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

/**
 * The SSO logout action of the banner user session menu (BannerUserSessionSSOLogoutMenu). The
 * client logs the user off and then opens the ssoLogoutUri that the desktop response filter puts
 * into the plugin settings.
 */
public class SSOLogoutAction extends PluginAction {

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginAction#getId()
	 */
	public String getId() {
		// Must match the menu item id in BannerUserSessionSSOLogoutMenu.
		return "SSOLogoutAction";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginAction#getName(java.util.Locale)
	 */
	public String getName(Locale locale) {
		return "SSO Logout";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginAction#getIcon()
	 */
	public String getIcon() {
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginAction#getPrivilege()
	 */
	public String getPrivilege() {
		// any signed-in user can log out
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginAction#isMultiDoc()
	 */
	public boolean isMultiDoc() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginAction#isGlobal()
	 */
	public boolean isGlobal() {
		// the banner menu acts without any selected item
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginAction#getActionFunction()
	 */
	public String getActionFunction() {
		// defined by the plugin script SSOLogoutPlugin.js
		return "ssoLogoutAction";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginAction#getServerTypes()
	 */
	public String getServerTypes() {
		// all repository types
		return "";
	}

}
