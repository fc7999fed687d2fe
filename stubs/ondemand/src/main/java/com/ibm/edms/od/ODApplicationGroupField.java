// Stand-in for the archive client API (in-memory): a database field of an application group.
package com.ibm.edms.od;

public class ODApplicationGroupField {
	final String name;
	/** 'S' string, 'I' integer, 'N' decimal, 'D' date, 'T' time, 'Z' timestamp */
	final char type;
	final long fieldMask;
	final boolean updateable;

	ODApplicationGroupField(String name, char type, long fieldMask, boolean updateable) {
		this.name = name;
		this.type = type;
		this.fieldMask = fieldMask;
		this.updateable = updateable;
	}

	public long getFieldMask() { return fieldMask; }
}
