/* Stand-in for the process-engine client API (filenet.vw.api): an event log. */
package filenet.vw.api;

public class VWLog {
	private final VWLogDefinition def;

	VWLog(VWLogDefinition def) { this.def = def; }

	public VWLogDefinition fetchLogDefinition() { return Defn.copy(def); }
}
