/*
 * Declares the toolbar menu type "DatacapJobMonitorToolbarMenuType" that
 * DatacapJobMonitorToolbarMenu names as its menu type. The name and tooltip come from DCResources.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenuType;

import java.util.Locale;

public class DatacapJobMonitorToolbarMenuType extends PluginMenuType {

	@Override
	public String getId() {
		return "DatacapJobMonitorToolbarMenuType";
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
		// Returning true marks this as a toolbar, whereas the job monitor context type returns
		// false.
		return true;
	}

}
