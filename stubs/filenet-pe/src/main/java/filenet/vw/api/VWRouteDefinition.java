/* Stand-in for the process-engine client API (filenet.vw.api): a route between two map steps, taken when its condition holds. */
package filenet.vw.api;

public class VWRouteDefinition extends Defn {
	int routeId, from, to;
	String condition;

	public int getRouteId() { return routeId; }
	public String getCondition() { return condition; }
	public void setCondition(String v) { condition = v; }
}
