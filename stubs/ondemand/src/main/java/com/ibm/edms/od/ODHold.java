// Stand-in for the archive client API (in-memory): a legal hold kept by the archive.
package com.ibm.edms.od;

public class ODHold {
	private final String name;
	private final String description;

	ODHold(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() { return name; }

	public String getDescription() { return description; }
}
