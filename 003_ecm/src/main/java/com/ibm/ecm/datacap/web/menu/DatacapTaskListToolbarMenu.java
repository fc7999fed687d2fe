/*
 * Defines the default task list toolbar with three action ids. It is bound to
 * "DatacapTaskListToolbarMenuType", the id of DatacapTaskListToolbarMenuType.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class DatacapTaskListToolbarMenu extends PluginMenu {

	@Override
	public String getDescription(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".desc", locale);
	}

	@Override
	public String getId() {
		return "DefaultDatacapTaskListToolbarMenuType";
	}

	@Override
	public PluginMenuItem[] getMenuItems() {
		// Each string refers to an action by its id, so it must match that action's getId
		// character for character.
		return new PluginMenuItem[] {
				new PluginMenuItem("ExecuteBatchPluginAction"),
				new PluginMenuItem("GrabPengingPluginAction"),
				new PluginMenuItem("ViewBatchHistoryPluginAction")
		};
	}

	@Override
	public String getMenuType() {
		return "DatacapTaskListToolbarMenuType";
	}

	@Override
	public String getName(Locale locale) {
		// The key is "DatacapTaskListToolbarMenu.menu".
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

}
