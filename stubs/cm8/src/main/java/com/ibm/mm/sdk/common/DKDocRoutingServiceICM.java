// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves items through processes: a started process places a work package at the node the START
 * route leads to; continuing follows the route with the chosen selection; reaching END finishes
 * the work package.
 */
public class DKDocRoutingServiceICM {
	final dkDatastore datastore;

	public DKDocRoutingServiceICM(dkDatastore datastore) { this.datastore = datastore; }

	private StandInServer.Session session() throws DKException { return StandInServer.of(datastore); }

	public DKDocRoutingServiceMgmtICM getDocRoutingServiceMgmt() { return new DKDocRoutingServiceMgmtICM(datastore); }

	/** Starts the process on the item; returns the pid string of the new work package. */
	public String startProcess(String processName, String itemPidString, int priority, String owner) throws DKException {
		StandInServer.Session se = session();
		StandInServer s = se.server;
		synchronized (s) {
			DKProcessICM p = s.processes.get(processName);
			if (p == null) throw new DKNotExistException("no process " + processName);
			DKPidICM itemPid = new DKPidICM(itemPidString);
			if (!s.items.containsKey(itemPid.getItemId())) throw new DKDataObjectNotFound("no item " + itemPid.getItemId());
			DKRouteListEntryICM r = p.route("START", null);
			if (r == null) throw new DKUsageError("process " + processName + " has no single route from START");
			DKWorkPackageICM w = new DKWorkPackageICM();
			w.pidString = new DKPidICM(s.name, "WORKPACKAGE", "W" + s.nextId(), null, 1).pidString();
			w.itemPidString = itemPidString;
			w.itemId = itemPid.getItemId();
			w.processName = processName;
			w.priority = priority;
			w.owner = owner == null || owner.isEmpty() ? se.user : owner;
			move(se, w, r.to);
			return w.pidString;
		}
	}

	/** Continues the work package along the route with the selection; returns the pid string (null once finished). */
	public String continueProcess(String wpPid, String selection, String owner) throws DKException { return continueProcess(wpPid, selection, owner, null); }

	public String continueProcess(String wpPid, String selection, String owner, dkCollection variables) throws DKException {
		StandInServer.Session se = session();
		synchronized (se.server) {
			DKWorkPackageICM w = find(se.server, wpPid);
			if (w.suspendState == 1) throw new DKUsageError("work package " + wpPid + " is suspended");
			if (variables != null) setVariables(w, variables);
			DKRouteListEntryICM r = se.server.processes.get(w.processName).route(w.workNodeName, selection);
			if (r == null) throw new DKUsageError("no route from " + w.workNodeName + " for selection " + selection);
			if (owner != null && !owner.isEmpty()) w.owner = owner;
			move(se, w, r.to);
			return se.server.workPackages.containsKey(w.pidString) ? w.pidString : null;
		}
	}

	private static void move(StandInServer.Session se, DKWorkPackageICM w, DKWorkNodeICM to) {
		w.timeLastMoved = new DKTimestamp(System.currentTimeMillis());
		w.userLastMoved = se.user;
		if ("END".equals(to.name)) { se.server.workPackages.remove(w.pidString); w.workNodeName = to.name; return; }
		w.workNodeName = to.name;
		for (DKWorkNodeContainerDefICM v : to.variables) if (!w.containerData.containsKey(v.name) && v.value != null) w.containerData.put(v.name, v.value);
		se.server.workPackages.put(w.pidString, w);
	}

	private static DKWorkPackageICM find(StandInServer s, String wpPid) throws DKException {
		s.resumeDue();
		DKWorkPackageICM w = s.workPackages.get(wpPid);
		if (w == null) throw new DKDataObjectNotFound("no work package " + wpPid);
		return w;
	}

	private static void setVariables(DKWorkPackageICM w, dkCollection variables) throws DKUsageError {
		dkIterator it = variables.createIterator();
		while (it.more()) {
			DKNVPair p = (DKNVPair) it.next();
			if (p != null && p.getName() != null) w.containerData.put(p.getName(), p.getValue());
		}
	}

	/**
	 * The lock flag is ignored in this stub and the work package stays unlocked; the real service
	 * locks the work package when lock is true.
	 */
	public DKWorkPackageICM retrieveWorkPackage(String wpPid, boolean lock) throws DKException {
		StandInServer s = session().server;
		synchronized (s) { return find(s, wpPid).copy(); }
	}

	public void terminateProcess(String wpPid) throws DKException {
		StandInServer s = session().server;
		synchronized (s) { s.workPackages.remove(find(s, wpPid).pidString); }
	}

	/** Suspends for the given minutes (0: until resumed); the awaited items are not tracked. */
	public void suspendProcess(String wpPid, int minutes, dkCollection awaitedItems) throws DKException {
		StandInServer s = session().server;
		synchronized (s) {
			DKWorkPackageICM w = find(s, wpPid);
			w.suspendState = 1;
			w.resumeTime = minutes > 0 ? new DKTimestamp(System.currentTimeMillis() + minutes * 60000L) : null;
		}
	}

	public void resumeProcess(String wpPid) throws DKException {
		StandInServer s = session().server;
		synchronized (s) {
			DKWorkPackageICM w = find(s, wpPid);
			w.suspendState = 0;
			w.resumeTime = null;
		}
	}

	public void setWorkPackagePriority(String wpPid, int priority) throws DKException {
		StandInServer s = session().server;
		synchronized (s) { find(s, wpPid).priority = priority; }
	}

	public void setWorkPackageOwner(String wpPid, String owner) throws DKException {
		StandInServer s = session().server;
		synchronized (s) { find(s, wpPid).owner = owner; }
	}

	/** Sets the variables given as DKNVPair (name, value); null changes nothing. */
	public void setWorkPackageContainerData(String wpPid, dkCollection variables) throws DKException {
		StandInServer s = session().server;
		synchronized (s) { DKWorkPackageICM w = find(s, wpPid); if (variables != null) setVariables(w, variables); }
	}

	public String[] listWorkPackagePidStringsWithItem(String itemPidString) throws DKException {
		StandInServer s = session().server;
		String itemId = new DKPidICM(itemPidString).getItemId();
		List<String> r = new ArrayList<String>();
		synchronized (s) {
			s.resumeDue();
			for (DKWorkPackageICM w : s.workPackages.values()) if (w.itemId.equals(itemId)) r.add(w.pidString);
		}
		return r.toArray(new String[r.size()]);
	}

	/** The work packages at the nodes of the worklist; with a user id, those the user owns. */
	public dkCollection listWorkPackages(String worklistName, String userId) throws DKException {
		StandInServer s = session().server;
		DKSequentialCollection c = new DKSequentialCollection();
		synchronized (s) {
			List<String> nodes = s.worklists.get(worklistName);
			if (nodes == null) throw new DKNotExistException("no worklist " + worklistName);
			s.resumeDue();
			for (DKWorkPackageICM w : s.workPackages.values())
				if (nodes.contains(w.workNodeName) && (userId == null || userId.isEmpty() || userId.equalsIgnoreCase(w.owner))) c.addElement(w.copy());
		}
		return c;
	}
}
