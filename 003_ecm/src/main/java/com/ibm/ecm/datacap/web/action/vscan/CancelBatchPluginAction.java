/*
 * Describes one plugin action to the host framework through constant getters. Only its display
 * name is looked up per locale from DCResources.
 */
package com.ibm.ecm.datacap.web.action.vscan;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class CancelBatchPluginAction extends PluginAction {

	@Override
	public String getId() {
		// The id equals the simple class name. That is the same string the VScan client toolbar
		// menu lists, so renaming this class breaks that menu entry.
		return CancelBatchPluginAction.class.getSimpleName();
	}

	@Override
	public String getActionFunction() {
		return "cancelBatchPluginAction";
	}

	@Override
	public String getIcon() {
		return "hold_16.png";
	}

	@Override
	public String getName(Locale locale) {
		// Looks up the key "CancelBatchPluginAction.action" for the given locale.
		return DCResources.getStringByKey(getClass().getSimpleName() + ".action", locale);
	}

	@Override
	public String getPrivilege() {
		return "privViewDoc";
	}

	@Override
	public String getServerTypes() {
		return "datacapRepoType";
	}

	public boolean isMultiDoc()
	{
		return false;
	}

	public boolean isGlobal()
	{
		return true;
	}
}
