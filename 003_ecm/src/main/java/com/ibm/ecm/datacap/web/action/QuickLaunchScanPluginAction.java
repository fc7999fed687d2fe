/*
 * Describes the quick-launch scan action: client function equal to its id, client model
 * datacapweb.action.QuickLaunchScanAction, single item, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class QuickLaunchScanPluginAction extends PluginAction{

	@Override
	public String getId() {
		return "QuickLaunchScanPluginAction";
	}
	
	@Override
	public String getActionFunction() {
		return "QuickLaunchScanPluginAction";
	}
	
	/**
	 * No icon file name is given; the visual identifier this class supplies is the CSS classes
	 * from getIconClass.
	 */
	@Override
	public String getIcon() {
		return "";
	}
	
	@Override
	public String getName(Locale locale) {
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".action", locale);
	}
	
	/**
	 * Same two privileges as the delete-batch action.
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
		return "datacapweb.action.QuickLaunchScanAction";
	}
	
	/**
	 * Shared "quicklaunchIcons" class plus "scan", separated by a space.
	 */
	@Override
	public String getIconClass(){
		return "quicklaunchIcons scan";
	}
}
