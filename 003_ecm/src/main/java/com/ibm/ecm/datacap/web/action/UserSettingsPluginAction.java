/*
 * Declares a user settings action for the datacapRepoType server type that returns an empty icon
 * and an empty privilege string and, unlike the other actions here, names no action model class.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class UserSettingsPluginAction extends PluginAction {
	
	public String getId() {
		return "UserSettingsPluginAction";
	}
	
	
	public String getActionFunction() {
		return "userSettingsPluginAction";
	}
	
	
	public String getIcon() {
		return "";
	}
	
	
	/**
	 * The label key is built from the runtime class name, so a subclass would look up its own key
	 * rather than "UserSettingsPluginAction.action".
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
