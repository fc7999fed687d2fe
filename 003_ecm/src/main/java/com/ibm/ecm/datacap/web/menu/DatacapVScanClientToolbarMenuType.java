/*
 * Declares the toolbar menu type "DCVScanClientToolbarMenuType" that DatacapVScanClientToolbarMenu
 * binds to, with the name and tooltip from DCResources.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenuType;

import java.util.Locale;

public class DatacapVScanClientToolbarMenuType  extends PluginMenuType {

	@Override
	public String getId() {
		return "DCVScanClientToolbarMenuType";
	}

	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

	@Override
	public String getTooltip(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".tooltip", locale);
	}

	@Override
	public boolean isToolbar() {
		// Returning true places this among the toolbar types rather than the context menus.
		return true;
	}

}
