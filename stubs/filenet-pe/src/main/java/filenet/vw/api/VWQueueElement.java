/* Stand-in for the process-engine client API (filenet.vw.api): a read-only view of a work item as a queue query found it. */
package filenet.vw.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class VWQueueElement {
	final PEServer.WorkObj work;
	private final Map<String, Object> fields;
	private final PEServer.User locked;

	VWQueueElement(PEServer.WorkObj work) {
		this.work = work;
		synchronized (work.server()) { fields = new LinkedHashMap<String, Object>(work.fields); locked = work.lockedBy; }
	}

	public String getWorkObjectNumber() { return work.wob; }
	public String getQueueName() { return work.queue; }
	public String getStepName() { return work.stepName(); }
	public String getSubject() { return (String) fields.get("F_Subject"); }
	public String getTag() { return work.tag; }
	public String getWorkClassName() { return work.proc.workClass; }
	public int getProcessorId() { return work.server().processorId(work.tracker ? null : work.step()); }
	public int getStepDeadlineStatus() { return work.overdue(); }
	public boolean getCanReassign() { VWStepDefinition s = work.tracker ? null : work.step(); return s != null && s.canReassign; }
	public VWParticipant getBoundUserPx() { return work.server().px(work.bound); }
	/** 1 when locked, 0 otherwise. */
	public int getLockedStatus() { return locked == null ? 0 : 1; }
	public String getLockedUser() { return locked == null ? null : locked.name; }
	public Integer getLockedMachine() { return Integer.valueOf(0); }

	/** A data or system field; an unknown name raises VWException. */
	public Object getFieldValue(String name) { return fields.containsKey(name) ? fields.get(name) : work.get(name); }

	/** The field, or null when the work item has no such field. */
	public VWDataField getDataField(String name) {
		try { return new VWDataField(name, getFieldValue(name)); } catch (VWException e) { return null; }
	}
}
