/*
 * Defines the default quick launch toolbar, listing six quick launch action ids. It is bound to
 * "DatacapQuickLaunchToolbarMenuType", the id declared by DatacapQuickLaunchToolbarMenuType.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class DatacapQuickLaunchToolbarMenu extends PluginMenu {

	@Override
	public String getDescription(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".desc", locale);
	}

	@Override
	public String getId() {
		// The menu's own id differs from its type id by the "Default" prefix. Both are fixed
		// strings, not derived from the class name.
		return "DefaultDatacapQuickLaunchToolbarMenuType";
	}

	@Override
	public PluginMenuItem[] getMenuItems() {
		return new PluginMenuItem[] {
				new PluginMenuItem("QuickLaunchScanPluginAction"),
				new PluginMenuItem("QuickLaunchUploadPluginAction"),
				new PluginMenuItem("QuickLaunchClassifyPluginAction"),
				new PluginMenuItem("QuickLaunchVerifyPluginAction"),
				new PluginMenuItem("QuickLaunchJobMonitorPluginAction"),
				new PluginMenuItem("QuickLaunchTaskListPluginAction")
		};
	}

	@Override
	public String getMenuType() {
		return "DatacapQuickLaunchToolbarMenuType";
	}

	@Override
	public String getName(Locale locale) {
		// Looks up "DatacapQuickLaunchToolbarMenu.menu" for the locale.
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

}
