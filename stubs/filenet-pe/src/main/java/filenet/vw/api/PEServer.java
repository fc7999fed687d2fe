/* Stand-in for the process-engine client API (filenet.vw.api): the in-memory engine behind the sessions of one
 * connection point. It keeps the configuration, the transferred workflow versions, the live work objects with
 * their queue, step, bound user and lock, the processes and the event log, and moves work along the map routes
 * when a step is dispatched. The user directory is shared by all connection points. A connection point starts with
 * what the engine's administration tools left on it, held in SetUpEngine.xml beside this class. */
package filenet.vw.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps one engine object per connection point in a static registry keyed by the lower-cased name.
 * Each is created on its first get, with a region number one above the count so far, and filled
 * from the bundled set-up XML; a static user map keyed by lower-cased name serves every engine.
 * Work starts with draft, which builds a process and a work object at step 0 without storing it,
 * and must be followed by launch, which records the process, makes tracker copies and routes the
 * object. Routing runs advance and enter recursively, and a hop counter, reset at each launch or
 * complete, limits how many steps one dispatch may enter. A step with several users gets one copy
 * per user sharing an instance id, and complete moves the work on only when the last of them
 * finishes. Instance methods synchronize on the engine, and the static finders lock each engine in
 * turn.
 */
final class PEServer {
	// ---------------------------------------------------------------- user directory
	static final class User implements Serializable {
		final String name, password, display;
		final long id;
		final String[] members; // a group when not null
		String email = "", proxy;
		int notificationFlags;
		Locale locale;
		final VWAttributeInfo fields = new VWAttributeInfo();

		User(String name, String password, String display, long id, String[] members) {
			this.name = name; this.password = password; this.display = display; this.id = id; this.members = members;
		}

		VWGuid guid() { return new VWGuid(String.format("%032X", id)); }
		VWParticipant px() { return new VWParticipant(name); }
	}

	private static final Map<String, User> USERS = new LinkedHashMap<String, User>();
	private static long nextUserId = 1001;

	static {
		// the seeded users; see the list at the top of VWSession
		seed("p8admin", "p8admin", "P8 Administrator");
		seed("ceuser", "ceuser", "CE User");
		seed("user1", "user1", "User One");
		seed("user2", "user2", "User Two");
		USERS.put("peusers", new User("PEUsers", null, "All process users", nextUserId++, new String[] { "p8admin", "ceuser", "user1", "user2" }));
	}

	private static void seed(String n, String pw, String display) { USERS.put(n, new User(n, pw, display, nextUserId++, null)); }

	static synchronized User user(String name) { return name == null ? null : USERS.get(name.trim().toLowerCase()); }

	static synchronized User user(long id) {
		for (User u : USERS.values()) if (u.id == id) return u;
		return null;
	}

	/** A user signed in elsewhere (the content engine) becomes known to the process engine under that name. */
	static synchronized User register(String name) {
		User u = user(name);
		if (u == null) { u = new User(name, null, name, nextUserId++, null); USERS.put(name.toLowerCase(), u); }
		return u;
	}

	/** The users a participant name stands for (a group gives its members). */
	static synchronized List<User> expand(String name) {
		List<User> r = new ArrayList<User>();
		User u = user(name);
		if (u == null) return r;
		if (u.members == null) r.add(u);
		else for (String m : u.members) if (user(m) != null) r.add(user(m));
		return r;
	}

	// ---------------------------------------------------------------- connection points
	private static final Map<String, PEServer> SERVERS = new LinkedHashMap<String, PEServer>();

	static synchronized PEServer get(String connectionPoint) {
		PEServer s = SERVERS.get(connectionPoint.toLowerCase());
		if (s == null) { s = new PEServer(connectionPoint, SERVERS.size() + 1); SERVERS.put(connectionPoint.toLowerCase(), s); }
		return s;
	}

	static synchronized List<PEServer> all() { return new ArrayList<PEServer>(SERVERS.values()); }

	/** The live work object with this number on any connection point. */
	static WorkObj find(String wob) {
		for (PEServer s : all()) synchronized (s) { WorkObj w = s.items.get(norm(wob)); if (w != null) return w; }
		return null;
	}

	final String connectionPoint;
	final int region;
	boolean initialized = true;
	VWSystemConfiguration config = VWSystemConfiguration.initial();
	final Map<String, VWWorkflowDefinition> versions = new LinkedHashMap<String, VWWorkflowDefinition>();
	final Map<String, String> classes = new LinkedHashMap<String, String>(); // work class name (lower case) -> latest version
	final Map<String, WorkObj> items = new LinkedHashMap<String, WorkObj>();
	final Map<String, Proc> procs = new LinkedHashMap<String, Proc>();
	final List<Event> events = new ArrayList<Event>();
	private long seq;
	private int hops; // steps entered by one dispatch; bounds loops of system steps

	private PEServer(String connectionPoint, int region) {
		this.connectionPoint = connectionPoint;
		this.region = region;
		config.server = this;
		setUp();
	}

	/** Adds the set-up of this connection point: its queues, its workflows transferred under the version the set-up
	 * gave them (each step in turn after the launch step, with its fields as in/out parameters), the work launched. */
	private void setUp() {
		NodeList points;
		try {
			points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(PEServer.class.getResourceAsStream("SetUpEngine.xml"))
					.getElementsByTagName("ConnectionPoint");
		} catch (Exception e) {
			throw new VWException("vw.api.ReadFailed", "Cannot read the set-up of the engine: " + e, e);
		}
		for (int i = 0; i < points.getLength(); i++) {
			Element p = (Element) points.item(i);
			if (!p.getAttribute("name").equalsIgnoreCase(connectionPoint)) continue;
			for (Element q : children(p, "Queue")) config.createQueueDefinition(q.getAttribute("name"), Integer.parseInt(q.getAttribute("type")));
			for (Element w : children(p, "Workflow")) {
				VWWorkflowDefinition d = new VWWorkflowDefinition();
				d.setName(w.getAttribute("name"));
				for (Element f : children(w, "Field")) d.createFieldUsingString(f.getAttribute("name"), f.getAttribute("value"), Integer.parseInt(f.getAttribute("type")), false);
				VWMapNode last = d.getMainMap().getStep(0);
				for (Element s : children(w, "Step")) {
					VWStepDefinition step = d.getMainMap().createStep(s.getAttribute("name"));
					step.setQueueName(s.getAttribute("queue"));
					if (s.hasAttribute("participant")) step.setParticipants(new VWParticipant[] { new VWParticipant(s.getAttribute("participant")) });
					for (Element f : children(s, "Parameter")) step.createParameter(f.getAttribute("field"), 3, f.getAttribute("field"), d.getField(f.getAttribute("field")).type, false);
					last.createRoute(step.getStepId());
					last = step;
				}
				transfer(d, w.getAttribute("version"));
			}
			for (Element item : children(p, "WorkItem")) {
				WorkObj o = draft(item.getAttribute("workflow"), user(item.getAttribute("originator")));
				o.wob = o.proc.number = item.getAttribute("number");
				launch(o, o.proc.originator);
			}
		}
		config.changed = false;
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> r = new ArrayList<Element>();
		NodeList l = e.getElementsByTagName(tag);
		for (int i = 0; i < l.getLength(); i++) r.add((Element) l.item(i));
		return r;
	}

	synchronized VWSystemConfiguration fetchConfig() {
		VWSystemConfiguration c = Defn.copy(config);
		c.server = this;
		c.changed = false;
		return c;
	}

	synchronized void commit(VWSystemConfiguration c) {
		config = Defn.copy(c);
		config.server = this;
	}

	// ---------------------------------------------------------------- values
	static String newNumber() { return UUID.randomUUID().toString().replace("-", "").toUpperCase(); }

	static String norm(String wob) { return wob == null ? null : wob.replaceFirst("^0[xX]", "").replaceAll("[{}-]", "").toUpperCase(); }

	/** Field type of a value: 1 integer, 2 string, 4 boolean, 8 float, 16 time, 32 attachment, 64 participant, 512 GUID. */
	static int typeOf(Object v) {
		Class<?> c = v == null ? String.class : v.getClass().isArray() ? v.getClass().getComponentType() : v.getClass();
		if (c == Integer.class || c == Long.class || c == Short.class) return 1;
		if (c == Boolean.class) return 4;
		if (c == Double.class || c == Float.class) return 8;
		if (Date.class.isAssignableFrom(c)) return 16;
		if (c == VWAttachment.class) return 32;
		if (c == VWParticipant.class) return 64;
		if (c == VWGuid.class) return 512;
		return 2;
	}

	/** Converts a value to the Java form of a field type, e.g. "5" to 5, a name to a participant, {..} to a typed array. */
	static Object convert(Object v, int type, boolean array) {
		if (array) {
			Object[] in = v == null ? new Object[0] : v.getClass().isArray() ? (Object[]) v : new Object[] { v };
			List<Object> out = new ArrayList<Object>();
			for (Object o : in) {
				Object c = convert(o, type, false);
				if (c != null && !(type == 64 && ((VWParticipant) c).getParticipantName().length() == 0)) out.add(c);
			}
			return out.toArray((Object[]) java.lang.reflect.Array.newInstance(javaType(type), 0));
		}
		if (v != null && v.getClass().isArray()) v = ((Object[]) v).length > 0 ? ((Object[]) v)[0] : null;
		if (v == null) return null;
		switch (type) {
		case 1: return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
		case 4: return v instanceof Boolean ? v : Boolean.valueOf(v.toString().trim());
		case 8: return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
		case 16: if (v instanceof Date) return v; throw new VWException("vw.api.TypeMismatch", "Not a time value: " + v);
		case 32: return v instanceof VWAttachment ? v : VWAttachment.parse(v.toString());
		case 64: return v instanceof VWParticipant ? v : new VWParticipant(v.toString());
		case 512: return v instanceof VWGuid ? v : new VWGuid(v.toString());
		default: return v instanceof String ? v : v instanceof VWAttachment || v instanceof VWParticipant || v instanceof VWGuid ? v.toString() : String.valueOf(v);
		}
	}

	static Class<?> javaType(int type) {
		switch (type) {
		case 1: return Integer.class;
		case 4: return Boolean.class;
		case 8: return Double.class;
		case 16: return Date.class;
		case 32: return VWAttachment.class;
		case 64: return VWParticipant.class;
		case 512: return VWGuid.class;
		default: return String.class;
		}
	}

	// ---------------------------------------------------------------- processes and work objects
	static final class Proc {
		String number, version, workClass;
		VWWorkflowDefinition def;
		User originator;
		Date launched;
		boolean done;
		final Map<Integer, Integer> joins = new HashMap<Integer, Integer>();
		final List<Object[]> milestones = new ArrayList<Object[]>(); // {name, message, level, time}
	}

	static final class Event {
		String type, wob, instance, stepName, response, comment;
		Proc proc;
		int mapId, stepId;
		User user, participant;
		Date time = new Date();
		Object caseFolder, caseTask;
		long seq;
	}

	final class WorkObj {
		String wob, queue, instance, returnTo, tag;
		Proc proc;
		int mapId, stepId;
		long bound; // user id, 0 when not bound to a user
		User lockedBy;
		boolean tracker;
		Date created = new Date(), enqueued = new Date(), lockTime, deadline, reminder;
		double unique = ++seq;
		Map<String, Object> fields = new LinkedHashMap<String, Object>();

		PEServer server() { return PEServer.this; }
		VWMapNode node() { return proc.def.map(mapId).getStep(stepId); }
		VWStepDefinition step() { VWMapNode n = node(); return n instanceof VWStepDefinition ? (VWStepDefinition) n : null; }
		String stepName() { return tracker ? "Tracker" : node().name; }

		WorkObj copy() {
			WorkObj w = new WorkObj();
			w.wob = newNumber(); w.proc = proc; w.mapId = mapId; w.stepId = stepId; w.queue = queue; w.instance = instance;
			w.bound = bound; w.tag = tag;
			w.fields = new LinkedHashMap<String, Object>(fields);
			return w;
		}

		/** 0 in process, 1 reminder due, 2 overdue. */
		int overdue() {
			long now = System.currentTimeMillis();
			return deadline != null && deadline.getTime() < now ? 2 : reminder != null && reminder.getTime() < now ? 1 : 0;
		}

		/** A data field or a system field; an unknown name raises VWException. */
		Object get(String n) {
			if (fields.containsKey(n)) return fields.get(n);
			User lu = lockedBy;
			if (n.equals("F_WobNum")) return wob;
			if (n.equals("F_WorkFlowNumber")) return proc.number;
			if (n.equals("F_StepName")) return stepName();
			if (n.equals("F_BoundUser")) return Integer.valueOf((int) bound);
			if (n.equals("F_Locked")) return Integer.valueOf(lu == null ? 0 : 1);
			if (n.equals("F_LockUser")) return Integer.valueOf(lu == null ? 0 : (int) lu.id);
			if (n.equals("F_LockTime")) return lockTime;
			if (n.equals("F_LockMachine") || n.equals("F_BindPending") || n.equals("F_BoundMachine") || n.equals("F_OperationId")) return Integer.valueOf(0);
			if (n.equals("F_Tag")) return tag;
			if (n.equals("F_UniqueId")) return Double.valueOf(unique);
			if (n.equals("F_WorkClassId")) return Integer.valueOf(new ArrayList<String>(classes.keySet()).indexOf(proc.workClass.toLowerCase()) + 1);
			if (n.equals("F_QueueWPClassId")) return Integer.valueOf(new ArrayList<String>(config.queues.keySet()).indexOf(String.valueOf(queue).toLowerCase()) + 1);
			if (n.equals("F_WorkSpaceId")) return Integer.valueOf(region);
			if (n.equals("F_EnqueueTime")) return enqueued;
			if (n.equals("F_CreateTime")) return created;
			if (n.equals("F_InstrSheetId")) return Integer.valueOf(mapId);
			if (n.equals("F_WorkOrderId")) return Integer.valueOf(stepId);
			if (n.equals("F_SortOrder")) return "";
			if (n.equals("F_Overdue") || n.equals("F_StepDeadlineStatus")) return Integer.valueOf(overdue());
			if (n.equals("F_TimeOut") || n.equals("F_Deadline")) return deadline;
			if (n.equals("F_Reminder")) return reminder;
			if (n.equals("F_TrackerStatus")) return Integer.valueOf(tracker ? 1 : 0);
			if (n.equals("F_Originator")) return Integer.valueOf((int) proc.originator.id);
			if (n.equals("F_StepProcId")) return Integer.valueOf(processorId(step()));
			if (n.equals("F_Class")) return proc.workClass;
			throw new VWException("vw.api.FieldNotFound", "No field " + n + " on work object " + wob);
		}

		Expr.Fields lookup() {
			return new Expr.Fields() { public Object get(String n) { try { return WorkObj.this.get(n); } catch (VWException e) { return null; } } };
		}
	}

	int processorId(VWStepDefinition s) {
		VWStepProcessorInfoDefinition d = s == null || s.requestedInterface == null ? null : config.getStepProcessorInfoDefinition(s.requestedInterface);
		return d == null ? 1 : d.id; // 1: the default step processor
	}

	void log(String type, WorkObj w, User user, String response, String comment) {
		Event e = new Event();
		e.type = type; e.proc = w.proc; e.wob = w.wob; e.instance = w.instance; e.mapId = w.mapId; e.stepId = w.stepId;
		e.stepName = w.stepName(); e.user = user; e.participant = w.bound == 0 ? null : user(w.bound);
		e.response = response; e.comment = comment; e.seq = ++seq;
		e.caseFolder = w.fields.get("F_CaseFolder"); e.caseTask = w.fields.get("F_CaseTask");
		events.add(e);
	}

	// ---------------------------------------------------------------- workflow versions
	synchronized String transfer(VWWorkflowDefinition def) { return transfer(def, newNumber()); }

	synchronized String transfer(VWWorkflowDefinition def, String v) {
		VWWorkflowDefinition d = Defn.copy(def);
		if (config.getRosterDefinition(d.rosterName) == null) config.createRosterDefinition(d.rosterName);
		if (config.getLogDefinition(d.eventLogName) == null) config.createLogDefinition(d.eventLogName).createFieldDefinition("F_Comment", 2, 80);
		for (VWMapDefinition m : d.maps)
			for (VWMapNode n : m.steps)
				if (n instanceof VWStepDefinition && ((VWStepDefinition) n).queueName != null && config.getQueueDefinition(((VWStepDefinition) n).queueName) == null)
					config.createQueueDefinition(((VWStepDefinition) n).queueName, 1);
		versions.put(v, d);
		classes.put(d.name.toLowerCase(), v);
		return v;
	}

	/** The version an identifier names: a version number or a work class (workflow) name, giving its latest version. */
	synchronized String version(String id) {
		if (id == null) return null;
		if (versions.containsKey(id)) return id;
		return classes.get(id.toLowerCase());
	}

	synchronized VWWorkflowDefinition definition(String id) {
		String v = version(id);
		if (v == null) throw new VWException("vw.api.WorkflowNotFound", "No transferred workflow " + id);
		return versions.get(v);
	}

	// ---------------------------------------------------------------- launch and routing
	/** A work object at the launch step of a workflow, not yet in any queue. */
	synchronized WorkObj draft(String id, User user) {
		String v = version(id);
		if (v == null) throw new VWException("vw.api.WorkflowNotFound", "No transferred workflow " + id);
		Proc p = new Proc();
		p.version = v; p.def = versions.get(v); p.workClass = p.def.name; p.originator = user;
		WorkObj w = new WorkObj();
		w.wob = newNumber(); p.number = w.wob; w.proc = p; w.mapId = p.def.getMainMap().mapId; w.stepId = 0;
		// F_Tag is a string field, empty for a workflow without a tag
		w.tag = p.def.tag == null ? "" : p.def.tag; w.bound = user.id; w.instance = new VWGuid(newNumber()).toString();
		w.fields.put("F_Subject", p.def.name);
		w.fields.put("F_Comment", "");
		w.fields.put("F_Trackers", new VWParticipant[0]);
		for (VWFieldDefinition f : p.def.fields)
			w.fields.put(f.name, convert(Expr.eval(f.value, w.lookup(), null), f.type, f.array));
		return w;
	}

	synchronized void launch(WorkObj w, User user) {
		hops = 0;
		w.proc.launched = new Date();
		procs.put(w.proc.number, w.proc);
		log("Launch", w, user, null, str(w.fields.get("F_Comment")));
		Object t = w.fields.get("F_Trackers");
		if (t instanceof VWParticipant[])
			for (VWParticipant px : (VWParticipant[]) t)
				for (User u : expand(px.getParticipantName())) {
					WorkObj tr = w.copy();
					tr.tracker = true; tr.queue = "Tracker"; tr.bound = u.id;
					items.put(tr.wob, tr);
				}
		assign(w, w.node().getStepId() == 0 ? ((VWStepDefinition) w.node()).postAssignments : null);
		advance(w, w.node());
	}

	static String str(Object o) { return o == null ? null : o.toString(); }

	/** Evaluates assignment pairs {field, expression} into the work object's fields. */
	void assign(WorkObj w, String[][] a) {
		if (a == null) return;
		for (String[] p : a) {
			if (p == null || p.length < 2 || p[0] == null) continue;
			VWFieldDefinition f = w.proc.def.getField(p[0]);
			Object v = Expr.eval(p[1], w.lookup(), null);
			w.fields.put(p[0], f == null ? v : convert(v, f.type, f.array));
		}
	}

	/** Moves a work object on from a node along the routes whose conditions hold. */
	void advance(WorkObj w, VWMapNode from) {
		items.remove(w.wob);
		List<VWRouteDefinition> next = new ArrayList<VWRouteDefinition>();
		for (VWRouteDefinition r : from.routes) {
			boolean ok;
			try { ok = Expr.test(r.condition, w.lookup(), null); } catch (VWException e) { ok = false; }
			if (ok) { next.add(r); if (from.splitType != 1) break; }
		}
		if (next.isEmpty()) { finishBranch(w); return; }
		for (int i = 0; i < next.size(); i++) enter(i == 0 ? w : w.copy(), next.get(i).to);
	}

	private void finishBranch(WorkObj w) {
		for (WorkObj o : items.values()) if (o.proc == w.proc && !o.tracker) return;
		for (WorkObj o : new ArrayList<WorkObj>(items.values())) if (o.proc == w.proc) items.remove(o.wob);
		w.proc.done = true;
		log("Terminate", w, null, null, null);
	}

	private void enter(WorkObj w, int stepId) {
		if (++hops > config.maxInstructions) throw new VWException("vw.api.VWTooManyInstructions", "The workflow passed more than " + config.maxInstructions + " steps in one dispatch");
		VWMapDefinition map = w.proc.def.map(w.mapId);
		VWMapNode n = map.getStep(stepId);
		int incoming = 0;
		for (VWMapNode o : map.steps) for (VWRouteDefinition r : o.routes) if (r.to == stepId) incoming++;
		if (n.joinType == 1 && incoming > 1) {
			Integer c = w.proc.joins.get(stepId);
			int count = c == null ? 1 : c + 1;
			if (count < incoming) { w.proc.joins.put(stepId, count); mergeJoin(w); return; }
			w.proc.joins.remove(stepId);
		}
		w.stepId = stepId;
		w.fields.remove("F_StepResponse");
		w.instance = new VWGuid(newNumber()).toString();
		if (n instanceof VWCompoundStepDefinition) { log("System", w, null, null, null); advance(w, n); return; }
		VWStepDefinition s = (VWStepDefinition) n;
		assign(w, s.preAssignments);
		java.util.Set<User> users = new java.util.LinkedHashSet<User>();
		if (s.participants != null)
			for (VWParticipant px : s.participants) {
				String name = px.getParticipantName() == null ? "" : px.getParticipantName().replace("\"", "").trim();
				Object f = w.fields.containsKey(name) ? w.fields.get(name) : null;
				if (f instanceof VWParticipant[]) for (VWParticipant q : (VWParticipant[]) f) users.addAll(expand(q.getParticipantName()));
				else if (f instanceof VWParticipant) users.addAll(expand(((VWParticipant) f).getParticipantName()));
				else if (name.equalsIgnoreCase("F_Originator")) users.add(w.proc.originator);
				else users.addAll(expand(name));
			}
		String queue = s.queueName != null ? s.queueName : "Inbox";
		if (config.getQueueDefinition(queue) == null) config.createQueueDefinition(queue, 1);
		if (users.isEmpty() && config.getQueueDefinition(queue).type == 2) users.add(w.proc.originator); // a user queue item needs a user
		List<WorkObj> made = new ArrayList<WorkObj>();
		if (users.isEmpty()) { w.bound = 0; made.add(w); }
		for (User u : users) { WorkObj o = made.isEmpty() ? w : w.copy(); o.bound = u.id; made.add(o); }
		long now = System.currentTimeMillis();
		for (WorkObj o : made) {
			o.queue = queue; o.enqueued = new Date(now); o.lockedBy = null; o.returnTo = null; o.instance = w.instance;
			o.deadline = s.deadline > 0 ? new Date(now + s.deadline * 60000L) : null;
			o.reminder = s.reminder > 0 ? new Date(now + s.reminder * 60000L) : null;
			items.put(o.wob, o);
			log("Step", o, null, null, null);
		}
		w.proc.milestones.add(new Object[] { s.name, s.description, Integer.valueOf(1), new Date(now) });
	}

	private void mergeJoin(WorkObj w) {
		for (WorkObj o : items.values())
			if (o.proc == w.proc && !o.tracker) for (Map.Entry<String, Object> e : w.fields.entrySet()) if (!o.fields.containsKey(e.getKey())) o.fields.put(e.getKey(), e.getValue());
	}

	/** Completes a work item: its fields are kept, then the step's other participants go on or the work moves on. */
	synchronized void complete(WorkObj live, Map<String, Object> fields, User user, String response) {
		hops = 0;
		live.fields.putAll(fields);
		if (live.tracker) { items.remove(live.wob); log("TrackerDeleted", live, user, null, null); return; }
		VWStepDefinition s = live.step();
		if (s != null && s.responses != null && s.responses.length > 0 && (response == null || response.length() == 0))
			throw new VWException("filenet.pe.peorb.serverException", "Step " + s.name + " requires a response");
		log("Complete", live, user, response, str(live.fields.get("F_Comment")));
		if (s != null) assign(live, s.postAssignments);
		items.remove(live.wob);
		for (WorkObj o : items.values())
			if (o.proc == live.proc && live.instance.equals(o.instance) && !o.tracker) {
				for (Map.Entry<String, Object> e : live.fields.entrySet())
					if (!e.getKey().equals("F_Comment") && !e.getKey().equals("F_StepResponse")) o.fields.put(e.getKey(), e.getValue());
				return;
			}
		advance(live, live.node());
	}

	synchronized void lock(WorkObj live, User user, boolean override) {
		if (live.lockedBy != null && live.lockedBy != user && !override)
			throw new VWException("vw.api.VWSELockedByOtherUser", "The work item is locked by " + live.lockedBy.name);
		live.lockedBy = user;
		live.lockTime = new Date();
	}

	synchronized void reassign(WorkObj live, Map<String, Object> fields, User by, String to, boolean delegate) {
		VWStepDefinition s = live.step();
		if (s != null && !s.canReassign) throw new VWException("vw.api.VWSEInvalidDoReassign", "Step " + s.name + " cannot be reassigned");
		User u = user(to);
		if (u == null) throw new VWException("vw.api.UserNotFound", "Unknown user " + to);
		live.fields.putAll(fields);
		live.returnTo = delegate && live.bound != 0 ? user(live.bound).name : null;
		live.bound = u.id;
		if ("Inbox".equalsIgnoreCase(live.queue) || config.getQueueDefinition(live.queue) == null || config.getQueueDefinition(live.queue).type != 2) live.queue = "Inbox";
		live.lockedBy = null;
		live.enqueued = new Date();
		log("Reassign", live, by, null, null);
	}

	synchronized void returnToSource(WorkObj live, User by) {
		if (live.returnTo == null || user(live.returnTo) == null)
			throw new VWException("vw.api.VWSEInvalidDoReturnToSource", "The work item was not delegated and cannot be returned");
		live.bound = user(live.returnTo).id;
		live.returnTo = null;
		live.lockedBy = null;
		log("Return", live, by, null, null);
	}

	synchronized void delete(Proc p, User by) {
		for (WorkObj o : new ArrayList<WorkObj>(items.values())) if (o.proc == p) items.remove(o.wob);
		if (!p.done) {
			p.done = true;
			Event e = new Event();
			e.type = "Terminate"; e.proc = p; e.user = by; e.seq = ++seq;
			events.add(e);
		}
	}

	/** Live work objects of a queue ("Name(0)" shows every user's items of a user queue) or of a roster. */
	synchronized List<WorkObj> select(String queue, String roster, User me) {
		List<WorkObj> r = new ArrayList<WorkObj>();
		boolean all = queue != null && queue.endsWith("(0)");
		String q = all ? queue.substring(0, queue.length() - 3) : queue;
		VWQueueDefinition qd = q == null ? null : config.getQueueDefinition(q);
		for (WorkObj w : items.values()) {
			if (roster != null ? roster.equalsIgnoreCase(w.proc.def.rosterName) : q.equalsIgnoreCase(w.queue)
					&& (all || qd == null || qd.type != 2 || w.bound == me.id)) r.add(w);
		}
		return r;
	}

	/** Applies index range, flags and filter of a query, in index (or given field) order. */
	static List<WorkObj> query(List<WorkObj> in, String index, VWIndexDefinition idx, Object[] min, Object[] max, int flags,
			String filter, Object[] subs, User me, String sortField) {
		final String[] keys = idx != null ? idx.fieldNames : index != null && !index.equalsIgnoreCase("PWDefaultOrder") ? new String[] { index } : sortField != null ? new String[] { sortField } : new String[0];
		List<WorkObj> r = new ArrayList<WorkObj>();
		for (WorkObj w : in) {
			if ((flags & 1) == 0 && w.lockedBy != null && w.lockedBy != me) continue;
			if (min != null && !range(w, keys, min, (flags & 32) != 0, 1)) continue;
			if (max != null && !range(w, keys, max, (flags & 64) != 0, -1)) continue;
			if (!Expr.test(filter, w.lookup(), subs)) continue;
			r.add(w);
		}
		final int dir = (flags & 16384) != 0 ? -1 : 1;
		java.util.Collections.sort(r, new java.util.Comparator<WorkObj>() {
			public int compare(WorkObj a, WorkObj b) {
				for (String k : keys) {
					Integer c = Expr.compare(a.lookup().get(k), b.lookup().get(k));
					if (c == null) c = a.lookup().get(k) == null ? (b.lookup().get(k) == null ? 0 : -1) : 1;
					if (c != 0) return dir * c;
				}
				int c = a.enqueued.compareTo(b.enqueued);
				return dir * (c != 0 ? c : Double.compare(a.unique, b.unique));
			}
		});
		return r;
	}

	private static boolean range(WorkObj w, String[] keys, Object[] bound, boolean inclusive, int side) {
		for (int i = 0; i < bound.length && i < keys.length; i++) {
			if (bound[i] == null) continue;
			Integer c = Expr.compare(w.lookup().get(keys[i]), bound[i]);
			if (c == null) return false;
			if (c * side < 0) return false;
			if (c != 0) return true;
		}
		return inclusive;
	}

	// ---------------------------------------------------------------- views
	VWParticipant px(long id) { User u = id == 0 ? null : user(id); return u == null ? null : u.px(); }

	static List<Event> eventsOf(Proc p) {
		List<Event> r = new ArrayList<Event>();
		for (PEServer s : all()) synchronized (s) { for (Event e : s.events) if (e.proc == p) r.add(e); }
		return r;
	}

	static List<Event> allEvents() {
		List<Event> r = new ArrayList<Event>();
		for (PEServer s : all()) synchronized (s) { r.addAll(s.events); }
		return r;
	}

	static <T> List<T> list(T[] a) { return a == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(a)); }
}
