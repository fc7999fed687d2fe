/*
 * Declares a batch history action for the datacapRepoType server type, global and single-item,
 * that asks for the jobMonitorView privilege and uses the shared datacapweb.action.DCAction client
 * model.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class ViewBatchHistoryPluginAction extends PluginAction {
	
	public String getId() {
		return "ViewBatchHistoryPluginAction";
	}
	
	
	public String getActionFunction() {
		return "viewBatchHistoryPluginAction";
	}
	
	
	public String getIcon() {
		return "viewBatchHistoryPluginAction.gif";
	}
	
	
	/**
	 * Reads the label stored under "ViewBatchHistoryPluginAction.action" for the caller's locale.
	 */
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".action", locale);
	}
	
	
	/**
	 * A single privilege name, the same one the refresh action returns.
	 */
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
