// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** Definitions of document routing: processes, work nodes, worklists, action lists. */
public class DKDocRoutingServiceMgmtICM {
	final dkDatastore datastore;

	public DKDocRoutingServiceMgmtICM(dkDatastore datastore) { this.datastore = datastore; }

	private StandInServer server() throws DKException { return StandInServer.of(datastore).server; }

	public dkCollection listProcesses() throws DKException { return StandInServer.collect(server().processes.values()); }
	public DKProcessICM retrieveProcess(String name) throws DKException {
		DKProcessICM p = server().processes.get(name);
		if (p == null) throw new DKNotExistException("no process " + name);
		return p;
	}
	public DKWorkNodeICM retrieveWorkNode(String name) throws DKException {
		DKWorkNodeICM n = server().workNodes.get(name);
		if (n == null) throw new DKNotExistException("no work node " + name);
		return n;
	}
	public String[] listWorkListNames() throws DKException { return server().worklists.keySet().toArray(new String[0]); }
	public DKWorkFlowActionListICM retrieveWorkFlowActionList(String name) throws DKException { return name == null ? null : server().actionLists.get(name); }
}
