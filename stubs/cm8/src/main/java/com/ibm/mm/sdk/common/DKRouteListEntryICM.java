// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** A route of a process: from a node to a node when the given selection is made. */
public class DKRouteListEntryICM {
	final DKWorkNodeICM from;
	final DKWorkNodeICM to;
	final String selection;

	DKRouteListEntryICM(DKWorkNodeICM from, DKWorkNodeICM to, String selection) { this.from = from; this.to = to; this.selection = selection; }

	public String getFrom() { return from.name; }
	public String getTo() { return to.name; }
	public DKWorkNodeICM getFromNode() { return from; }
	public DKWorkNodeICM getToNode() { return to; }
	public String getSelection() { return selection; }
}
