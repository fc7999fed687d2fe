/*
 * Describes the execute-batch action: client function executeBatchPluginAction, client model
 * datacapweb.action.ExecuteBatchAction, single item.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class ExecuteBatchPluginAction extends PluginAction{

	@Override
	public String getId() {
		return "ExecuteBatchPluginAction";
	}
	
	@Override
	public String getActionFunction() {
		return "executeBatchPluginAction";
	}
	
	/**
	 * Reuses the view-batch-history icon file rather than having its own.
	 */
	@Override
	public String getIcon() {
		return "viewBatchHistoryPluginAction.gif";
	}
	
	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".action", locale);
	}
	
	@Override
	public String getPrivilege() {
		return "";
	}
	
	@Override
	public String getServerTypes(){
		return "datacapRepoType";
	}
	@Override
	public boolean isMultiDoc() {
		return false;
	}

	/**
	 * The only action shown in this document whose isGlobal returns false.
	 */
	@Override
	public boolean isGlobal() {
		return false;
	}
	
	@Override
	public String getActionModelClass() {
		return "datacapweb.action.ExecuteBatchAction";
	}
}
