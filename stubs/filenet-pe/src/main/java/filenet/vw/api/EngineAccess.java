/* Stand-in for the process-engine client API (filenet.vw.api). Not a client-API class: it lets the case-history and
 * case-handler stand-ins (filenet.vw.server.rpc.chrpc, filenet.pe.ce.casehandlers) read the in-memory engine's event log
 * and set the case fields of a launch step. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

public final class EngineAccess {
	private EngineAccess() { }

	/** Every logged event of every connection point, oldest first, as
	 * {sequence, type, step instance id, step name, user name, time, case folder id, case task id}. */
	public static List<Object[]> events() {
		List<Object[]> r = new ArrayList<Object[]>();
		for (PEServer.Event e : PEServer.allEvents())
			r.add(new Object[] { Long.valueOf(e.seq), e.type, e.instance, e.stepName, e.user != null ? e.user.name : e.participant != null ? e.participant.name : null,
					e.time, e.caseFolder == null ? null : e.caseFolder.toString(), e.caseTask == null ? null : e.caseTask.toString() });
		return r;
	}

	/** Sets a data field of the workflow on a step element, parameter or not (written when the element is dispatched). */
	public static void setField(VWStepElement e, String name, Object value) {
		VWFieldDefinition f = e.work.proc.def.getField(name);
		e.fields.put(name, f == null ? value : PEServer.convert(value, f.type, f.array));
	}
}
