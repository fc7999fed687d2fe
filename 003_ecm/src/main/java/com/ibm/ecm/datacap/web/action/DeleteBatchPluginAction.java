/*
 * Describes the delete-batch action: client function deleteBatchPluginAction, icon
 * deleteBatchPluginAction.gif, model class datacapweb.action.DCAction, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class DeleteBatchPluginAction extends PluginAction{

	@Override
	public String getId() {
		return "DeleteBatchPluginAction";
	}
	
	@Override
	public String getActionFunction() {
		return "deleteBatchPluginAction";
	}
	
	@Override
	public String getIcon() {
		return "deleteBatchPluginAction.gif";
	}
	
	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".action", locale);
	}
	
	/**
	 * Comma-separated privilege names: jobMonitorView and jobMonitorDelete.
	 */
	@Override
	public String getPrivilege() {
		return "jobMonitorView,jobMonitorDelete";
	}
	
	@Override
	public String getServerTypes(){
		return "datacapRepoType";
	}
	/**
	 * The only action in this package shown here whose isMultiDoc returns true; every other one
	 * returns false.
	 */
	@Override
	public boolean isMultiDoc() {
		return true;
	}

	@Override
	public boolean isGlobal() {
		return true;
	}
	
	@Override
	public String getActionModelClass() {
		return "datacapweb.action.DCAction";
	}
}
