// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/** A user group and the names of its members. */
public class DKUserGroupDefICM implements dkUserGroupDef {
	dkDatastore datastore;
	String name;
	String description;
	String domainName = "SuperDomain";
	final List<String> users = new ArrayList<String>();

	DKUserGroupDefICM(dkDatastore datastore) { this.datastore = datastore; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String d) { description = d; }
	public String getDomainName() { return domainName; }
	public void addUser(dkUserDef user) { if (!has(user.getName())) users.add(user.getName()); }
	public void addUser(DKUserDefICM user) { addUser((dkUserDef) user); }
	public void removeUser(String userName) throws DKException {
		for (int i = 0; i < users.size(); i++) if (users.get(i).equalsIgnoreCase(userName)) { users.remove(i); return; }
		throw new DKNotExistException("user " + userName + " is not in group " + name);
	}
	public String[] listUserNames() { return users.toArray(new String[users.size()]); }
	public dkCollection listUsers() throws DKException {
		DKSequentialCollection c = new DKSequentialCollection();
		for (String u : users) { DKUserDefICM d = StandInServer.of(datastore).server.users.get(u.toUpperCase()); if (d != null) c.addElement(d); }
		return c;
	}
	boolean has(String user) { for (String u : users) if (u.equalsIgnoreCase(user)) return true; return false; }
	public String toString() { return "DKUserGroupDefICM(" + name + users + ")"; }
}
