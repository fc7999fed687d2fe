package com.ibm.ecm.icn.plugin.icn.config;

/**
 * Mapping of a Struts action path to an action type.
 * 
 */
public class StrutsActionType {
	public String actionPath;
	public String actionType;

	/**
	 * Constructor
	 * 
	 * @param actionPath
	 * @param actionType
	 */
	public StrutsActionType(String actionPath, String actionType) {
		this.actionPath = actionPath;
		this.actionType = actionType;
	}

	/**
	 * Returns the string representation of path
	 */
	public String toString() {
		// Only the path is returned, so mappings sharing a path print alike; null passes through.
		return actionPath;
	}
}
