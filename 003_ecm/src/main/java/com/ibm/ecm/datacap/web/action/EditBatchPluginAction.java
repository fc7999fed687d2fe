/*
 * Describes the edit-batch action: client function editBatchPluginAction, icon
 * editBatchPluginAction.gif, client model datacapweb.action.EditBatchAction, single item, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class EditBatchPluginAction extends PluginAction{

	@Override
	public String getId() {
		return "EditBatchPluginAction";
	}
		
	@Override
	public String getActionFunction() {
		return "editBatchPluginAction";
	}
	
	@Override
	public String getIcon() {
		return "editBatchPluginAction.gif";
	}
	
	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".action", locale);
	}
	
	/**
	 * Two comma-separated privileges; the second, jobMonitorBatchAttributeChange, is named only by
	 * this action in this document, while jobMonitorView is shared with the delete and
	 * quick-launch actions.
	 */
	@Override
	public String getPrivilege() {
		return "jobMonitorView,jobMonitorBatchAttributeChange";
	}
	
	@Override
	public String getServerTypes(){
		return "datacapRepoType";
	}
	@Override
	public boolean isMultiDoc() {
		return false;
	}

	@Override
	public boolean isGlobal() {
		return true;
	}
	
	@Override
	public String getActionModelClass() {
		return "datacapweb.action.EditBatchAction";
	}
}
