// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** A work package: one item travelling through a process, standing at a work node. */
public class DKWorkPackageICM {
	String pidString;
	String itemPidString;
	String itemId;
	String processName;
	String workNodeName;
	String owner;
	int priority;
	int suspendState;
	int notifyState;
	DKTimestamp resumeTime;
	DKTimestamp notifyTime;
	DKTimestamp timeLastMoved;
	String userLastMoved;
	final Map<String, Object> containerData = new LinkedHashMap<String, Object>();

	DKWorkPackageICM() {}

	DKWorkPackageICM copy() {
		DKWorkPackageICM w = new DKWorkPackageICM();
		w.pidString = pidString; w.itemPidString = itemPidString; w.itemId = itemId; w.processName = processName;
		w.workNodeName = workNodeName; w.owner = owner; w.priority = priority; w.suspendState = suspendState;
		w.notifyState = notifyState; w.resumeTime = resumeTime; w.notifyTime = notifyTime;
		w.timeLastMoved = timeLastMoved; w.userLastMoved = userLastMoved; w.containerData.putAll(containerData);
		return w;
	}

	public String getPidString() { return pidString; }
	public String getItemPidString() { return itemPidString; }
	public String getProcessName() { return processName; }
	public String getWorkNodeName() { return workNodeName; }
	public String getOwner() { return owner; }
	public int getPriority() { return priority; }
	/** 1 while suspended, else 0. */
	public int getSuspendState() { return suspendState; }
	public int getNotifyState() { return notifyState; }
	public DKTimestamp getResumeTime() { return resumeTime; }
	public DKTimestamp getNotifyTime() { return notifyTime; }
	public DKTimestamp getTimeLastMoved() { return timeLastMoved; }
	public String getUserLastMoved() { return userLastMoved; }
	/** The process variables as DKNVPair (name, value). */
	public dkCollection getContainerData() {
		DKSequentialCollection c = new DKSequentialCollection();
		for (Map.Entry<String, Object> e : containerData.entrySet()) c.addElement(new DKNVPair(e.getKey(), e.getValue()));
		return c;
	}
}
