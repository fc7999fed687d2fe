/*
 * Seeds object store OS1, as administrator, with a ClbTeamspaces folder that holds two teamspace
 * folders. One of them inherits its parent's permissions and the other does not, and user1 is
 * granted administrative rights on the store. Each test calls the plugin's first service through
 * PluginWeb with user id, password, object store and server, then reads the JSON the service
 * wrote. The first test checks the counts of one run and that a second run finds nothing left to
 * change. The second test checks the answers for a user without those rights and for a wrong
 * password.
 */
package com.ibm.ecm.teamspace.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The teamspace upgrade service on object store OS1 of the content-engine stand-in, which holds two teamspaces. */
public class TSUpgradePluginTest {
	private static final String CE = "http://localhost:9080/wsi/FNCEWS40MTOM/";
	/**
	 * One plugin instance serves both tests; its services are fetched again on each upgrade call.
	 */
	private static final TSUpgradePlugin plugin = new TSUpgradePlugin();

	@BeforeClass
	public static void teamspaces() throws Exception {
		PluginWeb.configure();
		Connection connection = Factory.Connection.getConnection(CE);
		// All setup calls run as the administrator subject pushed here; the finally block pops it
		// so the thread does not keep that login for the tests.
		UserContext.get().pushSubject(UserContext.createSubject(connection, "p8admin", "p8admin", "FileNetP8WSI"));
		try {
			Domain domain = Factory.Domain.fetchInstance(connection, null, null);
			ObjectStore os = Factory.ObjectStore.fetchInstance(domain, "OS1", null);
			Folder teamspaces = folder(os, "Folder", "ClbTeamspaces", os.get_RootFolder());
			// The folder is fetched again by path further down, and its properties are set and
			// saved there.
			folder(os, "ClbTeamspace", "Claims team", teamspaces).getProperties().putValue("InheritParentPermissions", true);
			// Saved as already not inheriting, so the upgrade is expected to leave it alone and
			// count it as skipped.
			Folder loans = folder(os, "ClbTeamspace", "Loans team", teamspaces);
			loans.getProperties().putValue("ClbTeamspaceName", "Loans team");
			loans.getProperties().putValue("InheritParentPermissions", false);
			loans.save(RefreshMode.REFRESH);
			Folder claims = Factory.Folder.fetchInstance(os, "/ClbTeamspaces/Claims team", null);
			claims.getProperties().putValue("ClbTeamspaceName", "Claims team");
			claims.getProperties().putValue("InheritParentPermissions", true);
			claims.save(RefreshMode.REFRESH);
			// user1 gets the object store rights the upgrade asks of an administrator (privileged write, write ACL)
			AccessPermissionList acl = Factory.AccessPermission.createList();
			AccessPermission administrator = Factory.AccessPermission.createInstance();
			administrator.set_GranteeName("user1");
			administrator.set_AccessType(AccessType.ALLOW);
			// The rights are ORed into a single mask; WRITE_ACL, CONNECT and READ come from the
			// API's own constants.
			administrator.set_AccessMask(0x1000000 | AccessRight.WRITE_ACL.getValue() | AccessRight.CONNECT.getValue() | AccessRight.READ.getValue());
			acl.add(administrator);
			// The store's Permissions property is set to this one-entry list and then saved.
			os.getProperties().putValue("Permissions", acl);
			os.save(RefreshMode.REFRESH);
		} finally {
			UserContext.get().popSubject();
		}
	}

	private static Folder folder(ObjectStore os, String className, String name, Folder parent) {
		Folder folder = Factory.Folder.createInstance(os, className);
		folder.set_FolderName(name);
		folder.set_Parent(parent);
		folder.save(RefreshMode.REFRESH);
		return folder;
	}

	private static JSONObject upgrade(String user, String password) throws Exception {
		PluginService service = plugin.getServices()[0];
		// Arguments come in name/value pairs, which become the request parameters the service
		// reads.
		PluginWeb web = new PluginWeb("userId", user, "password", password, "objectStoreName", "OS1", "serverName", CE);
		// The service writes its result to the response, which json() turns back into an object.
		service.execute(web.callbacks(plugin), web.request, web.response);
		return web.json();
	}

	private static boolean inherits(String path) throws Exception {
		Connection connection = Factory.Connection.getConnection(CE);
		UserContext.get().pushSubject(UserContext.createSubject(connection, "p8admin", "p8admin", "FileNetP8WSI"));
		try {
			ObjectStore os = Factory.ObjectStore.fetchInstance(Factory.Domain.fetchInstance(connection, null, null), "OS1", null);
			// Read under a separate administrator login so the check does not depend on the rights
			// of the user the upgrade ran as.
			return Factory.Folder.fetchInstance(os, path, null).getProperties().getBooleanValue("InheritParentPermissions");
		} finally {
			UserContext.get().popSubject();
		}
	}

	@Test
	public void theTeamspacesStopInheritingTheParentPermissionsOnce() throws Exception {
		JSONObject result = upgrade("user1", "password1");
		assertEquals(Boolean.TRUE, result.get("isAdmin"));
		// count covers both teamspaces; only Claims team inherited, so one is processed and Loans
		// team is skipped.
		assertEquals(2L, ((Number) result.get("count")).longValue());
		assertEquals(1L, ((Number) result.get("totalProcessed")).longValue());
		assertEquals(1L, ((Number) result.get("skipped")).longValue());
		assertEquals(0L, ((Number) result.get("batchErrors")).longValue());
		// The duration must be four colon-separated fields: two digits each for the first three
		// and any number of digits for the last.
		assertTrue(String.valueOf(result.get("duration")).matches("\\d\\d:\\d\\d:\\d\\d:\\d+"));
		assertFalse(inherits("/ClbTeamspaces/Claims team"));
		assertFalse(inherits("/ClbTeamspaces/Loans team"));

		// A second run finds both teamspaces already not inheriting, so both are skipped and none
		// is processed.
		result = upgrade("user1", "password1");
		assertEquals(0L, ((Number) result.get("totalProcessed")).longValue());
		assertEquals(2L, ((Number) result.get("skipped")).longValue());
	}

	@Test
	public void aUserWhoIsNoObjectStoreAdministratorOrAWrongPasswordChangesNothing() throws Exception {
		JSONObject result = upgrade("user2", "password2");
		assertEquals(Boolean.FALSE, result.get("isAdmin"));
		// Without administrator rights the result carries no count at all.
		assertNull(result.get("count"));
		result = upgrade("user1", "wrong");
		// A wrong password yields a connection error message instead of an isAdmin answer.
		assertEquals("Error connecting to the repository.  Make sure the userid and password are correct.", result.get("errorMessage"));
	}
}
