/* Stand-in for the process-engine client API (filenet.vw.api): administration of an isolated region. */
package filenet.vw.api;

public class VWSystemAdministration {
	private final PEServer server;

	VWSystemAdministration(PEServer server) { this.server = server; }

	/** Empties the region: transferred workflows, work, processes and events go; the configuration is kept. */
	public void initializeRegion() {
		synchronized (server) {
			server.versions.clear(); server.classes.clear(); server.items.clear(); server.procs.clear(); server.events.clear();
			server.initialized = true;
		}
	}
}
