/* Stand-in for the process-engine client API (filenet.vw.api): a read-only view of a work object (roster entry). */
package filenet.vw.api;

import java.util.Date;

public class VWWorkObject {
	private final VWQueueElement e;

	VWWorkObject(PEServer.WorkObj w) { e = new VWQueueElement(w); }

	public VWDataField getDataField(String name) { return e.getDataField(name); }
	public Date getDeadline() { return e.w.deadline; }
}
