/* Stand-in for the process-engine client API (filenet.vw.api): a process role of an application space, with its members and in-baskets. */
package filenet.vw.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VWRole {
	private final VWSession session;
	private final String space;
	final VWRoleDefinition def;

	VWRole(VWSession session, String space, VWRoleDefinition def) { this.session = session; this.space = space; this.def = def; }

	public String getName() { return def.name; }
	public String getAuthoredName() { return def.name; }
	public String getDescription() { return def.description; }
	public VWAttributeInfo getAttributeInfo() { return def.attributes; }

	public VWWorkBasket[] fetchWorkBaskets() {
		VWSystemConfiguration c = session.loggedOnServer().config;
		List<VWWorkBasket> r = new ArrayList<VWWorkBasket>();
		for (VWWorkBasketDefinition b : def.baskets) {
			VWQueueDefinition q = c.getQueueDefinition(b.queueName);
			VWWorkBasketDefinition cur = q == null ? null : q.getWorkBasketDefinition(b.name);
			r.add(new VWWorkBasket(session, cur != null ? cur : b));
		}
		return r.toArray(new VWWorkBasket[0]);
	}

	public VWWorkBasket fetchWorkBasket(String queue, String name) {
		for (VWWorkBasket b : fetchWorkBaskets()) if (b.getName().equalsIgnoreCase(name) && (queue == null || b.getQueueName().equalsIgnoreCase(queue))) return b;
		throw new VWException("vw.api.WorkBasketNotFound", "Role " + def.name + " has no in-basket " + name + " on queue " + queue);
	}

	public VWParticipant[] refreshParticipants() {
		VWRoleDefinition cur = current();
		String[] names = cur != null ? cur.participants : def.participants;
		VWParticipant[] r = new VWParticipant[names.length];
		for (int i = 0; i < r.length; i++) r[i] = new VWParticipant(names[i]);
		return r;
	}

	/** Removes and adds members of the role in the engine's configuration. */
	public void saveParticipants(String[] remove, String[] add) {
		synchronized (session.loggedOnServer()) {
			VWRoleDefinition cur = current();
			if (cur == null) throw new VWException("vw.api.RoleNotFound", "Role " + def.name + " no longer exists");
			List<String> m = new ArrayList<String>(Arrays.asList(cur.participants));
			for (String r : remove == null ? new String[0] : remove) for (int i = m.size() - 1; i >= 0; i--) if (m.get(i).equalsIgnoreCase(r)) m.remove(i);
			for (String a : add == null ? new String[0] : add) {
				if (PEServer.user(a) == null) throw new VWException("vw.api.UserNotFound", "Unknown user or group " + a);
				boolean has = false;
				for (String x : m) has |= x.equalsIgnoreCase(a);
				if (!has) m.add(a);
			}
			cur.participants = m.toArray(new String[0]);
			def.participants = cur.participants;
		}
	}

	private VWRoleDefinition current() {
		VWApplicationSpaceDefinition a = session.server.config.getApplicationSpaceDefinition(space);
		return a == null ? null : a.getRoleDefinition(def.name);
	}
}
