// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/** Users and groups of the datastore. Filters match case-insensitively; * and % are wildcards. */
public class DKUserMgmtICM {
	public enum DK_ICM_USER_RETRIEVAL_OPTION { DK_ICM_USER_RETRIEVAL_OPTION_ALL_ATTRIBUTES_ONLY }
	public enum DK_ICM_USER_GROUP_RETRIEVAL_OPTION { DK_ICM_USER_GROUP_RETRIEVAL_OPTION_ATTRIBUTES_ONLY }

	final dkDatastore datastore;

	DKUserMgmtICM(dkDatastore datastore) { this.datastore = datastore; }

	private StandInServer server() throws DKException { return StandInServer.of(datastore).server; }

	public String[] listUserNames() throws DKException {
		List<String> r = new ArrayList<String>();
		for (DKUserDefICM u : server().users.values()) r.add(u.getName());
		return r.toArray(new String[r.size()]);
	}
	public dkUserDef retrieveUserDef(String name) throws DKException { return name == null ? null : server().users.get(name.toUpperCase()); }
	public dkUserGroupDef retrieveUserGroupDef(String name) throws DKException { return name == null ? null : server().groups.get(name.toUpperCase()); }
	public dkUserGroupDef getUserGroupDef(String name) throws DKException {
		dkUserGroupDef g = retrieveUserGroupDef(name);
		if (g == null) throw new DKNotExistException("no user group " + name);
		return g;
	}
	public String getUserDomain(String user) throws DKException {
		DKUserDefICM u = (DKUserDefICM) retrieveUserDef(user);
		if (u == null) throw new DKNotExistException("no user " + user);
		return u.getDomainName();
	}
	public dkCollection listGroupsForUser(String user) throws DKException {
		DKSequentialCollection c = new DKSequentialCollection();
		for (DKUserGroupDefICM g : server().groups.values()) if (g.has(user)) c.addElement(g);
		return c;
	}
	public dkCollection listFilteredUserDefs(String filter, DK_ICM_USER_RETRIEVAL_OPTION option) throws DKException {
		DKSequentialCollection c = new DKSequentialCollection();
		for (DKUserDefICM u : server().users.values()) if (matches(filter, u.getName()) || matches(filter, u.getDescription())) c.addElement(u);
		return c;
	}
	public dkCollection listFilteredUserGroupDefs(String filter, DK_ICM_USER_GROUP_RETRIEVAL_OPTION option) throws DKException {
		DKSequentialCollection c = new DKSequentialCollection();
		for (DKUserGroupDefICM g : server().groups.values()) if (matches(filter, g.getName()) || matches(filter, g.getDescription())) c.addElement(g);
		return c;
	}
	static boolean matches(String filter, String value) {
		if (value == null) return false;
		if (filter == null || filter.trim().isEmpty()) return true;
		String f = filter.trim().toUpperCase(), v = value.toUpperCase();
		if (f.indexOf('*') < 0 && f.indexOf('%') < 0) return v.contains(f);
		return v.matches(java.util.regex.Pattern.quote(f).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q"));
	}

	public dkUserGroupDef createUserGroupDef() { return new DKUserGroupDefICM(datastore); }
	public void add(dkUserGroupDef group) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			if (group.getName() == null || group.getName().trim().isEmpty()) throw new DKUsageError("a user group needs a name");
			if (s.groups.containsKey(group.getName().toUpperCase()) || s.users.containsKey(group.getName().toUpperCase())) throw new DKAlreadyExistException("user group " + group.getName() + " already exists");
			s.groups.put(group.getName().toUpperCase(), (DKUserGroupDefICM) group);
		}
	}
	public void update(dkUserGroupDef group) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			if (!s.groups.containsKey(group.getName().toUpperCase())) throw new DKNotExistException("no user group " + group.getName());
			s.groups.put(group.getName().toUpperCase(), (DKUserGroupDefICM) group);
		}
	}
	public void delUserGroup(String name) throws DKException {
		StandInServer s = server();
		synchronized (s) {
			if (s.groups.remove(name.toUpperCase()) == null) throw new DKNotExistException("no user group " + name);
		}
	}
}
