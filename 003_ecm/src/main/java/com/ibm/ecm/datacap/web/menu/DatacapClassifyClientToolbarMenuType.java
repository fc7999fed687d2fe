/*
 * Declares the toolbar menu type "DCClassifyClientToolbarMenuType" that
 * DatacapClassifyClientToolbarMenu fills. Its name and tooltip are looked up under keys such as
 * "DatacapClassifyClientToolbarMenuType.menu".
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenuType;

import java.util.Locale;

public class DatacapClassifyClientToolbarMenuType extends PluginMenuType {

	@Override
	public String getId() {
		return "DCClassifyClientToolbarMenuType";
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
		// Returning true marks this type as a toolbar rather than a context menu.
		return true;
	}

}
