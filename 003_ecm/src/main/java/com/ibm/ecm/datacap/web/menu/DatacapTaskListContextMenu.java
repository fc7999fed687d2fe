/*
 * Defines the default task list context menu with two action ids. It is bound to
 * "DatacapTaskListContextMenuType", the id that DatacapTaskListContextMenuType declares.
 */
package com.ibm.ecm.datacap.web.menu;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class DatacapTaskListContextMenu extends PluginMenu {

	@Override
	public String getDescription(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".desc", locale);
	}

	@Override
	public String getId() {
		// This is a fixed string, not derived from the class name as the action ids are.
		return "DefaultDatacapTaskListContextMenuType";
	}

	@Override
	public PluginMenuItem[] getMenuItems() {
		// These are a subset of the task list toolbar's three ids; the toolbar adds
		// "GrabPengingPluginAction" between these two.
		return new PluginMenuItem[] {
				new PluginMenuItem("ExecuteBatchPluginAction"),
				new PluginMenuItem("ViewBatchHistoryPluginAction")
		};
	}

	@Override
	public String getMenuType() {
		return "DatacapTaskListContextMenuType";
	}

	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".menu", locale);
	}

}
