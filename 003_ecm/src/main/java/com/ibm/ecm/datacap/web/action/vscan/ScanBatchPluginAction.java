/*
 * Describes one plugin action to the host framework through constant getters. Only its display
 * name is resolved per locale from DCResources.
 */
package com.ibm.ecm.datacap.web.action.vscan;

import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

public class ScanBatchPluginAction extends PluginAction {

	@Override
	public String getId() {
		return ScanBatchPluginAction.class.getSimpleName();
	}

	@Override
	public String getActionFunction() {
		return "scanBatchPluginAction";
	}

	@Override
	public String getIcon() {
		return "hold_16.png";
	}

	@Override
	public String getName(Locale locale) {
		// This uses getClass(), while getId uses the class literal. A subclass would therefore
		// change the resource key (here "ScanBatchPluginAction.action") but keep the id.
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
