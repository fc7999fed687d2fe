// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A variable a work node asks for (type 1 string, 2 integer); the value is its default. */
public class DKWorkNodeContainerDefICM {
	final String name;
	final String prompt;
	final int type;
	final int length;
	final boolean required;
	final boolean readOnly;
	final boolean showToUser;
	final String value;

	DKWorkNodeContainerDefICM(String name, String prompt, int type, int length, boolean required, boolean readOnly, boolean showToUser, String value) {
		this.name = name; this.prompt = prompt; this.type = type; this.length = length;
		this.required = required; this.readOnly = readOnly; this.showToUser = showToUser; this.value = value;
	}

	public String getVariableName() { return name; }
	public String getVariablePrompt() { return prompt; }
	public int getVariableType() { return type; }
	public int getVariableLength() { return length; }
	public boolean getRequired() { return required; }
	public boolean getReadOnly() { return readOnly; }
	public boolean getShowToUser() { return showToUser; }
	public String getVariableValue() { return value; }
}
