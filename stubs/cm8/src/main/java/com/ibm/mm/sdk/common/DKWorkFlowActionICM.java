// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** An action offered at a work node; a predefined one is built into the client. */
public class DKWorkFlowActionICM {
	final String name;
	final String prompt;
	final boolean predefined;
	final String userExitURL;
	final String userExitClassName;

	DKWorkFlowActionICM(String name, String prompt, boolean predefined, String userExitURL, String userExitClassName) {
		this.name = name; this.prompt = prompt; this.predefined = predefined; this.userExitURL = userExitURL; this.userExitClassName = userExitClassName;
	}

	public String getName() { return name; }
	public String getPrompt() { return prompt; }
	public boolean isPredefined() { return predefined; }
	public String getWFUserExitURL() { return userExitURL; }
	public String getWFUserExitClassName() { return userExitClassName; }
}
