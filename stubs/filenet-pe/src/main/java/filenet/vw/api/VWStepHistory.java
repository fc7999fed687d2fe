/* Stand-in for the process-engine client API (filenet.vw.api): history of one step: each time it was reached. */
package filenet.vw.api;

public class VWStepHistory extends Cursor {
	String name;
	boolean compound;

	public String getStepName() { return name; }
	public boolean isCompoundStep() { return compound; }
}
