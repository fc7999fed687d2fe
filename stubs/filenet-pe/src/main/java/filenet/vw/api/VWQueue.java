/* Stand-in for the process-engine client API (filenet.vw.api): a queue; "Name(0)" of a user queue covers every user's
 * items, the plain name only the session user's. */
package filenet.vw.api;

public class VWQueue {
	private final VWSession session;
	private final String name;
	private final VWQueueDefinition def;

	VWQueue(VWSession session, String name, VWQueueDefinition def) { this.session = session; this.name = name; this.def = def; }

	public String getName() { return name; }
	/** 1 work queue, 2 user queue, 3 system queue. */
	public int getQueueType() { return def.type; }
	public int fetchCount() { return session.loggedOnServer().select(name, null, session.user).size(); }

	/** Items in index order within [min, max] (flags 32/64: bounds inclusive, 1: include items locked by others,
	 * 16384: descending) that pass the filter, whose :A, :B ... take the substitution values. */
	public VWQueueQuery createQuery(String index, Object[] min, Object[] max, int flags, String filter, Object[] subs, int fetchType) {
		java.util.List<PEServer.WorkObj> in = session.loggedOnServer().select(name, null, session.user);
		synchronized (session.server) {
			return new VWQueueQuery(session, PEServer.query(in, index, def.getIndex(index), min, max, flags, filter, subs, session.user, null), flags, fetchType);
		}
	}
}
