/* Stand-in for the process-engine client API (filenet.vw.api): a work item at a step (or a workflow at its launch step),
 * with its parameters. Changes stay in this element until doSave/doDispatch write them to the engine. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VWStepElement {
	final VWSession session;
	final PEServer.WorkObj work;
	final Map<String, Object> fields;
	private boolean done;

	VWStepElement(VWSession session, PEServer.WorkObj work) {
		this.session = session;
		this.work = work;
		synchronized (work.server()) { fields = new LinkedHashMap<String, Object>(work.fields); }
	}

	private boolean launch() { synchronized (work.server()) { return work.stepId == 0 && !work.server().items.containsKey(work.wob) && work.proc.launched == null; } }
	private VWStepDefinition step() { return work.step(); }

	public String getWorkObjectNumber() { return work.wob; }
	public String getWorkObjectName() { return getSubject(); }
	public String getWorkflowNumber() { return work.proc.number; }
	public String getWorkflowName() { return work.proc.def.name; }
	public String getWorkClassName() { return work.proc.workClass; }
	public String getCurrentMapName() { return work.proc.def.map(work.mapId).name; }
	public String getAuthoredCurrentMapName() { return getCurrentMapName(); }
	public String getStepName() { return work.stepName(); }
	public String getStepDescription() { return work.tracker ? null : work.node().description; }
	public String getQueueName() { return work.queue; }
	public String getSubject() { return (String) fields.get("F_Subject"); }
	public String getComment() { return (String) fields.get("F_Comment"); }
	public void setComment(String v) { fields.put("F_Comment", v); }
	public String getTag() { return work.tag; }
	public int getWorkOrderId() { return work.stepId; }
	public int getWorkSpaceId() { return work.server().region; }
	public Date getDateReceived() { return work.enqueued; }
	public Date getLaunchDate() { return work.proc.launched; }
	public Date getDeadline() { return work.deadline; }
	public Date getReminder() { return work.reminder; }
	public int getOverdue() { return work.overdue(); }
	public boolean getIsLaunchStep() { return work.stepId == 0 && work.proc.launched == null; }
	public String getOriginator() { return work.proc.originator.name; }
	public VWParticipant getOriginatorPx() { return work.proc.originator.px(); }
	public VWParticipant getLockedUserPx() { PEServer.User u = work.lockedBy; return u == null ? null : u.px(); }
	public boolean getCanReassign() { VWStepDefinition s = step(); return !work.tracker && s != null && s.canReassign && !launch(); }
	public boolean getCanReturnToSource() { return work.returnTo != null; }
	public boolean getCanViewHistory() { return true; }
	public boolean getCanViewStatus() { return true; }

	public String[] getStepResponses() {
		VWStepDefinition s = step();
		return s == null || s.responses == null ? null : s.responses.clone();
	}

	/** The chosen response, kept in the field F_StepResponse (route conditions can test it). */
	public String getSelectedResponse() { return (String) fields.get("F_StepResponse"); }

	public void setSelectedResponse(String r) {
		String[] rs = getStepResponses();
		boolean ok = false;
		for (int i = 0; rs != null && i < rs.length; i++) ok |= rs[i].equals(r);
		if (!ok) throw new VWException("vw.api.VWSEInvalidResponse", "Step " + getStepName() + " has no response " + r);
		fields.put("F_StepResponse", r);
	}

	// ---------------------------------------------------------------- parameters
	List<VWParameter> params() {
		List<VWParameter> r = new ArrayList<VWParameter>();
		boolean launch = getIsLaunchStep();
		r.add(new VWParameter(this, "F_Subject", "F_Subject", 2, false, 3, true, "Subject", new VWAttributeInfo()));
		r.add(new VWParameter(this, "F_Comment", "F_Comment", 2, false, 3, true, "Comment", new VWAttributeInfo()));
		if (getStepResponses() != null) r.add(new VWParameter(this, "F_Responses", "F_StepResponse", 2, false, 3, true, "Responses", new VWAttributeInfo()));
		if (launch) r.add(new VWParameter(this, "F_Trackers", "F_Trackers", 64, true, 3, true, "Trackers", new VWAttributeInfo()));
		VWStepDefinition s = step();
		if (s != null && !s.parameters.isEmpty()) {
			for (VWParameterDefinition p : s.parameters) {
				String f = p.value != null && work.proc.def.getField(p.value.trim()) != null ? p.value.trim() : p.name;
				r.add(new VWParameter(this, p.name, f, p.dataType, p.array, p.mode == 0 ? 3 : p.mode, false, p.description, p.attributes));
			}
		} else if (!work.tracker) {
			for (VWFieldDefinition f : work.proc.def.fields)
				r.add(new VWParameter(this, f.name, f.name, f.type, f.array, 3, false, f.description, f.attributes));
		}
		return r;
	}

	public VWParameter[] getParameters(int typeMask, int which) {
		List<VWParameter> r = new ArrayList<VWParameter>();
		for (VWParameter p : params())
			if ((p.type & typeMask) != 0 && ((which & (p.system ? 2 : 1)) != 0)) r.add(p);
		return r.toArray(new VWParameter[0]);
	}

	VWParameter param(String name) {
		for (VWParameter p : params()) if (p.name.equalsIgnoreCase(name)) return p;
		return null;
	}

	/** The parameter, or null when the step has none of that name. */
	public VWParameter getParameter(String name) { return param(name); }

	private VWParameter need(String name) {
		VWParameter p = param(name);
		if (p == null) throw new VWException("vw.api.SEParameterNotFound", "Step " + getStepName() + " has no parameter " + name);
		return p;
	}

	public boolean hasParameterName(String name) { return param(name) != null; }

	public Object getParameterValue(String name) {
		if ("F_MAINATTACHMENT".equalsIgnoreCase(name)) {
			String m = work.proc.def.mainAttachmentName;
			return m == null ? null : m.replace("\"", "");
		}
		return need(name).getValue();
	}

	/**
	 * This stub ignores the third argument and always stores the converted value in its own copy
	 * of the fields, unlike the client API, where that flag chooses whether the new value is first
	 * compared with the current one.
	 */
	public void setParameterValue(String name, Object value, boolean unused) {
		if ("F_Responses".equalsIgnoreCase(name)) { setSelectedResponse(value == null ? null : value.toString()); return; }
		VWParameter p = need(name);
		if (p.mode == 1) throw new VWException("vw.api.SEParameterReadOnly", "Parameter " + name + " is read only");
		fields.put(p.field, PEServer.convert(value, p.type, p.array));
	}

	/** A data field or system field of the work object. */
	public Object getProperty(String name) {
		if (fields.containsKey(name)) return fields.get(name);
		return work.get(name);
	}

	// ---------------------------------------------------------------- engine operations
	private void live() {
		if (done) throw new VWException("vw.api.VWSEAlreadyDone", "The step element has already been completed");
		synchronized (work.server()) {
			if (!launch() && !work.server().items.containsKey(work.wob)) throw new VWException("vw.api.VWSEObjectNotFound", "[FNRPE2130660062E]Object not found");
			if (work.lockedBy != null && work.lockedBy != session.user) throw new VWException("vw.api.VWSELockedByOtherUser", "The work item is locked by " + work.lockedBy.name);
		}
	}

	public void doLock(boolean override) {
		if (launch()) return;
		if (done || !work.server().items.containsKey(work.wob)) throw new VWException("vw.api.VWSEObjectNotFound", "[FNRPE2130660062E]Object not found");
		work.server().lock(work, session.user, override);
	}

	public void doSave(boolean unlock) {
		if (launch()) return;
		live();
		synchronized (work.server()) {
			work.fields.putAll(fields);
			if (unlock) work.lockedBy = null;
		}
	}

	public void doDispatch() {
		live();
		if (launch()) {
			synchronized (work.server()) { work.fields.putAll(fields); work.server().launch(work, session.user); }
		} else {
			work.server().complete(work, fields, session.user, getSelectedResponse());
		}
		done = true;
	}

	public void doAbort() {
		synchronized (work.server()) {
			if (work.lockedBy == session.user) work.lockedBy = null;
			fields.clear();
			fields.putAll(work.fields);
		}
	}

	public void doReassign(String user, boolean delegate, String unused) {
		live();
		work.server().reassign(work, fields, session.user, user, delegate);
	}

	public void doReturnToSource() {
		live();
		work.server().returnToSource(work, session.user);
	}

	public VWProcess fetchProcess() { return new VWProcess(session, work.proc); }

	/**
	 * Both flags are ignored here, so no lock is taken, unlike the client API, where the first
	 * asks for the work object to be locked and the second lets that lock override another user's.
	 */
	public VWWorkObject fetchWorkObject(boolean unused, boolean unused2) { return new VWWorkObject(work); }

	public VWStepProcessorInfo fetchStepProcessorInfo() {
		VWStepDefinition s = step();
		String id = s == null ? null : s.requestedInterface;
		if (id == null) throw new VWException("vw.api.StepProcessorNotFound", "Step " + getStepName() + " names no step processor");
		return session.fetchStepProcessorInfo(id);
	}
}
