package com.ibm.ecm.jaxrs.actionsconfig;

import java.io.Serializable;

public class ActionDefinition implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String actionPath;
	public String actionType;
	public String formName;
	
	public ActionDefinition(String actionPath, String actionType) {
		this(actionPath, actionType, null);
	}
	public ActionDefinition(String actionPath, String actionType, String formName) {
		this.actionPath = actionPath;
		this.actionType = actionType;
		this.formName = formName;
	}
	
	@Override
	public String toString() {
		return ("ActionDefinition[" + actionPath + "," + actionType + "] "
				+ ((formName != null) ? "ff" : ""));
	}
}
