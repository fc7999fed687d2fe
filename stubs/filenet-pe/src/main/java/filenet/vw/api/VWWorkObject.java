/* Stand-in for the process-engine client API (filenet.vw.api): a read-only view of a work object (roster entry). */
package filenet.vw.api;

import java.util.Date;

public class VWWorkObject {
	private final VWQueueElement element;

	VWWorkObject(PEServer.WorkObj w) { element = new VWQueueElement(w); }

	public VWDataField getDataField(String name) { return element.getDataField(name); }
	public Date getDeadline() { return element.work.deadline; }
}
