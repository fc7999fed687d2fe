/* Stand-in for the process-engine client API (filenet.vw.api): a map (the main one starts with the launch step, id 0). */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.List;

/**
 * New step ids are one past the highest, first 0; deleting a step drops routes to it.
 */
public class VWMapDefinition extends Defn {
	int mapId;
	final List<VWMapNode> steps = new ArrayList<VWMapNode>();

	public int getMapId() { return mapId; }
	public VWMapNode[] getSteps() { return steps.toArray(new VWMapNode[0]); }

	public VWMapNode getStep(int id) {
		for (VWMapNode n : steps)
			if (n.stepId == id) return n;
		throw new VWException("vw.api.StepNotFound", "Map " + name + " has no step " + id);
	}

	public VWStepDefinition createStep(String name) { return add(new VWStepDefinition(), name); }

	public VWCompoundStepDefinition createCompoundStep(String name) { return add(new VWCompoundStepDefinition(), name); }

	public void deleteStep(int id) {
		VWMapNode n = getStep(id);
		steps.remove(n);
		for (VWMapNode o : steps)
			for (int i = o.routes.size() - 1; i >= 0; i--)
				if (o.routes.get(i).to == id) o.routes.remove(i);
	}

	<T extends VWMapNode> T add(T n, String name) {
		int id = -1;
		for (VWMapNode o : steps) id = Math.max(id, o.stepId);
		n.stepId = id + 1;
		n.name = name;
		steps.add(n);
		return n;
	}
}
