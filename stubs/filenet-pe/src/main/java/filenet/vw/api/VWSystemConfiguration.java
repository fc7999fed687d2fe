/* Stand-in for the process-engine client API (filenet.vw.api): the engine configuration (queues, rosters, event logs,
 * application spaces, step processors, system attributes). A session hands out a working copy; commit() makes it the
 * engine's configuration. importConfig/exportConfigChanges read and write the form written by exportConfigChanges. */
package filenet.vw.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VWSystemConfiguration implements Serializable {
	final Map<String, VWQueueDefinition> queues = new LinkedHashMap<String, VWQueueDefinition>();
	final Map<String, VWRosterDefinition> rosters = new LinkedHashMap<String, VWRosterDefinition>();
	final Map<String, VWLogDefinition> logs = new LinkedHashMap<String, VWLogDefinition>();
	final Map<String, VWApplicationSpaceDefinition> spaces = new LinkedHashMap<String, VWApplicationSpaceDefinition>();
	final Map<String, VWStepProcessorInfoDefinition> processors = new LinkedHashMap<String, VWStepProcessorInfoDefinition>();
	VWAttributeInfo attributes = new VWAttributeInfo();
	int loggingState = -1, maxDBOperations = 1000, maxInstructions = 1000, nextProcessorId = 1;
	boolean trackAttachmentReferences;
	transient PEServer server;
	transient boolean changed;

	public VWSystemConfiguration() { }

	/** The configuration a new connection point starts with. */
	static VWSystemConfiguration initial() {
		VWSystemConfiguration c = new VWSystemConfiguration();
		c.createQueueDefinition("Inbox", 2);
		c.createQueueDefinition("Tracker", 2);
		c.createQueueDefinition("Conductor", 3);
		c.createRosterDefinition("DefaultRoster");
		c.createLogDefinition("DefaultEventLog").createFieldDefinition("F_Comment", 2, 80);
		c.createApplicationSpaceDefinition("DefaultApplication");
		VWStepProcessorInfoDefinition p = c.createStepProcessorInfoDefinition(); // id 1, used by steps that name no processor
		p.name = "Default";
		p.processorType = 1 | 2;
		// the web app is the registered step-processor host (web app 1): its server, its step and launch pages, and the
		// location of the Default processor there
		c.attributes.setFieldValue("F_WebApp", 1);
		c.attributes.setFieldValue("F_WebServer.1", "http://localhost:8080/navigator");
		c.attributes.setFieldValue("F_SPTemplate.1", "stepprocessor");
		c.attributes.setFieldValue("F_LSPTemplate.1", "launchprocessor");
		p.locations.put(1, "default");
		c.changed = false;
		return c;
	}

	private static String key(String n) { return n == null ? null : n.toLowerCase(); }
	private <T extends Defn> T put(Map<String, T> m, T d) { m.put(key(d.name), d); changed = true; return d; }

	public VWQueueDefinition createQueueDefinition(String name, int type) {
		VWQueueDefinition q = new VWQueueDefinition();
		q.name = name; q.type = type;
		return put(queues, q);
	}
	public VWQueueDefinition getQueueDefinition(String name) { return Defn.named(queues, name); }
	public VWQueueDefinition[] getQueueDefinitions() { return queues.values().toArray(new VWQueueDefinition[0]); }
	public void updateQueueDefinition(VWQueueDefinition d) { put(queues, d); }

	public VWRosterDefinition createRosterDefinition(String name) { VWRosterDefinition r = new VWRosterDefinition(); r.name = name; return put(rosters, r); }
	public VWRosterDefinition getRosterDefinition(String name) { return Defn.named(rosters, name); }
	public VWRosterDefinition[] getRosterDefinitions() { return rosters.values().toArray(new VWRosterDefinition[0]); }
	public void updateRosterDefinition(VWRosterDefinition d) { put(rosters, d); }

	public VWLogDefinition createLogDefinition(String name) { VWLogDefinition l = new VWLogDefinition(); l.name = name; return put(logs, l); }
	public VWLogDefinition getLogDefinition(String name) { return Defn.named(logs, name); }
	public VWLogDefinition[] getLogDefinitions() { return logs.values().toArray(new VWLogDefinition[0]); }
	public void updateLogDefinition(VWLogDefinition d) { put(logs, d); }

	public VWApplicationSpaceDefinition createApplicationSpaceDefinition(String name) { VWApplicationSpaceDefinition a = new VWApplicationSpaceDefinition(); a.name = name; return put(spaces, a); }
	public VWApplicationSpaceDefinition getApplicationSpaceDefinition(String name) { return Defn.named(spaces, name); }
	public VWApplicationSpaceDefinition[] getApplicationSpaceDefinitions() { return spaces.values().toArray(new VWApplicationSpaceDefinition[0]); }
	public void updateApplicationSpaceDefinition(VWApplicationSpaceDefinition d) { put(spaces, d); }

	public VWStepProcessorInfoDefinition createStepProcessorInfoDefinition() {
		VWStepProcessorInfoDefinition d = new VWStepProcessorInfoDefinition();
		d.id = nextProcessorId++;
		d.name = "StepProcessor" + d.id;
		processors.put("#" + d.id, d);
		changed = true;
		return d;
	}
	public VWStepProcessorInfoDefinition getStepProcessorInfoDefinition(String name) {
		for (VWStepProcessorInfoDefinition d : processors.values()) if (d.name != null && d.name.equalsIgnoreCase(name)) return d;
		return null;
	}
	public VWStepProcessorInfoDefinition[] getStepProcessorInfoDefinitions() { return processors.values().toArray(new VWStepProcessorInfoDefinition[0]); }

	public VWAttributeInfo getAttributeInfo() { return attributes; }
	public void setAttributeInfo(VWAttributeInfo v) { attributes = v == null ? new VWAttributeInfo() : v; changed = true; }
	/** Bit mask of the logged event categories. */
	public int getLoggingState() { return loggingState; }
	/** Whether all the given categories are logged. */
	public boolean getLoggingState(int categories) { return (loggingState & categories) == categories; }
	public void setLoggingState(int categories, boolean on) { loggingState = on ? loggingState | categories : loggingState & ~categories; changed = true; }
	public int getMaxDBOperations() { return maxDBOperations; }
	public void setMaxDBOperations(int v) { maxDBOperations = v; changed = true; }
	public int getMaxInstructions() { return maxInstructions; }
	public void setMaxInstructions(int v) { maxInstructions = v; changed = true; }
	public boolean getTrackAttachmentReferences() { return trackAttachmentReferences; }
	public void setTrackAttachmentReferences(boolean v) { trackAttachmentReferences = v; changed = true; }
	public boolean hasChanged() { return changed; }

	/** Makes this copy the engine's configuration; null when done, otherwise the reasons it was refused. */
	public String[] commit() {
		if (server == null)
			return new String[] { "This configuration was not fetched from a session and cannot be committed." };
		List<String> r = new ArrayList<String>();
		for (VWQueueDefinition q : queues.values())
			if (q.type < 1 || q.type > 3) r.add("Queue " + q.name + " has an unknown type " + q.type);
		if (!r.isEmpty()) return r.toArray(new String[0]);
		server.commit(this);
		changed = false;
		return null;
	}

	/** Merges definitions written by exportConfigChanges into this configuration; returns what was taken over. */
	public StringBuffer importConfig(InputStream in) {
		VWSystemConfiguration o = Defn.read(in, VWSystemConfiguration.class);
		StringBuffer log = new StringBuffer();
		for (VWQueueDefinition d : o.queues.values()) { updateQueueDefinition(d); log.append("Imported queue ").append(d.name).append('\n'); }
		for (VWRosterDefinition d : o.rosters.values()) { updateRosterDefinition(d); log.append("Imported roster ").append(d.name).append('\n'); }
		for (VWLogDefinition d : o.logs.values()) { updateLogDefinition(d); log.append("Imported event log ").append(d.name).append('\n'); }
		for (VWApplicationSpaceDefinition d : o.spaces.values()) { updateApplicationSpaceDefinition(d); log.append("Imported application space ").append(d.name).append('\n'); }
		for (VWStepProcessorInfoDefinition d : o.processors.values()) {
			VWStepProcessorInfoDefinition mine = getStepProcessorInfoDefinition(d.name);
			if (mine == null) { mine = createStepProcessorInfoDefinition(); mine.name = d.name; }
			mine.appType = d.appType; mine.processorType = d.processorType; mine.width = d.width; mine.height = d.height;
			mine.applicationName = d.applicationName; mine.locations.putAll(d.locations);
			log.append("Imported step processor ").append(d.name).append('\n');
		}
		for (String n : o.attributes.getAttributeNames()) attributes.setFieldValue(n, o.attributes.getFieldValue(n));
		changed = true;
		return log;
	}

	public void exportConfigChanges(OutputStream out) { Defn.write(this, out); }
}
