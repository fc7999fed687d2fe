/* Stand-in for the process-engine client API (filenet.vw.api): a session with the in-memory engine of one connection
 * point (see PEServer).
 *
 * Logon: any bootstrap URL is accepted (the engine runs in this JVM); the connection point name selects the engine,
 * which is created on first use. logon(user, password, connectionPoint) checks the pair against the seeded users:
 *     p8admin / p8admin     ceuser / ceuser     user1 / user1     user2 / user2
 * (group PEUsers holds all four; p8admin may manage every application space).
 * logon(connectionPoint) takes the user already signed in to the content engine: the first principal of the subject of
 * com.filenet.api.util.UserContext when that class is present, else of the JAAS subject of the current access-control
 * context; such a user becomes known to the engine under that name.
 * The object store an isolated region belongs to comes from the system properties
 * filenet.pe.<connectionPoint>.objectStoreId and filenet.pe.<connectionPoint>.objectStoreName (unset: none). */
package filenet.vw.api;

import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.security.auth.Subject;

public class VWSession {
	PEServer server;
	PEServer.User user;
	private String bootstrap;
	private Locale locale = Locale.getDefault();
	private int defaultWebApp = -1;

	public VWSession() { }

	public void setBootstrapCEURI(String uri) { bootstrap = uri; }

	public void setClientLocale(Locale l) { if (l != null) locale = l; }

	public void logon(String user, String password, String connectionPoint) {
		PEServer.User u = PEServer.user(user);
		if (u == null || u.members != null || u.password == null || !u.password.equals(password))
			throw new VWServerException("vw.api.VWLogonFailed", "Logon failed for user " + user + ": unknown user or wrong password", -1L);
		open(u, connectionPoint);
	}

	public void logon(String connectionPoint) {
		String name = subjectUser();
		if (name == null)
			throw new VWServerException("vw.api.VWLogonFailed", "Logon failed: no user is signed in on this thread", -1L);
		open(PEServer.register(name), connectionPoint);
	}

	private void open(PEServer.User u, String connectionPoint) {
		if (connectionPoint == null || connectionPoint.trim().length() == 0)
			throw new VWException("vw.api.VWNoConnectionPoint", "No connection point given");
		server = PEServer.get(connectionPoint.trim());
		user = u;
	}

	private static String subjectUser() {
		Subject s = null;
		try {
			Class<?> uc = Class.forName("com.filenet.api.util.UserContext");
			Object ctx = uc.getMethod("get").invoke(null);
			s = (Subject) uc.getMethod("getSubject").invoke(ctx);
		} catch (Throwable t) {
			// no content-engine user context in this process
		}
		if (s == null) try { s = Subject.getSubject(AccessController.getContext()); } catch (Throwable t) { s = null; }
		if (s == null) return null;
		for (Principal p : s.getPrincipals()) if (p.getName() != null && p.getName().length() > 0) return p.getName().replaceFirst("^(?i)cn=([^,]+),.*$", "$1");
		return null;
	}

	PEServer loggedOnServer() {
		if (server == null) throw new VWException("vw.api.VWSessionNotLoggedOn", "The session is not logged on");
		return server;
	}

	public String getConnectionPointName() { return loggedOnServer().connectionPoint; }
	public String getCurrentUserSecId() { loggedOnServer(); return user.guid().toString(); }
	/** The database kind behind the engine; this in-memory engine reports 1. */
	public int getDatabaseType() { return 1; }
	public int getIsolatedRegion() { return loggedOnServer().region; }
	public boolean isRegionInitialized() { return loggedOnServer().initialized; }
	public int getDefaultWebApplication() { return defaultWebApp; }
	public void setDefaultWebApplication(int id) { defaultWebApp = id; }

	public VWGuid getObjectStoreId() {
		String v = System.getProperty("filenet.pe." + loggedOnServer().connectionPoint + ".objectStoreId");
		return v == null ? null : new VWGuid(v);
	}

	public String getObjectStoreSymbolicName() { return System.getProperty("filenet.pe." + loggedOnServer().connectionPoint + ".objectStoreName"); }

	public VWSystemConfiguration fetchSystemConfiguration() { return loggedOnServer().fetchConfig(); }
	public VWSystemAdministration fetchSystemAdministration() { return new VWSystemAdministration(loggedOnServer()); }

	/** 1: system attributes, 2: attributes of the isolated region (both kept in the configuration). */
	public VWAttributeInfo fetchAttributes(int which) { return Defn.copy(loggedOnServer().config.attributes); }

	public Locale fetchServerLocale() { return Locale.getDefault(); }

	public Locale[] fetchAvailableLocales() {
		List<Locale> r = new ArrayList<Locale>();
		r.add(Locale.getDefault());
		if (!r.contains(locale)) r.add(locale);
		return r.toArray(new Locale[0]);
	}

	public VWUserInfo fetchCurrentUserInfo() { loggedOnServer(); return new VWUserInfo(user); }

	public VWUserInfo fetchUserInfo(String name) {
		loggedOnServer();
		PEServer.User u = PEServer.user(name);
		if (u == null) throw new VWException("vw.api.UserNotFound", "Unknown user " + name);
		return new VWUserInfo(u);
	}

	// ---------------------------------------------------------------- queues, rosters, logs
	public VWQueue getQueue(String name) {
		String base = name != null && name.endsWith("(0)") ? name.substring(0, name.length() - 3) : name;
		VWQueueDefinition d = loggedOnServer().config.getQueueDefinition(base);
		if (d == null) throw new VWException("vw.api.QueueNotFound", "No queue " + name);
		return new VWQueue(this, name, d);
	}

	public VWRoster getRoster(String name) {
		if (loggedOnServer().config.getRosterDefinition(name) == null) throw new VWException("vw.api.RosterNotFound", "No roster " + name);
		return new VWRoster(this, name);
	}

	public String[] fetchRosterNames(boolean unused) { return names(loggedOnServer().config.rosters.values()); }

	public VWLog fetchEventLog(String name) {
		VWLogDefinition d = loggedOnServer().config.getLogDefinition(name);
		if (d == null) throw new VWException("vw.api.EventLogNotFound", "No event log " + name);
		return new VWLog(d);
	}

	static String[] names(java.util.Collection<? extends Defn> c) {
		List<String> r = new ArrayList<String>();
		for (Defn d : c) r.add(d.name);
		return r.toArray(new String[0]);
	}

	// ---------------------------------------------------------------- application spaces and roles
	public String[] fetchAppSpaceNames(boolean unused) { return names(loggedOnServer().config.spaces.values()); }

	VWApplicationSpaceDefinition space(String name) {
		VWApplicationSpaceDefinition a = loggedOnServer().config.getApplicationSpaceDefinition(name);
		if (a == null) throw new VWException("vw.api.ApplicationSpaceNotFound", "No application space " + name);
		return a;
	}

	boolean member(String[] names) {
		for (String n : names)
			for (PEServer.User u : PEServer.expand(n)) if (u == user) return true;
		return false;
	}

	boolean canWrite(VWApplicationSpaceDefinition a) { return a.writePx.length == 0 || member(Store.names(a.writePx)) || "p8admin".equals(user.name); }

	/** The application space when the user may manage its roles, otherwise null. */
	public VWApplicationSpace fetchApplicationSpace(String name, int unused) {
		VWApplicationSpaceDefinition a = space(name);
		return canWrite(a) ? new VWApplicationSpace(a) : null;
	}

	/** Role names; access 2: all roles, 1: all roles when the user may change the space, otherwise (0, 4) the user's roles. */
	public String[] fetchRoleNames(String space, int access) {
		VWApplicationSpaceDefinition a = space(space);
		List<String> r = new ArrayList<String>();
		for (VWRoleDefinition d : a.roles)
			if (access == 2 || (access == 1 && canWrite(a)) || member(d.participants)) r.add(d.name);
		return r.toArray(new String[0]);
	}

	public VWRole fetchRole(String space, String role) {
		VWRoleDefinition d = space(space).getRoleDefinition(role);
		if (d == null) throw new VWException("vw.api.RoleNotFound", "No role " + role + " in " + space);
		return new VWRole(this, space, d);
	}

	public VWRole fetchRole(String space, String role, int properties, int access) {
		VWRole r = fetchRole(space, role);
		if (access == 1 && !canWrite(space(space))) throw new VWException("vw.api.RoleAccessDenied", "No write access to " + space);
		if (access == 0 && !member(r.def.participants) && !canWrite(space(space))) throw new VWException("vw.api.RoleAccessDenied", "Not a member of role " + role);
		return r;
	}

	public VWRole[] fetchMyRoles(String space) {
		List<VWRole> r = new ArrayList<VWRole>();
		for (VWRoleDefinition d : space(space).roles) if (member(d.participants)) r.add(new VWRole(this, space, d));
		return r.toArray(new VWRole[0]);
	}

	public VWRole fetchMyRole(String role, String space) { return fetchRole(space, role, 0, 0); }

	// ---------------------------------------------------------------- workflows
	public boolean checkWorkflowIdentifier(String id) { return loggedOnServer().version(id) != null; }

	public String[] fetchWorkClassNames(boolean unused) {
		synchronized (loggedOnServer()) {
			List<String> r = new ArrayList<String>();
			for (String v : server.classes.values()) r.add(server.versions.get(v).name);
			return r.toArray(new String[0]);
		}
	}

	public VWWorkflowSignature fetchWorkflowSignature(String workClass) { return new VWWorkflowSignature(loggedOnServer().definition(workClass).name); }

	/** A copy of the transferred definition a version or work class name identifies. */
	public VWWorkflowDefinition fetchWorkflowDefinition(int unused, String id, boolean unused2) { return Defn.copy(loggedOnServer().definition(id)); }

	public VWStepElement createWorkflow(String id) {
		PEServer.WorkObj w = loggedOnServer().draft(id, user);
		return new VWStepElement(this, w);
	}

	public VWTransferResult transferWFCollection(VWWorkflowCollectionDefinition c, String canonicalName, boolean unused, boolean unused2) {
		Findings e = new Findings(c.validate(this, loggedOnServer().fetchConfig(), null));
		if (!e.errors.isEmpty()) return new VWTransferResult(null, e.errors.toArray(new String[0]));
		String version = null;
		for (VWWorkflowDefinition w : c.workflows) {
			String v = server.transfer(w);
			if (version == null) version = v;
		}
		return new VWTransferResult(version, null);
	}

	/** Transfers a definition and launches it at once with the given field values. */
	public VWDynamicLaunchResult launchDynamicWorkflow(VWWorkflowDefinition def, String unused, boolean unused2, String[] fields, Object[] values) {
		VWWorkflowCollectionDefinition c = new VWWorkflowCollectionDefinition();
		c.addWorkflow(def);
		VWTransferResult t = transferWFCollection(c, null, false, false);
		if (!t.success()) return new VWDynamicLaunchResult(t, null);
		VWStepElement se = createWorkflow(t.getVersion());
		for (int i = 0; fields != null && i < fields.length; i++) se.setParameterValue(fields[i], values[i], false);
		se.doDispatch();
		return new VWDynamicLaunchResult(t, new VWCreateLiveWOResult(se.getWorkObjectNumber()));
	}

	public VWProcess fetchProcess(Integer workSpace, Integer workClass, String workflowNumber) { return process(workflowNumber); }

	public VWProcess fetchProcess(String roster, String workflowNumber) { return process(workflowNumber); }

	VWProcess process(String number) {
		synchronized (loggedOnServer()) {
			PEServer.Proc p = server.procs.get(PEServer.norm(number));
			if (p == null) throw new VWException("vw.api.ProcessNotFound", "[FNRPE2130660062E]Object not found");
			return new VWProcess(this, p);
		}
	}

	// ---------------------------------------------------------------- step processors
	public VWStepProcessorInfo fetchStepProcessorInfo(String id) {
		for (VWStepProcessorInfoDefinition d : loggedOnServer().config.processors.values())
			if (String.valueOf(d.id).equals(id) || (d.name != null && d.name.equalsIgnoreCase(id))) return new VWStepProcessorInfo(d);
		throw new VWException("vw.api.StepProcessorNotFound", "No step processor " + id);
	}

	/** The processor named by the launch step's requested interface. */
	public VWStepProcessorInfo fetchLaunchStepProcessor(String id) {
		VWStepDefinition launch = (VWStepDefinition) loggedOnServer().definition(id).getMainMap().getStep(0);
		return fetchStepProcessorInfo(String.valueOf(server.processorId(launch)));
	}

	/** Collects the level 1 findings of a collection check as messages. */
	private static final class Findings {
		final List<String> errors = new ArrayList<String>();

		Findings(java.util.Map<String, VWValidationError[]> m) {
			for (java.util.Map.Entry<String, VWValidationError[]> e : m.entrySet())
				for (VWValidationError v : e.getValue()) if (v.getLevel() == 1) errors.add(e.getKey() + ": " + v);
		}
	}
}
