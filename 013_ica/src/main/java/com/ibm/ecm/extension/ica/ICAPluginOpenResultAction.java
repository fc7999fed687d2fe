/*
 * Defines the one action on the search-result menu, matched there by its id
 * ICAPluginOpenSearchResult; it has no action function or icon, borrows its label from a shared
 * host message key, returns false for isMultiDoc and isGlobal, and names ica/OpenResultAction as
 * its client model class.
 */
package com.ibm.ecm.extension.ica;

import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.util.MessageUtil;

import java.util.Locale;

public class ICAPluginOpenResultAction extends PluginAction {
	public String getId() {
		return "ICAPluginOpenSearchResult";
	}
	
	public String getActionFunction() {
		return "";
	}
	
	public String getIcon() {
		return null;
	}
	
	public String getName(Locale locale) {
		return MessageUtil.getMessage(locale, "action.View.label");
	}
	
	public String getPrivilege() {
		return "";
	}
	
	public String getServerTypes() {
		return "";
	}
	
	public boolean isMultiDoc() {
		return false;
	}
	
	public boolean isGlobal() {
		return false;
	}
	
	public String getActionModelClass() {
		return "ica/OpenResultAction";
	}
}
