package com.ibm.ecm.struts.actions.cm.workflow;

/**
 * A work item variable to update: its name and its new value.
 */
public class VaraiblePair {

	private final String name;
	private final Object value;

	public VaraiblePair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
