/* Stand-in for the process-engine client API (filenet.vw.api): a roster, listing the work objects of the workflows kept in it. */
package filenet.vw.api;

public class VWRoster {
	private final VWSession session;
	private final String name;

	VWRoster(VWSession session, String name) { this.session = session; this.name = name; }

	public VWRosterQuery createQuery(String index, Object[] min, Object[] max, int flags, String filter, Object[] subs, int fetchType) {
		java.util.List<PEServer.WorkObj> in = session.loggedOnServer().select(null, name, session.user);
		VWRosterDefinition d = session.loggedOnServer().config.getRosterDefinition(name);
		synchronized (session.server) {
			return new VWRosterQuery(session, PEServer.query(in, index, d == null ? null : d.getIndex(index), min, max, flags | 1, filter, subs, session.user, null), fetchType);
		}
	}
}
