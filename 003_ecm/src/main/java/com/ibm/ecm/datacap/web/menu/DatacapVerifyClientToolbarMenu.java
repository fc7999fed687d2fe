/*
 * Defines the default verify client toolbar: the six classify toolbar action ids plus two more. It
 * is bound to "DCVerifyClientToolbarMenuType", the id of DatacapVerifyClientToolbarMenuType.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class DatacapVerifyClientToolbarMenu extends PluginMenu {

	@Override
	public String getDescription(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".desc", locale);
	}

	@Override
	public String getId() {
		return "DefaultDCVerifyClientToolbarMenuType";
	}

	@Override
	public PluginMenuItem[] getMenuItems() {
		// The first six ids match DatacapClassifyClientToolbarMenu in the same order;
		// "NextLCPluginAction" and "ValidatePluginAction" follow.
		return new PluginMenuItem[] {
				new PluginMenuItem("SubmitBatchPluginAction"),
				new PluginMenuItem("HoldBatchPluginAction"),
				new PluginMenuItem("PrevPagePluginAction"),
				new PluginMenuItem("NextPagePluginAction"),
				new PluginMenuItem("PrevErrPluginAction"),
				new PluginMenuItem("NextErrPluginAction"),
				new PluginMenuItem("NextLCPluginAction"),
				new PluginMenuItem("ValidatePluginAction")
		};
	}

	@Override
	public String getMenuType() {
		// This must stay equal to DatacapVerifyClientToolbarMenuType.getId for the two to pair up.
		return "DCVerifyClientToolbarMenuType";
	}

	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

}
