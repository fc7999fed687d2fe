/*
 * Describes the quick-launch task list action: client function equal to its id, client model
 * datacapweb.action.QuickLaunchTaskListAction, single item, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class QuickLaunchTaskListPluginAction extends PluginAction{
	
	@Override
	public String getId() {
		return "QuickLaunchTaskListPluginAction";
	}
	
	@Override
	public String getActionFunction() {
		return "QuickLaunchTaskListPluginAction";
	}
	
	/**
	 * No icon file name; only the CSS classes in getIconClass identify it visually.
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
	 * Unlike the other quick-launch actions here, this one lists no privileges.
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

	@Override
	public boolean isGlobal() {
		return true;
	}
	
	@Override
	public String getActionModelClass() {
		return "datacapweb.action.QuickLaunchTaskListAction";
	}
	
	/**
	 * Shared "quicklaunchIcons" class plus "tasklist", separated by a space.
	 */
	@Override
	public String getIconClass(){
		return "quicklaunchIcons tasklist";
	}
}
