/*
 * Describes the GrabPenging action: client function grabPengingPluginAction, client model
 * datacapweb.action.GrabPendingAction, single item, global.
 */
package com.ibm.ecm.datacap.web.action;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class GrabPengingPluginAction extends PluginAction{

	@Override
	public String getId() {
		return "GrabPengingPluginAction";
	}
	
	@Override
	public String getActionFunction() {
		return "grabPengingPluginAction";
	}
	
	/**
	 * No icon file is given, and this class has no getIconClass override.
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
	 * Empty privilege string, so this action lists no privileges.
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
		return "datacapweb.action.GrabPendingAction";
	}
}
