/* Stand-in for the process-engine client API (filenet.vw.api): a step processor as the engine reports it. */
package filenet.vw.api;

public class VWStepProcessorInfo {
	private final VWStepProcessorInfoDefinition definition;

	VWStepProcessorInfo(VWStepProcessorInfoDefinition definition) { this.definition = definition; }

	public int getId() { return definition.id; }
	public int getWidth() { return definition.width; }
	public int getHeight() { return definition.height; }
	/** The location registered for a web application id, or null. */
	public String getLocation(int webAppId) { return definition.locations.get(Integer.valueOf(webAppId)); }
}
