/* Stand-in for the process-engine client API (filenet.vw.api): a node of a workflow map with its outgoing routes. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Route ids run one past this node's highest, from 1; getRouteTo returns the first match or null.
 */
public class VWMapNode extends Defn {
	int stepId, joinType, splitType;
	final List<VWRouteDefinition> routes = new ArrayList<VWRouteDefinition>();

	public int getStepId() { return stepId; }
	public void setJoinType(int v) { joinType = v; }
	public void setSplitType(int v) { splitType = v; }
	public VWRouteDefinition[] getNextRoutes() { return routes.toArray(new VWRouteDefinition[0]); }

	public VWRouteDefinition getRouteTo(int target) {
		for (VWRouteDefinition r : routes)
			if (r.to == target) return r;
		return null;
	}

	public VWRouteDefinition createRoute(int target) {
		int id = 0;
		for (VWRouteDefinition r : routes) id = Math.max(id, r.routeId);
		VWRouteDefinition r = new VWRouteDefinition();
		r.routeId = id + 1; r.from = stepId; r.to = target;
		routes.add(r);
		return r;
	}

	public void deleteRoute(int routeId) {
		for (VWRouteDefinition r : routes)
			if (r.routeId == routeId) { routes.remove(r); return; }
		throw new VWException("vw.api.RouteNotFound", "No route " + routeId + " from step " + stepId);
	}
}
