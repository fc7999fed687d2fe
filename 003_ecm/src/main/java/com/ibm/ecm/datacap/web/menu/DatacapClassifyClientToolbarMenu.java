/*
 * Defines the default classify client toolbar: six action ids in listed order, attached to the
 * menu type "DCClassifyClientToolbarMenuType", which DatacapClassifyClientToolbarMenuType returns
 * as its id.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class DatacapClassifyClientToolbarMenu extends PluginMenu {

	@Override
	public String getDescription(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".desc", locale);
	}

	@Override
	public String getId() {
		return "DefaultDCClassifyClientToolbarMenuType";
	}

	@Override
	public PluginMenuItem[] getMenuItems() {
		// A new array is built on every call. Each string names an action by its id.
		return new PluginMenuItem[] {
				new PluginMenuItem("SubmitBatchPluginAction"),
				new PluginMenuItem("HoldBatchPluginAction"),
				new PluginMenuItem("PrevPagePluginAction"),
				new PluginMenuItem("NextPagePluginAction"),
				new PluginMenuItem("PrevErrPluginAction"),
				new PluginMenuItem("NextErrPluginAction")
		};
	}

	@Override
	public String getMenuType() {
		// This must stay equal to the menu type's getId, or this menu no longer pairs with that
		// toolbar type.
		return "DCClassifyClientToolbarMenuType";
	}

	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

}
