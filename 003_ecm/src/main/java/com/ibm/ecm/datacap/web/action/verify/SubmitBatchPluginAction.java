/*
 * Declares a submit-batch action for the datacapRepoType server type, global and single-item,
 * showing submitBatchPluginAction.gif and returning an empty privilege string.
 */
package com.ibm.ecm.datacap.web.action.verify;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class SubmitBatchPluginAction extends PluginAction {
	
	public String getId() {
		return "SubmitBatchPluginAction";
	}
	
	
	public String getActionFunction() {
		return "submitBatchPluginAction";
	}
	
	
	public String getIcon() {
		return "submitBatchPluginAction.gif";
	}
	
	
	/**
	 * The key becomes "SubmitBatchPluginAction.action" and is resolved against the locale passed
	 * in.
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
