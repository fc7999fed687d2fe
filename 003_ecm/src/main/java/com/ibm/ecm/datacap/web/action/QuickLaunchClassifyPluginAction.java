/*
 * Describes the quick-launch classify action: client model
 * datacapweb.action.QuickLaunchClassifyAction, icon classify_operation.png, single item, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class QuickLaunchClassifyPluginAction extends PluginAction{
	
	@Override
	public String getId() {
		return "QuickLaunchClassifyPluginAction";
	}
	
	/**
	 * The function name matches the id exactly, capital Q included, unlike the lower-camel names
	 * of the job-monitor actions.
	 */
	@Override
	public String getActionFunction() {
		return "QuickLaunchClassifyPluginAction";
	}
	
	@Override
	public String getIcon() {
		return "classify_operation.png";
	}
	
	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".action", locale);
	}
	
	/**
	 * Uses the same two privileges as the delete-batch action.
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
		return "datacapweb.action.QuickLaunchClassifyAction";
	}
	
	/**
	 * Two space-separated CSS classes: the shared "quicklaunchIcons" and "classify".
	 */
	@Override
	public String getIconClass(){
		return "quicklaunchIcons classify";
	}
}
