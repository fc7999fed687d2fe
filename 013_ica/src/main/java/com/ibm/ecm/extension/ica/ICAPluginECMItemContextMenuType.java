/*
 * Declares a non-toolbar menu type with id ICAPluginECMItemContextMenu, which
 * ICAPluginECMItemContextMenu names in getMenuType; its name and tooltip are fixed English text
 * for every locale.
 */
package com.ibm.ecm.extension.ica;

import com.ibm.ecm.extension.PluginMenuType;

import java.util.Locale;

public class ICAPluginECMItemContextMenuType extends PluginMenuType {
	public String getId() {
		return "ICAPluginECMItemContextMenu";
	}
	
	public String getName(Locale locale) {
		return "ICA Plugin ECM Item Context Menu Type";
	}
	
	public boolean isToolbar() {
		return false;
	}
	
	public String getTooltip(Locale locale) {
		return "ICA Plugin context menu type for Enterprise Content Management results";
	}
}
