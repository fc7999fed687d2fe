/*
 * Declares a next-page action for the datacapRepoType server type, global and single-item, with
 * the page_next_16.png icon and an empty privilege string.
 */
package com.ibm.ecm.datacap.web.action.verify;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class NextPagePluginAction extends PluginAction {
	
	public String getId() {
		return "NextPagePluginAction";
	}
	
	
	public String getActionFunction() {
		return "nextPagePluginAction";
	}
	
	
	public String getIcon() {
		return  "page_next_16.png";
	}
	
	
	/**
	 * The key is "NextPagePluginAction.action", so it pairs with the previous-page action's
	 * "PrevPagePluginAction.action".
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
