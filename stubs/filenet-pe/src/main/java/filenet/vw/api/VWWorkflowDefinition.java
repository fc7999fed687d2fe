/* Stand-in for the process-engine client API (filenet.vw.api): a workflow definition (fields and maps); the main map holds
 * the launch step (id 0). */
package filenet.vw.api;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VWWorkflowDefinition extends Defn {
	String eventLogName = "DefaultEventLog", rosterName = "DefaultRoster", baseWorkClassName, tag, authorTool, mainAttachmentName;
	boolean transferFlag;
	final List<VWFieldDefinition> fields = new ArrayList<VWFieldDefinition>();
	final List<VWMapDefinition> maps = new ArrayList<VWMapDefinition>();

	public VWWorkflowDefinition() {
		VWMapDefinition main = new VWMapDefinition();
		main.name = "Workflow";
		main.mapId = 1;
		maps.add(main);
		main.add(new VWStepDefinition(), "LaunchStep");
	}

	public static VWWorkflowDefinition read(InputStream in) { return Defn.read(in, VWWorkflowDefinition.class); }

	public String getEventLogName() { return eventLogName; }
	public void setEventLogName(String v) { eventLogName = v; }
	public String getRosterName() { return rosterName; }
	public void setRosterName(String v) { rosterName = v; }
	public String getBaseWorkClassName() { return baseWorkClassName; }
	public void setBaseWorkClassName(String v) { baseWorkClassName = v; }
	public String getTag() { return tag; }
	public void setTag(String v) { tag = v; }
	public void setAuthorTool(String v) { authorTool = v; }
	public void setTransferFlag(boolean v) { transferFlag = v; }
	/** The expression naming the field that holds the initiating attachment. */
	public void setMainAttachmentName(String v) { mainAttachmentName = v; }
	public VWMapDefinition getMainMap() { return maps.get(0); }
	public VWMapDefinition[] getMaps() { return maps.toArray(new VWMapDefinition[0]); }
	public VWFieldDefinition[] getFields() { return fields.toArray(new VWFieldDefinition[0]); }
	/** The field with this name, or null. */
	public VWFieldDefinition getField(String name) { return Defn.find(fields, name); }

	public VWFieldDefinition createFieldUsingString(String name, String value, int type, boolean isArray) {
		if (getField(name) != null)
			throw new VWException("vw.api.FieldExists", "Workflow " + this.name + " already has a field " + name);
		PEServer.convert(Expr.eval(value, null, null), type, isArray); // the initial value must suit the type
		VWFieldDefinition f = new VWFieldDefinition();
		f.name = name; f.value = value; f.type = type; f.array = isArray;
		fields.add(f);
		return f;
	}

	public void deleteField(String name) {
		VWFieldDefinition f = getField(name);
		if (f == null) throw new VWException("vw.api.FieldNotFound", "Workflow " + this.name + " has no field " + name);
		fields.remove(f);
	}

	VWMapDefinition map(int id) {
		for (VWMapDefinition m : maps) if (m.mapId == id) return m;
		return getMainMap();
	}

	public VWValidationError[] validate(VWSession session, VWSystemConfiguration config, String unused) {
		List<VWValidationError> r = new ArrayList<VWValidationError>();
		if (name == null || name.trim().length() == 0) r.add(new VWValidationError("Name", "The workflow has no name", 1));
		for (VWFieldDefinition f : fields) {
			try { PEServer.convert(Expr.eval(f.value, null, null), f.type, f.array); }
			catch (RuntimeException e) { r.add(new VWValidationError(f.name, "Initial value does not suit the field type: " + e.getMessage(), 1)); }
		}
		if (config != null) {
			if (config.getRosterDefinition(rosterName) == null) r.add(new VWValidationError(rosterName, "Roster is not configured; the transfer adds it", 2));
			if (config.getLogDefinition(eventLogName) == null) r.add(new VWValidationError(eventLogName, "Event log is not configured; the transfer adds it", 2));
		}
		for (VWMapDefinition m : maps)
			for (VWMapNode n : m.steps) {
				for (VWRouteDefinition rt : n.routes) {
					boolean found = false;
					for (VWMapNode o : m.steps) found |= o.stepId == rt.to;
					if (!found) r.add(new VWValidationError(n.name, "Route " + rt.routeId + " leads to missing step " + rt.to, 1));
				}
				if (n instanceof VWStepDefinition) {
					VWStepDefinition s = (VWStepDefinition) n;
					if (config != null && s.queueName != null && config.getQueueDefinition(s.queueName) == null)
						r.add(new VWValidationError(n.name, "Queue " + s.queueName + " is not configured; the transfer adds it as a work queue", 2));
					for (VWParameterDefinition p : s.parameters)
						if (p.value != null && p.value.matches("[A-Za-z_$][\\w$]*") && getField(p.value) == null && !p.value.startsWith("F_"))
							r.add(new VWValidationError(n.name, "Parameter " + p.name + " reads unknown field " + p.value, 2));
				}
			}
		return r.toArray(new VWValidationError[0]);
	}
}
