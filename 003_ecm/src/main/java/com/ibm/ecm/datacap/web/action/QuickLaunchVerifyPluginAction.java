/*
 * Describes one menu action to the plugin framework through fixed return values: ID, function
 * name, icon, a localized label, privileges, the datacapRepoType server type, single-item scope,
 * global placement and a client-side model class.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class QuickLaunchVerifyPluginAction extends PluginAction {

	public String getId() {
		return "QuickLaunchVerifyPluginAction";
	}

	public String getActionFunction() {
		return "QuickLaunchVerifyPluginAction";
	}

	public String getIcon() {
		return "verify_operation.png";
	}

	/**
	 * The lookup key is the simple class name plus ".action", here
	 * "QuickLaunchVerifyPluginAction.action", so renaming the class changes which resource string
	 * is used.
	 */
	public String getName(Locale locale) {
		return DCResources.getStringByKey(getClass().getSimpleName() + ".action", locale);
	}

	/**
	 * Two privilege names packed into one comma-separated string.
	 */
	public String getPrivilege() {
		return "jobMonitorView,jobMonitorDelete";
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
		return "datacapweb.action.QuickLaunchVerifyAction";
	}
	
	public String getIconClass() {
		return "quicklaunchIcons verify";
	}

}
