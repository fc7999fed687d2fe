/* Stand-in for the process-engine client API (filenet.vw.api): one work item of a step occurrence: who had it. */
package filenet.vw.api;

public class VWStepWorkObjectHistory extends Cursor {
	boolean completed;

	public boolean getIsCompleted() { return completed; }
}
