// Stand-in for the deployment tool API (com.filenet.deployment) that imports an exported data set into an
// object store: plain stand-in; this installation has no deployment engine, so an import reports failure.
package com.filenet.deployment.common.operations.base;

/** The outcome of the last operation. */
public class Status {

	private final String opMessage;

	public Status(String opMessage) {
		this.opMessage = opMessage;
	}

	public String getOpMessage() {
		return opMessage;
	}
}
