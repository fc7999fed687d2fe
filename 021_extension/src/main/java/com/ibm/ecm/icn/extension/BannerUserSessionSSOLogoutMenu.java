package com.ibm.ecm.icn.extension;

import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

/**
 * This class provides a custome version of the default banner user session menu 
 * which includes this plugin's SSO logout action.
 */
public class BannerUserSessionSSOLogoutMenu extends PluginMenu {

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginComponent#getId() 
	 */
	public String getId() {
		// Component id of this menu, kept apart from the menu type it stands in for.
		return "BannerUserSessionSSOLogoutMenu";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginComponent#getName(java.util.Locale)
	 */
	public String getName(Locale locale) {
		return "Banner User Session SSO Logout Menu";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginComponent#getDescription(java.util.Locale)
	 */
	public String getDescription(Locale locale) {
		return "Provides a new version of the default banner user session context menu, including the new SSO logout action.";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginMenu#getMenuType()
	 */
	public String getMenuType() {
		
		// Names the banner user session menu type this menu takes the place of. getMenuItems lists
		// every entry, so the menu shows only Help, ChangeLocale and SSOLogoutAction, in that
		// order.
		return "BannerUserSessionContextMenu";
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.extension.PluginMenu#getMenuItems()
	 */
	public PluginMenuItem[] getMenuItems() {
        // modify the original banner menu, add SSOLogoutAction
		return new PluginMenuItem[] { 
				new PluginMenuItem("Help"), 
                new PluginMenuItem("ChangeLocale"), 
                new PluginMenuItem("SSOLogoutAction")
		};
	}

}
