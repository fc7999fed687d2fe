/*
 * Defines the default VScan client toolbar with three action ids. It is bound to
 * "DCVScanClientToolbarMenuType", the id of DatacapVScanClientToolbarMenuType.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class DatacapVScanClientToolbarMenu extends PluginMenu {

	@Override
	public String getDescription(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".desc", locale);
	}

	@Override
	public String getId() {
		// This menu id is distinct from the type id returned by getMenuType.
		return "DefaultDCVScanClientToolbarMenuType";
	}

	@Override
	public PluginMenuItem[] getMenuItems() {
		// "CancelBatchPluginAction" is the id that CancelBatchPluginAction returns from
		// getSimpleName(), so this entry follows that class's name.
		return new PluginMenuItem[] {
				new PluginMenuItem("SubmitBatchPluginAction"),
				new PluginMenuItem("HoldBatchPluginAction"),
				new PluginMenuItem("CancelBatchPluginAction")
		};
	}

	@Override
	public String getMenuType() {
		return "DCVScanClientToolbarMenuType";
	}

	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

}
