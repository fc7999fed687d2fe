/*
 * Describes the quick-launch upload action: client function equal to its id, client model
 * datacapweb.action.QuickLaunchUploadAction, single item, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class QuickLaunchUploadPluginAction extends PluginAction{
	
	@Override
	public String getId() {
		return "QuickLaunchUploadPluginAction";
	}
	
	@Override
	public String getActionFunction() {
		return "QuickLaunchUploadPluginAction";
	}
	
	/**
	 * The icon file name is spelled differently from the class name, starting with
	 * "UploadOperation".
	 */
	@Override
	public String getIcon() {
		return "UploadOperationPluginAction.gif";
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
		return "datacapweb.action.QuickLaunchUploadAction";
	}
	
	/**
	 * Shared "quicklaunchIcons" class plus "upload"; this action supplies both an icon file and
	 * icon classes.
	 */
	@Override
	public String getIconClass(){
		return "quicklaunchIcons upload";
	}
	
}
