/* Stand-in for the process-engine client API (filenet.vw.api): a running or finished workflow, with its history and milestones
 * built from the engine's event log. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VWProcess {
	private final VWSession session;
	private final PEServer.Proc proc;

	VWProcess(VWSession session, PEServer.Proc proc) { this.session = session; this.proc = proc; }

	public String getWorkClassName() { return proc.workClass; }
	public String getEventLogName() { return proc.def.eventLogName; }
	public VWWorkflowDefinition fetchWorkflowDefinition(boolean unused) { return Defn.copy(proc.def); }

	/** Ends the workflow: all its work items and trackers are removed. */
	public void delete() { session.loggedOnServer().delete(proc, session.user); }

	/** Steps reached up to the level; lastOnly keeps the latest time each step was reached, reachedOnly leaves out main-map
	 * steps not reached yet. */
	public VWMilestoneElement[] fetchFilteredWorkflowMilestones(int level, boolean lastOnly, boolean reachedOnly) {
		Map<String, VWMilestoneElement> last = new LinkedHashMap<String, VWMilestoneElement>();
		List<VWMilestoneElement> r = new ArrayList<VWMilestoneElement>();
		synchronized (session.loggedOnServer()) {
			for (Object[] m : proc.milestones) {
				if ((Integer) m[2] > level) continue;
				VWMilestoneElement e = new VWMilestoneElement((String) m[0], (String) m[1], (Integer) m[2], (java.util.Date) m[3]);
				if (lastOnly) last.put((String) m[0], e); else r.add(e);
			}
			r.addAll(last.values());
			if (!reachedOnly)
				for (VWMapNode n : proc.def.getMainMap().steps) {
					boolean reached = false;
					for (VWMilestoneElement e : r) reached |= e.getName().equals(n.name);
					if (!reached && n.stepId != 0 && n instanceof VWStepDefinition) r.add(new VWMilestoneElement(n.name, n.description, 1, null));
				}
		}
		return r.toArray(new VWMilestoneElement[0]);
	}

	public VWWorkflowHistory fetchWorkflowHistory(int mapId) {
		VWWorkflowHistory h = new VWWorkflowHistory();
		VWMapDefinition map = proc.def.map(mapId);
		Map<Integer, VWStepHistory> steps = new LinkedHashMap<Integer, VWStepHistory>();
		Map<String, VWStepOccurrenceHistory> occ = new LinkedHashMap<String, VWStepOccurrenceHistory>();
		Map<String, VWStepWorkObjectHistory> wobs = new LinkedHashMap<String, VWStepWorkObjectHistory>();
		for (PEServer.Event e : PEServer.eventsOf(proc)) {
			if (e.mapId != map.mapId || e.wob == null || e.instance == null) continue;
			VWStepHistory s = steps.get(e.stepId);
			if (s == null) {
				s = new VWStepHistory();
				s.name = e.stepName;
				s.compound = "System".equals(e.type);
				steps.put(e.stepId, s);
			}
			VWStepOccurrenceHistory o = occ.get(e.instance);
			if (o == null) { o = new VWStepOccurrenceHistory(); occ.put(e.instance, o); s.items.add(o); }
			VWStepWorkObjectHistory w = wobs.get(e.instance + e.wob);
			if (w == null) { w = new VWStepWorkObjectHistory(); wobs.put(e.instance + e.wob, w); o.items.add(w); }
			VWParticipantHistory last = w.items.isEmpty() ? null : (VWParticipantHistory) w.items.get(w.items.size() - 1);
			if ("Step".equals(e.type) || "Reassign".equals(e.type) || "Return".equals(e.type)) {
				if (last != null) last.status = 2;
				VWParticipantHistory ph = new VWParticipantHistory();
				ph.participant = e.participant == null ? null : e.participant.px();
				w.items.add(ph);
			} else if ("Complete".equals(e.type) && last != null) {
				last.completedBy = e.user == null ? null : e.user.px();
				last.completed = e.time;
				last.response = e.response;
				last.comments = e.comment;
				last.status = 0;
				w.completed = true;
			}
		}
		for (VWMapNode n : map.steps) if (steps.containsKey(n.stepId)) h.items.add(steps.get(n.stepId));
		return h;
	}
}
