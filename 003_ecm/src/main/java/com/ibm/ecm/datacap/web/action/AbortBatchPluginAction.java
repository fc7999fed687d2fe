/*
 * Describes the abort-batch action to the host framework: client function abortBatchPluginAction,
 * icon hold_16.png, server type datacapRepoType, one item at a time, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class AbortBatchPluginAction extends PluginAction{

	@Override
	public String getId() {
		return "AbortBatchPluginAction";
	}
	
	@Override
	public String getActionFunction() {
		return "abortBatchPluginAction";
	}
	
	@Override
	public String getIcon() {
		return "hold_16.png";
	}
	
	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".action", locale);
	}
	
	/**
	 * The empty string lists no privileges, whereas the job-monitor actions list theirs
	 * comma-separated.
	 */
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
	 * There is no getActionModelClass override, unlike the other actions in this package shown
	 * here.
	 */
	@Override
	public boolean isGlobal() {
		return true;
	}
}
