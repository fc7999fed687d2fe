/*
 * Declares a non-toolbar menu type whose id, ICAPluginItemContextMenu, is the value
 * ICAPluginItemContextMenu returns from getMenuType; its name and tooltip ignore the locale.
 */
package com.ibm.ecm.extension.ica;

import com.ibm.ecm.extension.PluginMenuType;

import java.util.Locale;

public class ICAPluginItemContextMenuType extends PluginMenuType {
	public String getId() {
		return "ICAPluginItemContextMenu";
	}
	
	public String getName(Locale locale) {
		return "ICA Plugin Item Context Menu Type";
	}
	
	public boolean isToolbar() {
		return false;
	}
	
	public String getTooltip(Locale locale) {
		return "ICA Plugin results context menu type";
	}
}
