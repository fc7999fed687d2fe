/* Stand-in for the process-engine case-history client (filenet.vw.server.rpc.chrpc): case history computed from the
 * in-memory engine's event log (work items carrying F_CaseFolder / F_CaseTask). Every store name is served. */
package filenet.vw.server.rpc.chrpc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import filenet.vw.api.EngineAccess;

public class CHSession {
	private Locale locale = Locale.getDefault();

	private CHSession() { }

	public static CHSession getInstance(String user, String password, String uri, Object subject) { return new CHSession(); }

	public void setClientLocale(Locale l) { if (l != null) locale = l; }

	public boolean isRepositoryEnable(String store) { return store != null; }

	/** Step names are kept as authored; there is no translation catalogue. */
	public String translate(String name, String objectStore, int region) { return name; }

	private static String id(String s) { return s == null ? "" : s.replaceAll("[{}-]", "").toUpperCase(); }

	private static boolean in(List<String> ids, String v) {
		for (String s : ids) if (id(s).equals(id(v))) return true;
		return false;
	}

	/** The steps reached for the given tasks of the case: one row per step occurrence. */
	public CHCaseHistResult[] currentObjectForTask(CHQueryProperties q) {
		Map<String, CHCaseHistResult> rows = new LinkedHashMap<String, CHCaseHistResult>();
		for (Object[] e : EngineAccess.events()) {
			String task = (String) e[7], instance = (String) e[2];
			if (instance == null || task == null || !in(q.objIds, task) || (q.caseId != null && !id(q.caseId).equals(id((String) e[6])))) continue;
			CHCaseHistResult r = rows.get(instance);
			if (r == null) {
				r = new CHCaseHistResult();
				r.id = instance; r.entityId = instance; r.referenceId = task; r.type = "Step"; r.name = (String) e[3];
				r.start = (java.util.Date) e[5]; r.status = "Working";
				rows.put(instance, r);
			}
			r.end = r.eventTime = (java.util.Date) e[5];
			r.seq = (Long) e[0];
			if (e[4] != null) r.userName = (String) e[4];
			if ("Complete".equals(e[1]) || "Launch".equals(e[1])) r.status = "Completed";
		}
		return close(new ArrayList<CHCaseHistResult>(rows.values()));
	}

	/** The events of the given steps of the case. */
	public CHCaseHistResult[] eventListForSpecifiedTask(CHQueryProperties q) {
		List<CHCaseHistResult> rows = new ArrayList<CHCaseHistResult>();
		for (Object[] e : EngineAccess.events()) {
			String instance = (String) e[2];
			if (instance == null || !in(q.objIds, instance) || (q.caseId != null && !id(q.caseId).equals(id((String) e[6])))) continue;
			CHCaseHistResult r = new CHCaseHistResult();
			r.id = String.format("{%08X-0000-0000-0000-%012X}", ((Long) e[0]).longValue() >>> 32, ((Long) e[0]).longValue() & 0xFFFFFFFFFFFFL);
			r.type = "StepEvent"; r.entityId = instance; r.referenceId = (String) e[7]; r.name = (String) e[3];
			r.status = (String) e[1]; r.eventTime = r.start = r.end = (java.util.Date) e[5]; r.userName = (String) e[4]; r.seq = (Long) e[0];
			rows.add(r);
		}
		return close(rows);
	}

	private static CHCaseHistResult[] close(List<CHCaseHistResult> rows) {
		CHCaseHistResult t = new CHCaseHistResult();
		t.token = true;
		t.pagingToken = "";
		rows.add(t);
		return rows.toArray(new CHCaseHistResult[0]);
	}
}
