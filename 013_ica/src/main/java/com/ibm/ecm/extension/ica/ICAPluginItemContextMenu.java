/*
 * Defines the search-result context menu with one entry, the ICAPluginOpenSearchResult id that
 * ICAPluginOpenResultAction returns; getMenuType returns ICAPluginItemContextMenuType's id so they
 * pair, and every locale gets the same menu.
 */
package com.ibm.ecm.extension.ica;

import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;

import java.util.Locale;

public class ICAPluginItemContextMenu extends PluginMenu {
	public String getId() {
		return "DefaultICAPluginItemContextMenu";
	}
	
	public String getName(Locale locale) {
		return "ICAPlugin Item Context Menu";
	}
	
	public String getMenuType() {
		return "ICAPluginItemContextMenu";
	}
	
	public PluginMenuItem[] getMenuItems(Locale locale) {		
		return new PluginMenuItem[] {
			     new PluginMenuItem("ICAPluginOpenSearchResult")
			  };
	}
	
	public String getDescription(Locale locale) {
		return "ICA Plugin context menu for search results";
	}
}
