/* Stand-in for the process-engine client API (filenet.vw.api): a registered step processor (the page that opens a step)
 * with its location per web application id. */
package filenet.vw.api;

import java.util.Hashtable;

public class VWStepProcessorInfoDefinition extends Defn {
	int id, appType, processorType, width = 800, height = 600;
	String applicationName;
	Hashtable<Integer, String> locations = new Hashtable<Integer, String>();

	public int getAppType() { return appType; }
	public void setAppType(int v) { appType = v; }
	public int getProcessorType() { return processorType; }
	public void setProcessorType(int v) { processorType = v; }
	public String getApplicationName() { return applicationName; }
	public void setApplicationName(String v) { applicationName = v; }
	public void setWidth(int v) { width = v; }
	public void setHeight(int v) { height = v; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Hashtable getLocations() { return new Hashtable(locations); }
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setLocations(Hashtable v) { locations = v == null ? new Hashtable<Integer, String>() : new Hashtable<Integer, String>(v); }
}
