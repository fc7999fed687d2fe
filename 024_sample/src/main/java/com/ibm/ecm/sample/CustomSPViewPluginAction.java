/*
 * Declares a single-document, non-global action for P8 repositories that requires the privViewDoc
 * privilege and runs the client function customSPViewPluginAction.
 */
package com.ibm.ecm.sample;

import com.ibm.ecm.extension.PluginAction;

import java.util.Locale;

/**
 * Action that opens the custom step processor view on the current page.
 */
public class CustomSPViewPluginAction extends PluginAction {

	public String getId() {
		return "CustomSPViewPluginAction";
	}

	/**
	 * This name must match a function defined in the plug-in's client script.
	 */
	public String getActionFunction() {
		return "customSPViewPluginAction";
	}

	public String getIcon() {
		return "";
	}

	public String getName(Locale locale) {
		return "Open on this page";
	}

	public String getPrivilege() {
		return "privViewDoc";
	}

	public String getServerTypes() {
		return "p8";
	}

	public boolean isMultiDoc() {
		return false;
	}

	public boolean isGlobal() {
		return false;
	}
}
