// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/** Privileges, privilege sets and access control lists of the datastore. */
public class DKAuthorizationMgmtICM {
	final dkDatastore datastore;

	public DKAuthorizationMgmtICM(dkDatastore datastore) { this.datastore = datastore; }

	private StandInServer.Session session() throws DKException { return StandInServer.of(datastore); }
	private StandInServer server() throws DKException { return session().server; }

	/**
	 * Does nothing in this stub, which keeps no cache and reads the in-memory server on each call;
	 * the real client drops its cached authorization objects here.
	 */
	public void clearCache() {}

	// ---- privileges ----
	public dkPrivilege createPrivilege() { return new DKPrivilegeICM(); }
	public dkPrivilege retrievePrivilege(String name) throws DKException { return server().privileges.get(name); }
	public dkCollection listPrivileges() throws DKException { return StandInServer.collect(server().privileges.values()); }
	/** Ids (Integer) of the privileges in the connected user's privilege set. */
	public dkCollection listGeneralPrivileges() throws DKException {
		StandInServer s = server();
		DKSequentialCollection c = new DKSequentialCollection();
		for (String p : s.privilegeSet(s.users.get(session().user.toUpperCase()).privSetName).privileges) {
			DKPrivilegeICM d = s.privileges.get(p);
			if (d != null) c.addElement(Integer.valueOf((int) d.id));
		}
		return c;
	}
	public void add(dkPrivilege p) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			if (p.getName() == null || p.getName().isEmpty()) throw new DKUsageError("a privilege needs a name");
			if (s.privileges.containsKey(p.getName())) throw new DKAlreadyExistException("privilege " + p.getName() + " already exists");
			((DKPrivilegeICM) p).id = s.nextId();
			s.privileges.put(p.getName(), (DKPrivilegeICM) p);
		}
	}
	public void del(dkPrivilege p) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			for (DKPrivilegeSetICM set : s.privilegeSets.values()) if (set.has(p.getName())) throw new DKUsageError("privilege " + p.getName() + " is used by privilege set " + set.name);
			if (s.privileges.remove(p.getName()) == null) throw new DKNotExistException("no privilege " + p.getName());
		}
	}

	// ---- privilege sets ----
	public dkPrivilegeSet createPrivilegeSet() { return new DKPrivilegeSetICM(datastore); }
	public dkPrivilegeSet retrievePrivilegeSet(String name) throws DKException { return server().privilegeSets.get(name); }
	public dkPrivilegeSet getPrivilegeSet(String name) throws DKException { return server().privilegeSet(name); }
	public dkPrivilegeSet retrievePrivilegeSet(long code) throws DKException {
		for (DKPrivilegeSetICM p : server().privilegeSets.values()) if (p.code == code) return p;
		return null;
	}
	public dkCollection listPrivInSet(long code) throws DKException {
		dkPrivilegeSet p = retrievePrivilegeSet(code);
		if (p == null) throw new DKNotExistException("no privilege set " + code);
		return p.listPrivileges();
	}
	public void add(dkPrivilegeSet set) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			DKPrivilegeSetICM p = (DKPrivilegeSetICM) set;
			if (p.name == null || p.name.isEmpty()) throw new DKUsageError("a privilege set needs a name");
			if (s.privilegeSets.containsKey(p.name)) throw new DKAlreadyExistException("privilege set " + p.name + " already exists");
			for (String n : p.privileges) if (!s.privileges.containsKey(n)) throw new DKNotExistException("no privilege " + n);
			p.code = s.nextId();
			s.privilegeSets.put(p.name, p);
		}
	}
	public void update(dkPrivilegeSet set) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			if (!s.privilegeSets.containsKey(set.getName())) throw new DKNotExistException("no privilege set " + set.getName());
			s.privilegeSets.put(set.getName(), (DKPrivilegeSetICM) set);
		}
	}
	public void del(dkPrivilegeSet set) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			for (DKAccessControlListICM acl : s.acls.values())
				for (DKACLData d : acl.entries) if (d.getPrivilegeSet().getName().equals(set.getName())) throw new DKUsageError("privilege set " + set.getName() + " is used by ACL " + acl.name);
			for (DKUserDefICM u : s.users.values()) if (set.getName().equals(u.privSetName)) throw new DKUsageError("privilege set " + set.getName() + " is used by user " + u.name);
			if (s.privilegeSets.remove(set.getName()) == null) throw new DKNotExistException("no privilege set " + set.getName());
		}
	}

	// ---- access control lists ----
	public dkAccessControlList retrieveAccessControlList(String name) throws DKException { return name == null ? null : server().acls.get(name); }
	public dkAccessControlList getAccessControlList(String name) throws DKException {
		dkAccessControlList a = retrieveAccessControlList(name);
		if (a == null) throw new DKNotExistException("no access control list " + name);
		return a;
	}
	public dkCollection listUserAccessControlLists(short type) throws DKException {
		DKSequentialCollection c = new DKSequentialCollection();
		for (DKAccessControlListICM a : server().acls.values()) if (a.aclType == type) c.addElement(a);
		return c;
	}
	/** Names of the stored ACLs with exactly the entries of the given one. */
	public String[] search(DKAccessControlListICM acl) throws DKException {
		List<String> r = new ArrayList<String>();
		for (DKAccessControlListICM a : server().acls.values()) if (a.entrySet().equals(acl.entrySet())) r.add(a.name);
		return r.toArray(new String[r.size()]);
	}
	public void add(dkAccessControlList acl) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			DKAccessControlListICM a = (DKAccessControlListICM) acl;
			if (a.name == null || a.name.isEmpty()) throw new DKUsageError("an ACL needs a name");
			if (s.acls.containsKey(a.name)) throw new DKAlreadyExistException("access control list " + a.name + " already exists");
			a.id = s.nextId();
			s.acls.put(a.name, a);
		}
	}
	public void update(dkAccessControlList acl) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			if (!s.acls.containsKey(acl.getName())) throw new DKNotExistException("no access control list " + acl.getName());
			s.acls.put(acl.getName(), (DKAccessControlListICM) acl);
		}
	}
	public void del(dkAccessControlList acl) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			if (s.aclInUse(acl.getName())) throw new DKUsageError("access control list " + acl.getName() + " is still in use");
			if (s.acls.remove(acl.getName()) == null) throw new DKNotExistException("no access control list " + acl.getName());
		}
	}

	/** For each ACL name: whether the connected user holds the privilege through it. */
	public boolean[] isAuthorized(String[] aclNames, String privilege) throws DKException {
		StandInServer.Session se = session();
		boolean[] r = new boolean[aclNames.length];
		for (int i = 0; i < r.length; i++) r[i] = se.privilegesThrough(aclNames[i]).contains(privilege);
		return r;
	}
}
