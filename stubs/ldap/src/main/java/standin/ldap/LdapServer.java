// Stand-in for the LDAP directory the web app's LDAP settings point at (LdapUtil, LdapAction): the served
// in-memory directory server of the UnboundID LDAP SDK, holding the users and groups of the content-engine
// stand-in, on ldap://localhost:10389.
package standin.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The directory dc=example,dc=com: users uid=NAME,ou=users (password userPassword), groups
 * cn=NAME,ou=groups (groupOfNames with the members' DNs); bind as cn=admin,dc=example,dc=com with
 * password admin, as a user with his DN and password, or anonymously.
 */
public final class LdapServer {
	public static final int PORT = 10389;
	public static final String BASE = "dc=example,dc=com";

	/** uid, password, display name. */
	private static final String[][] USERS = { { "p8admin", "p8admin", "P8 Administrator" }, { "user1", "password1", "User One" },
			{ "user2", "password2", "User Two" } };

	/** group name, member uids. */
	private static final String[][] GROUPS = { { "P8Admins", "p8admin" }, { "P8Users", "p8admin", "user1", "user2" } };

	private static InMemoryDirectoryServer server;

	private LdapServer() {
	}

	/** Starts the directory on its port (once). */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.addAdditionalBindCredentials("cn=admin," + BASE, "admin");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", PORT));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: ou=users," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: users");
		directory.add("dn: ou=groups," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: groups");
		for (String[] u : USERS)
			directory.add("dn: uid=" + u[0] + ",ou=users," + BASE, "objectClass: top", "objectClass: person", "objectClass: organizationalPerson",
					"objectClass: inetOrgPerson", "uid: " + u[0], "userPassword: " + u[1], "cn: " + u[2], "sn: " + u[0], "displayName: " + u[2]);
		for (String[] g : GROUPS) {
			String[] entry = new String[g.length + 2];
			entry[0] = "dn: cn=" + g[0] + ",ou=groups," + BASE;
			entry[1] = "objectClass: groupOfNames";
			entry[2] = "cn: " + g[0];
			for (int i = 1; i < g.length; i++)
				entry[i + 2] = "member: uid=" + g[i] + ",ou=users," + BASE;
			directory.add(entry);
		}
		directory.startListening();
		server = directory;
	}
}
