// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/** A step of a process (type 0 work basket; START and END are the fixed first and last nodes). */
public class DKWorkNodeICM {
	final String name;
	final int type;
	final String actionList;
	final List<DKWorkNodeContainerDefICM> variables = new ArrayList<DKWorkNodeContainerDefICM>();

	DKWorkNodeICM(String name, int type, String actionList) { this.name = name; this.type = type; this.actionList = actionList; }

	public String getName() { return name; }
	public int getType() { return type; }
	public String getActionList() { return actionList; }
	/** The variables of this step, or null if it has none. */
	public dkCollection getContainerDef() { return variables.isEmpty() ? null : StandInServer.collect(variables); }
}
