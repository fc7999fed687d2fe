/*
 * Declares an integrity check action for the datacapRepoType server type, global and single-item,
 * with an empty icon name, no privilege names and a resource-bundle label.
 */
package com.ibm.ecm.datacap.web.action.verify;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class CheckIntegrityPluginAction extends PluginAction {
	
	public String getId() {
		return "CheckIntegrityPluginAction";
	}
	
	
	public String getActionFunction() {
		return "checkIntegrityPluginAction";
	}
	
	
	public String getIcon() {
		return "";
	}
	
	
	/**
	 * The key becomes "CheckIntegrityPluginAction.action"; the class name and the resource entry
	 * must stay in step.
	 */
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".action", locale);
	}

	
	public String getPrivilege() {
		return "";
	}

	
	public String getServerTypes() {
		return "datacapRepoType";
	}
	
	
	public boolean isMultiDoc() {
		return false;
	}
	
	
	public boolean isGlobal() {
		return true;
	}
}
