/* Stand-in for the process-engine client API (filenet.vw.api): the result of a queue query, read one element at a time.
 * Fetch type 5 gives step elements, 3 queue elements, others work objects. With query flag 16 each element is locked
 * for the session user as it is read. */
package filenet.vw.api;

import java.util.List;

public class VWQueueQuery {
	private final VWSession session;
	private final List<PEServer.WorkObj> found;
	private final int flags, fetchType;
	private int next;

	VWQueueQuery(VWSession session, List<PEServer.WorkObj> found, int flags, int fetchType) {
		this.session = session; this.found = found; this.flags = flags; this.fetchType = fetchType;
	}

	public int fetchCount() { return found.size(); }
	public boolean hasNext() { return next < found.size(); }

	public Object next() {
		if (!hasNext()) return null;
		PEServer.WorkObj w = found.get(next++);
		if ((flags & 16) != 0) w.server().lock(w, session.user, false);
		return element(session, w, fetchType);
	}

	static Object element(VWSession session, PEServer.WorkObj w, int fetchType) {
		return fetchType == 5 ? (Object) new VWStepElement(session, w) : fetchType == 3 ? (Object) new VWQueueElement(w) : (Object) new VWWorkObject(w);
	}
}
