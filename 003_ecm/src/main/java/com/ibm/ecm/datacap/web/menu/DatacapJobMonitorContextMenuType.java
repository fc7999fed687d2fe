/*
 * Declares the context menu type "DatacapJobMonitorContextMenuType" used by
 * DatacapJobMonitorContextMenu, with a localized name and tooltip from DCResources.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenuType;

import java.util.Locale;

public class DatacapJobMonitorContextMenuType extends PluginMenuType {

	@Override
	public String getId() {
		return "DatacapJobMonitorContextMenuType";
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
		// Returning false makes this a context menu type, unlike the toolbar types beside it.
		return false;
	}

}
