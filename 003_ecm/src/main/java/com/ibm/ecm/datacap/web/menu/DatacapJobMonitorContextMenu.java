/*
 * Defines the default job monitor context menu, offering five batch and job action ids. It is
 * bound to "DatacapJobMonitorContextMenuType", the id of DatacapJobMonitorContextMenuType.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class DatacapJobMonitorContextMenu extends PluginMenu {

	@Override
	public String getDescription(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".desc", locale);
	}

	@Override
	public String getId() {
		return "DefaultDatacapJobMonitorContextMenuType";
	}

	@Override
	public PluginMenuItem[] getMenuItems() {
		// These are the same five ids, in the same order, as in DatacapJobMonitorToolbarMenu. A
		// change here is not mirrored there.
		return new PluginMenuItem[] {
				new PluginMenuItem("ExecuteBatchPluginAction"),
				new PluginMenuItem("EditJobPluginAction"),
				new PluginMenuItem("EditBatchPluginAction"),
				new PluginMenuItem("DeleteBatchPluginAction"),
				new PluginMenuItem("ViewBatchHistoryPluginAction")
		};
	}

	@Override
	public String getMenuType() {
		return "DatacapJobMonitorContextMenuType";
	}

	@Override
	public String getName(Locale locale) {
		// The key is "DatacapJobMonitorContextMenu.menu", distinct from the menu type's
		// "DatacapJobMonitorContextMenuType.menu".
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

}
