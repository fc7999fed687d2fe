/* Stand-in for the process-engine client API (filenet.vw.api): a step processor as the engine reports it. */
package filenet.vw.api;

public class VWStepProcessorInfo {
	private final VWStepProcessorInfoDefinition d;

	VWStepProcessorInfo(VWStepProcessorInfoDefinition d) { this.d = d; }

	public int getId() { return d.id; }
	public int getWidth() { return d.width; }
	public int getHeight() { return d.height; }
	/** The location registered for a web application id, or null. */
	public String getLocation(int webAppId) { return d.locations.get(Integer.valueOf(webAppId)); }
}
