/* Stand-in for the process-engine client API (filenet.vw.api): a read-only view of a work item as a queue query found it. */
package filenet.vw.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class VWQueueElement {
	final PEServer.WorkObj w;
	private final Map<String, Object> fields;
	private final PEServer.User locked;

	VWQueueElement(PEServer.WorkObj w) {
		this.w = w;
		synchronized (w.server()) { fields = new LinkedHashMap<String, Object>(w.fields); locked = w.lockedBy; }
	}

	public String getWorkObjectNumber() { return w.wob; }
	public String getQueueName() { return w.queue; }
	public String getStepName() { return w.stepName(); }
	public String getSubject() { return (String) fields.get("F_Subject"); }
	public String getTag() { return w.tag; }
	public String getWorkClassName() { return w.proc.workClass; }
	public int getProcessorId() { return w.server().processorId(w.tracker ? null : w.step()); }
	public int getStepDeadlineStatus() { return w.overdue(); }
	public boolean getCanReassign() { VWStepDefinition s = w.tracker ? null : w.step(); return s != null && s.canReassign; }
	public VWParticipant getBoundUserPx() { return w.server().px(w.bound); }
	/** 1 when locked, 0 otherwise. */
	public int getLockedStatus() { return locked == null ? 0 : 1; }
	public String getLockedUser() { return locked == null ? null : locked.name; }
	public Integer getLockedMachine() { return Integer.valueOf(0); }

	/** A data or system field; an unknown name raises VWException. */
	public Object getFieldValue(String name) { return fields.containsKey(name) ? fields.get(name) : w.get(name); }

	/** The field, or null when the work item has no such field. */
	public VWDataField getDataField(String name) {
		try { return new VWDataField(name, getFieldValue(name)); } catch (VWException e) { return null; }
	}
}
