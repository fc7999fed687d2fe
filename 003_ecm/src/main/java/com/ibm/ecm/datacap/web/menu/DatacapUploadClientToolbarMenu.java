/*
 * Defines the default upload client toolbar with submit, hold and abort action ids. It is bound to
 * "DCUploadClientToolbarMenuType", the id of DatacapUploadClientToolbarMenuType.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class DatacapUploadClientToolbarMenu extends PluginMenu {

	@Override
	public String getDescription(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".desc", locale);
	}

	@Override
	public String getId() {
		return "DefaultDCUploadClientToolbarMenuType";
	}

	@Override
	public PluginMenuItem[] getMenuItems() {
		return new PluginMenuItem[] {
				new PluginMenuItem("SubmitBatchPluginAction"),
				new PluginMenuItem("HoldBatchPluginAction"),
				new PluginMenuItem("AbortBatchPluginAction")
		};
	}

	@Override
	public String getMenuType() {
		// This uses the "DC" prefix, not the class name "DatacapUploadClientToolbarMenuType". It
		// must match that class's getId string, which it does.
		return "DCUploadClientToolbarMenuType";
	}

	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

}
