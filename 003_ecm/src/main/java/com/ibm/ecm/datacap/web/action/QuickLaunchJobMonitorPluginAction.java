/*
 * Describes the quick-launch job monitor action: client function equal to its id, client model
 * datacapweb.action.QuickLaunchJobMonitorAction, icon monitor.png, single item, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class QuickLaunchJobMonitorPluginAction extends PluginAction{
	
	@Override
	public String getId() {
		return "QuickLaunchJobMonitorPluginAction";
	}
	
	@Override
	public String getActionFunction() {
		return "QuickLaunchJobMonitorPluginAction";
	}
	
	@Override
	public String getIcon() {
		return "monitor.png";
	}
	
	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".action", locale);
	}
	
	/**
	 * Requires the same two privileges as the delete-batch action.
	 */
	@Override
	public String getPrivilege() {
		return "jobMonitorView,jobMonitorDelete";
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
		return "datacapweb.action.QuickLaunchJobMonitorAction";
	}
	
	/**
	 * A single class "monitor", without the "quicklaunchIcons" prefix that the classify, scan,
	 * task list and upload quick-launch actions use.
	 */
	@Override
	public String getIconClass(){
		return "monitor";
	}
	
}
