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
	final PEServer.WorkObj w;
	final Map<String, Object> fields;
	private boolean done;

	VWStepElement(VWSession session, PEServer.WorkObj w) {
		this.session = session;
		this.w = w;
		synchronized (w.server()) { fields = new LinkedHashMap<String, Object>(w.fields); }
	}

	private boolean launch() { synchronized (w.server()) { return w.stepId == 0 && !w.server().items.containsKey(w.wob) && w.proc.launched == null; } }
	private VWStepDefinition step() { return w.step(); }

	public String getWorkObjectNumber() { return w.wob; }
	public String getWorkObjectName() { return getSubject(); }
	public String getWorkflowNumber() { return w.proc.number; }
	public String getWorkflowName() { return w.proc.def.name; }
	public String getWorkClassName() { return w.proc.workClass; }
	public String getCurrentMapName() { return w.proc.def.map(w.mapId).name; }
	public String getAuthoredCurrentMapName() { return getCurrentMapName(); }
	public String getStepName() { return w.stepName(); }
	public String getStepDescription() { return w.tracker ? null : w.node().description; }
	public String getQueueName() { return w.queue; }
	public String getSubject() { return (String) fields.get("F_Subject"); }
	public String getComment() { return (String) fields.get("F_Comment"); }
	public void setComment(String v) { fields.put("F_Comment", v); }
	public String getTag() { return w.tag; }
	public int getWorkOrderId() { return w.stepId; }
	public int getWorkSpaceId() { return w.server().region; }
	public Date getDateReceived() { return w.enqueued; }
	public Date getLaunchDate() { return w.proc.launched; }
	public Date getDeadline() { return w.deadline; }
	public Date getReminder() { return w.reminder; }
	public int getOverdue() { return w.overdue(); }
	public boolean getIsLaunchStep() { return w.stepId == 0 && w.proc.launched == null; }
	public String getOriginator() { return w.proc.originator.name; }
	public VWParticipant getOriginatorPx() { return w.proc.originator.px(); }
	public VWParticipant getLockedUserPx() { PEServer.User u = w.lockedBy; return u == null ? null : u.px(); }
	public boolean getCanReassign() { VWStepDefinition s = step(); return !w.tracker && s != null && s.canReassign && !launch(); }
	public boolean getCanReturnToSource() { return w.returnTo != null; }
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
				String f = p.value != null && w.proc.def.getField(p.value.trim()) != null ? p.value.trim() : p.name;
				r.add(new VWParameter(this, p.name, f, p.dataType, p.array, p.mode == 0 ? 3 : p.mode, false, p.description, p.attributes));
			}
		} else if (!w.tracker) {
			for (VWFieldDefinition f : w.proc.def.fields)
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
			String m = w.proc.def.mainAttachmentName;
			return m == null ? null : m.replace("\"", "");
		}
		return need(name).getValue();
	}

	public void setParameterValue(String name, Object value, boolean unused) {
		if ("F_Responses".equalsIgnoreCase(name)) { setSelectedResponse(value == null ? null : value.toString()); return; }
		VWParameter p = need(name);
		if (p.mode == 1) throw new VWException("vw.api.SEParameterReadOnly", "Parameter " + name + " is read only");
		fields.put(p.field, PEServer.convert(value, p.type, p.array));
	}

	/** A data field or system field of the work object. */
	public Object getProperty(String name) {
		if (fields.containsKey(name)) return fields.get(name);
		return w.get(name);
	}

	// ---------------------------------------------------------------- engine operations
	private void live() {
		if (done) throw new VWException("vw.api.VWSEAlreadyDone", "The step element has already been completed");
		synchronized (w.server()) {
			if (!launch() && !w.server().items.containsKey(w.wob)) throw new VWException("vw.api.VWSEObjectNotFound", "[FNRPE2130660062E]Object not found");
			if (w.lockedBy != null && w.lockedBy != session.user) throw new VWException("vw.api.VWSELockedByOtherUser", "The work item is locked by " + w.lockedBy.name);
		}
	}

	public void doLock(boolean override) {
		if (launch()) return;
		if (done || !w.server().items.containsKey(w.wob)) throw new VWException("vw.api.VWSEObjectNotFound", "[FNRPE2130660062E]Object not found");
		w.server().lock(w, session.user, override);
	}

	public void doSave(boolean unlock) {
		if (launch()) return;
		live();
		synchronized (w.server()) {
			w.fields.putAll(fields);
			if (unlock) w.lockedBy = null;
		}
	}

	public void doDispatch() {
		live();
		if (launch()) {
			synchronized (w.server()) { w.fields.putAll(fields); w.server().launch(w, session.user); }
		} else {
			w.server().complete(w, fields, session.user, getSelectedResponse());
		}
		done = true;
	}

	public void doAbort() {
		synchronized (w.server()) {
			if (w.lockedBy == session.user) w.lockedBy = null;
			fields.clear();
			fields.putAll(w.fields);
		}
	}

	public void doReassign(String user, boolean delegate, String unused) {
		live();
		w.server().reassign(w, fields, session.user, user, delegate);
	}

	public void doReturnToSource() {
		live();
		w.server().returnToSource(w, session.user);
	}

	public VWProcess fetchProcess() { return new VWProcess(session, w.proc); }

	public VWWorkObject fetchWorkObject(boolean unused, boolean unused2) { return new VWWorkObject(w); }

	public VWStepProcessorInfo fetchStepProcessorInfo() {
		VWStepDefinition s = step();
		String id = s == null ? null : s.requestedInterface;
		if (id == null) throw new VWException("vw.api.StepProcessorNotFound", "Step " + getStepName() + " names no step processor");
		return session.fetchStepProcessorInfo(id);
	}
}
