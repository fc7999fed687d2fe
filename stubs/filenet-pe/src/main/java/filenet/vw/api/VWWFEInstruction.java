/* Stand-in for the process-engine client API (filenet.vw.api): a wait-for-event instruction of a system step. */
package filenet.vw.api;

public class VWWFEInstruction extends VWInstructionDefinition {
	String eventNumLoc, timeOut;
	VWEventDefinition[] events = new VWEventDefinition[0];

	public String getEventNumLoc() { return eventNumLoc; }
	public void setEventNumLoc(String v) { eventNumLoc = v; }
	public String getTimeOut() { return timeOut; }
	public void setTimeOut(String v) { timeOut = v; }
	public VWEventDefinition[] getEvents() { return events; }
}
