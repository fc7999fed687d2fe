/* Stand-in for the process-engine case-history client (filenet.vw.server.rpc.chrpc): what a case-history query asks for. */
package filenet.vw.server.rpc.chrpc;

import java.util.ArrayList;
import java.util.List;

public class CHQueryProperties {
	final String store;
	final List<String> objIds = new ArrayList<String>();
	final List<Integer> eventTypes = new ArrayList<Integer>();
	String caseId;
	int currentObjectType;

	public CHQueryProperties(String store) { this.store = store; }

	/** Adds a task id (current objects) or step id (events) to the query. */
	public void setObjId(String id) { objIds.add(id); }
	public void setCaseId(String id) { caseId = id; }
	public void setType_currentobject(int t) { currentObjectType = t; }
	public void setType_event(int t) { eventTypes.add(Integer.valueOf(t)); }
}
