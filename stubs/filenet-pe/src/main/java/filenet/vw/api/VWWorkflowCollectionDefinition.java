/* Stand-in for the process-engine client API (filenet.vw.api): a set of workflow definitions transferred together; the
 * first one added is the main workflow. */
package filenet.vw.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VWWorkflowCollectionDefinition extends Defn {
	String applicationSpaceName;
	final List<VWWorkflowDefinition> workflows = new ArrayList<VWWorkflowDefinition>();
	final List<String> external = new ArrayList<String>();

	public static VWWorkflowCollectionDefinition read(InputStream in) { return Defn.read(in, VWWorkflowCollectionDefinition.class); }

	public void write(OutputStream out) { Defn.write(this, out); }

	public VWWorkflowDefinition[] getWorkflows() { return workflows.toArray(new VWWorkflowDefinition[0]); }
	public VWWorkflowDefinition getMainWorkflow() { return workflows.isEmpty() ? null : workflows.get(0); }
	public void setApplicationSpaceName(String v) { applicationSpaceName = v; }

	public void addWorkflow(VWWorkflowDefinition w) {
		if (Defn.find(workflows, w.name) != null)
			throw new VWException("vw.api.VWWorkflowCollectionDefinitionAddWorkflowAlreadyExists", "The collection already holds a workflow named " + w.name);
		workflows.add(w);
	}

	/** Makes the workflows of another collection known as call targets of this one. */
	public void registerExternalWorkflowsFromCollection(VWWorkflowCollectionDefinition other) {
		for (VWWorkflowDefinition w : other.workflows) if (!external.contains(w.name)) external.add(w.name);
	}

	/** Checks every workflow; the map holds the findings per workflow name ("~CollectionKey" for the collection itself). */
	public HashMap<String, VWValidationError[]> validate(VWSession session, VWSystemConfiguration config, String unused) {
		HashMap<String, VWValidationError[]> r = new HashMap<String, VWValidationError[]>();
		if (workflows.isEmpty()) r.put("~CollectionKey", new VWValidationError[] { new VWValidationError("Collection", "The collection holds no workflow", 1) });
		for (VWWorkflowDefinition w : workflows) {
			VWValidationError[] e = w.validate(session, config, unused);
			if (e.length > 0) r.put(w.name, e);
		}
		return r;
	}
}
