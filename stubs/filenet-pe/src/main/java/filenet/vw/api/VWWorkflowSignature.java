/* Stand-in for the process-engine client API (filenet.vw.api): identifies a transferred workflow by its authored name. */
package filenet.vw.api;

public class VWWorkflowSignature {
	private final String name;

	VWWorkflowSignature(String name) { this.name = name; }

	public String getName() { return name; }
}
