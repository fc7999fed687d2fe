/*
 * Describes the edit-job action: client function editJobPluginAction, icon
 * editJobPluginAction.gif, client model datacapweb.action.EditJobAction, single item, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class EditJobPluginAction extends PluginAction{

	@Override
	public String getId() {
		return "EditJobPluginAction";
	}
		
	@Override
	public String getActionFunction() {
		return "editJobPluginAction";
	}
	
	@Override
	public String getIcon() {
		return "editJobPluginAction.gif";
	}
	
	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".action", locale);
	}
	
	/**
	 * Three comma-separated privileges covering status, priority or operator, and job attribute
	 * changes. Unlike the batch actions, this list does not include jobMonitorView.
	 */
	@Override
	public String getPrivilege() {
		return "jobMonitorStatusChange,jobMonitorPriorityOperatorChange,jobMonitorJobAttributeChange";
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
		return "datacapweb.action.EditJobAction";
	}
}
