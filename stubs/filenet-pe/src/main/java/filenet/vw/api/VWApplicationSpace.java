/* Stand-in for the process-engine client API (filenet.vw.api): an application space the session user may manage. */
package filenet.vw.api;

public class VWApplicationSpace {
	final VWApplicationSpaceDefinition def;

	VWApplicationSpace(VWApplicationSpaceDefinition def) { this.def = def; }
}
