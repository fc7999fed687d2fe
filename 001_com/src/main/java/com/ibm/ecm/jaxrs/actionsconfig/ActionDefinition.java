package com.ibm.ecm.jaxrs.actionsconfig;

import java.io.Serializable;

public class ActionDefinition implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String actionPath;
	public String actionType;
	public String formName;
	/** The event sent when the action has run; null for none. */
	private transient EventDefinition<?> eventDefinition;
	
	public ActionDefinition(String actionPath, String actionType) {
		this(actionPath, actionType, null);
	}
	public ActionDefinition(String actionPath, String actionType, String formName) {
		this.actionPath = actionPath;
		this.actionType = actionType;
		this.formName = formName;
	}
	public ActionDefinition(String actionPath, String actionType, String formName, EventDefinition<?> eventDefinition) {
		this(actionPath, actionType, formName);
		this.eventDefinition = eventDefinition;
	}
	
	/**
	 * @return the event sent when the action has run, or null
	 */
	public EventDefinition<?> eventDefinition() {
		return eventDefinition;
	}
	
	@Override
	public String toString() {
		return ("ActionDefinition[" + actionPath + "," + actionType + "] "
				+ ((formName != null) ? "ff" : ""));
	}
}
