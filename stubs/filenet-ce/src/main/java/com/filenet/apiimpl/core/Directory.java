// Stand-in for the content-engine client API (com.filenet.api): the users and groups of the in-memory directory.
package com.filenet.apiimpl.core;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.filenet.api.collection.GroupSet;
import com.filenet.api.collection.UserSet;
import com.filenet.api.constants.PrincipalSearchAttribute;
import com.filenet.api.constants.PrincipalSearchSortType;
import com.filenet.api.constants.PrincipalSearchType;
import com.filenet.api.core.Connection;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.Group;
import com.filenet.api.security.Realm;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;

/**
 * The seeded directory (realm "P8Realm"). Users, with their passwords and groups:
 * <pre>
 *   p8admin / p8admin     groups P8Admins, P8Users   (P8Admins have full access to every object)
 *   user1   / password1   group  P8Users
 *   user2   / password2   group  P8Users
 * </pre>
 * A principal can be named by short name, distinguished name (cn=NAME,o=P8Realm), e-mail
 * (NAME@localhost) or id.
 */
public final class Directory {

	private Directory() {
	}

	/** short name, password, display name, groups. */
	private static final String[][] USERS = { { "p8admin", "p8admin", "P8 Administrator", "P8Admins", "P8Users" },
			{ "user1", "password1", "User One", "P8Users" }, { "user2", "password2", "User Two", "P8Users" } };

	private static final String[] GROUPS = { "P8Admins", "P8Users" };

	static final String REALM = "P8Realm";

	/** True when the user exists and the password is his. */
	public static boolean authenticate(String user, String password) {
		// Passwords are checked against the fixed table above, unlike the content engine, where
		// authentication goes through JAAS to the configured directory server.
		String[] u = find(USERS, user);
		return u != null && u[1].equals(password);
	}

	/** The short name of a user or group given by any of its names, or null. */
	public static String shortName(String name) {
		String[] u = find(USERS, name);
		if (u != null)
			return u[0];
		for (String g : GROUPS)
			if (names(g).contains(name == null ? "" : name.toLowerCase()))
				return g;
		return null;
	}

	/** The principal of a signed-in user. */
	public static final class UserPrincipal implements Principal {
		private final String name;

		public UserPrincipal(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof UserPrincipal && ((UserPrincipal) o).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	static boolean isUser(String name) {
		return find(USERS, name) != null;
	}

	static boolean isGroup(String name) {
		return !isUser(name) && shortName(name) != null;
	}

	private static String[] find(String[][] table, String name) {
		if (name != null)
			for (String[] row : table)
				if (names(row[0]).contains(name.toLowerCase()))
					return row;
		return null;
	}

	private static Set<String> names(String shortName) {
		Set<String> s = new LinkedHashSet<>();
		s.add(shortName.toLowerCase());
		s.add(("cn=" + shortName + ",o=" + REALM).toLowerCase());
		s.add((shortName + "@localhost").toLowerCase());
		s.add(id(shortName).toLowerCase());
		return s;
	}

	static String id(String shortName) {
		return "{" + UUID.nameUUIDFromBytes(("principal:" + shortName).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase() + "}";
	}

	/** The groups of a user. */
	static List<String> groupsOf(String user) {
		List<String> l = new ArrayList<>();
		String[] u = find(USERS, user);
		if (u != null)
			for (int i = 3; i < u.length; i++)
				l.add(u[i]);
		return l;
	}

	/** All names (lower case) under which a permission applies to the user. */
	static Set<String> identities(String user) {
		Set<String> s = new LinkedHashSet<>();
		String shortName = shortName(user);
		s.addAll(names(shortName == null ? user : shortName));
		for (String g : groupsOf(user))
			s.addAll(names(g));
		s.add("#authenticated-users");
		return s;
	}

	static UserImpl user(Connection connection, String name) {
		String[] u = find(USERS, name);
		if (u == null && name != null && name.startsWith("#"))
			u = new String[] { name, "", name };
		if (u == null)
			throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, "User", name);
		return new UserImpl(connection, u);
	}

	static GroupImpl group(Connection connection, String name) {
		String g = shortName(name);
		if (g == null && name != null && name.startsWith("#"))
			return new GroupImpl(connection, name);
		if (g == null || isUser(g))
			throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, "Group", name);
		return new GroupImpl(connection, g);
	}

	/** A user or group as a user or group object. */
	static PrincipalImpl principal(Connection connection, String name) {
		return isUser(name) ? user(connection, name) : group(connection, name);
	}

	private static boolean matches(String value, String pattern, PrincipalSearchType type) {
		String v = value.toLowerCase(), p = pattern == null ? "" : pattern.toLowerCase().replace("*", "");
		switch (type == null ? PrincipalSearchType.CONTAINS : type) {
		case EXACT:
			return v.equals(p);
		case PREFIX_MATCH:
			return v.startsWith(p);
		case SUFFIX_MATCH:
			return v.endsWith(p);
		case NONE:
			return true;
		default:
			return v.contains(p);
		}
	}

	private static SubSetImpl search(List<PrincipalImpl> all, String pattern, PrincipalSearchType type, PrincipalSearchAttribute attribute,
			PrincipalSearchSortType sort) {
		List<PrincipalImpl> l = new ArrayList<>();
		for (PrincipalImpl p : all) {
			String value = attribute == PrincipalSearchAttribute.DISPLAY_NAME ? p.get_DisplayName() : p.get_ShortName();
			if (matches(value, pattern, type) || attribute == null && matches(p.get_DisplayName(), pattern, type))
				l.add(p);
		}
		if (sort == PrincipalSearchSortType.ASCENDING)
			l.sort((a, b) -> a.get_ShortName().compareToIgnoreCase(b.get_ShortName()));
		if (sort == PrincipalSearchSortType.DESCENDING)
			l.sort((a, b) -> b.get_ShortName().compareToIgnoreCase(a.get_ShortName()));
		return new SubSetImpl(l);
	}

	/** A user or group; it is not stored, so reading it again changes nothing. */
	public abstract static class PrincipalImpl extends IndependentObjectImpl {
		PrincipalImpl(String className, Connection connection, String shortName, String displayName) {
			super(className);
			this.connection = connection;
			this.id = new Id(id(shortName));
			properties.values.put("Id", id(shortName));
			properties.values.put("Name", shortName);
			properties.values.put("ShortName", shortName);
			properties.values.put("DisplayName", displayName);
			properties.values.put("DistinguishedName", "cn=" + shortName + ",o=" + REALM);
		}

		public String get_ShortName() {
			return (String) properties.values.get("ShortName");
		}

		public String get_DisplayName() {
			return (String) properties.values.get("DisplayName");
		}

		/**
		 * Does nothing in this stub, unlike the content engine API, where refreshing a user or
		 * group fetches its properties from the server again.
		 */
		@Override
		public void refresh() {
		}

		/**
		 * The requested names are ignored: every property was set by the constructor, whereas the
		 * content engine API fetches them from the server.
		 */
		@Override
		public void fetchProperties(String[] propertyNames) {
		}

		@Override
		public void fetchProperties(PropertyFilter filter) {
		}

		/**
		 * The filter is ignored and the held property is returned without a server round trip,
		 * unlike the content engine API, which fetches it.
		 */
		@Override
		public Property fetchProperty(String propertyName, PropertyFilter filter) {
			return properties.get(propertyName);
		}

		@Override
		Object computed(String name) {
			return null;
		}

		@Override
		public String toString() {
			return get_ShortName();
		}
	}

	public static class UserImpl extends PrincipalImpl implements User {
		UserImpl(Connection connection, String[] u) {
			super("User", connection, u[0], u[2]);
			properties.values.put("Email", u[0] + "@localhost");
		}

		@Override
		Object computed(String name) {
			switch (name) {
			case "MemberOfGroups":
				List<PrincipalImpl> groups = new ArrayList<>();
				for (String g : groupsOf(get_ShortName()))
					groups.add(new GroupImpl(connection, g));
				return new SubSetImpl(groups);
			case "Realm":
				return new RealmImpl(connection);
			default:
				return null;
			}
		}
	}

	public static class GroupImpl extends PrincipalImpl implements Group {
		GroupImpl(Connection connection, String name) {
			super("Group", connection, name, name);
		}

		@Override
		Object computed(String name) {
			switch (name) {
			case "Users":
				List<PrincipalImpl> users = new ArrayList<>();
				for (String[] u : USERS)
					if (groupsOf(u[0]).contains(get_ShortName()))
						users.add(new UserImpl(connection, u));
				return new SubSetImpl(users);
			case "MemberOfGroups":
				return new SubSetImpl(new ArrayList<>());
			default:
				return null;
			}
		}
	}

	public static class RealmImpl extends IndependentObjectImpl implements Realm {
		RealmImpl(Connection connection) {
			super("Realm");
			this.connection = connection;
			properties.values.put("Name", REALM);
			properties.values.put("SymbolicName", REALM);
			properties.values.put("PrincipalCategory", "in-memory");
		}

		/**
		 * pageSize and filter are ignored: every matching seeded user comes back in one set,
		 * whereas in the content engine API pageSize sets the page size of the returned set.
		 */
		public UserSet findUsers(String searchPattern, PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute,
				PrincipalSearchSortType sortType, Integer pageSize, PropertyFilter filter) {
			List<PrincipalImpl> all = new ArrayList<>();
			for (String[] u : USERS)
				all.add(new UserImpl(connection, u));
			return search(all, searchPattern, searchType, searchAttribute, sortType);
		}

		/**
		 * As with findUsers, pageSize and filter are ignored, and both seeded groups are searched
		 * in memory.
		 */
		public GroupSet findGroups(String searchPattern, PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute,
				PrincipalSearchSortType sortType, Integer pageSize, PropertyFilter filter) {
			List<PrincipalImpl> all = new ArrayList<>();
			for (String g : GROUPS)
				all.add(new GroupImpl(connection, g));
			return search(all, searchPattern, searchType, searchAttribute, sortType);
		}

		@Override
		public void refresh() {
		}

		@Override
		public void fetchProperties(String[] propertyNames) {
		}

		@Override
		public void fetchProperties(PropertyFilter filter) {
		}

		@Override
		Object computed(String name) {
			return null;
		}
	}
}
