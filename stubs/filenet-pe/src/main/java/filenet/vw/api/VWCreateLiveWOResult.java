/* Stand-in for the process-engine client API (filenet.vw.api): the work object a launch created. */
package filenet.vw.api;

public class VWCreateLiveWOResult {
	private final String wob;

	VWCreateLiveWOResult(String wob) { this.wob = wob; }

	public String getWorkObjectNumber() { return wob; }
}
