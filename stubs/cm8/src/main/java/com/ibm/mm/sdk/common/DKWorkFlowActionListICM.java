// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.Vector;

/** A named list of workflow actions. */
public class DKWorkFlowActionListICM {
	final String name;
	final Vector<DKWorkFlowActionICM> actions = new Vector<DKWorkFlowActionICM>();

	DKWorkFlowActionListICM(String name) { this.name = name; }

	public Vector<DKWorkFlowActionICM> getActions() throws DKException { return new Vector<DKWorkFlowActionICM>(actions); }
	public String[] listWorkFlowActionNames() throws DKException {
		String[] r = new String[actions.size()];
		for (int i = 0; i < r.length; i++) r[i] = actions.get(i).name;
		return r;
	}
}
