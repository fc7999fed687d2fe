// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

public class DKNVPair {
	private String name;
	private Object value;

	public DKNVPair(String name, Object value) { this.name = name; this.value = value; }

	public String getName() { return name; }
	public Object getValue() { return value; }
	public String toString() { return name + "=" + value; }
}
