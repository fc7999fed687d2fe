/*
 * Declares a batch refresh action for the datacapRepoType server type, marked global and
 * single-item, with a localized label and the shared datacapweb.action.DCAction client model.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class RefreshBatchPluginAction extends PluginAction {
	
	public String getId() {
		return "RefreshBatchPluginAction";
	}
	
	
	/**
	 * The function name starts in lower case while getId starts in upper case, so the two strings
	 * are not interchangeable.
	 */
	public String getActionFunction() {
		return "refreshBatchPluginAction";
	}
	
	
	public String getIcon() {
		return "refreshBatchPluginAction.gif";
	}
	
	
	/**
	 * Resolves the key "RefreshBatchPluginAction.action" for the given locale.
	 */
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".action", locale);
	}

	
	public String getPrivilege() {
		return "jobMonitorView";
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


	public String getActionModelClass() {
		return "datacapweb.action.DCAction";
	}
}
