/*
 * Checks the content manager teamspace cleanup task against the ICMNLSDB library. Each test uses
 * an admin connection to build a teamspace item, its ACL and the documents filed in it. It then
 * runs the task through TaskFixture and checks both the library and the in-memory task tables.
 * Each test starts from emptied tables and opens its own admin connection, which tearDown closes.
 * Teamspace ACLs get distinct names from a counter, and each request carries its password
 * encrypted as the web app sends it. The last test calls the scheduling check directly instead of
 * running the task.
 */
package com.ibm.ecm.icntasks.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.icntasks.TaskFixture;
import com.ibm.ecm.icntasks.util.MockHttpServletRequest;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKACLData;
import com.ibm.mm.sdk.common.DKAccessControlListICM;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CMCleanupTeamSpaceTaskTest {

	private TaskFixture.Tables db;
	private DKDatastoreICM admin;
	private DKAuthorizationMgmtICM authorization;
	/**
	 * Static because JUnit makes a new instance for each test; an instance field would restart at
	 * zero and give every test the ACL name TSACL1.
	 */
	private static int count;

	@Before
	public void setUp() throws Exception {
		db = TaskFixture.install();
		admin = new DKDatastoreICM();
		admin.connect("ICMNLSDB", "ICMADMIN", "password", "");
		authorization = new DKAuthorizationMgmtICM(admin);
		// the teamspace item type, as installed with the teamspace support
		if (admin.datastoreDef().retrieveEntity("ICMTeamspace") == null) {
			DKItemTypeDefICM teamspace = new DKItemTypeDefICM(admin);
			teamspace.setName("ICMTeamspace");
			teamspace.setItemLevelACLFlag((short) 1);
			teamspace.add();
		}
	}

	@After
	public void tearDown() throws Exception {
		admin.disconnect();
	}

	/** An ACL of its own for a new teamspace: every user may work with its items. */
	private String teamspaceAcl() throws Exception {
		DKAccessControlListICM acl = new DKAccessControlListICM(admin);
		acl.setName("TSACL" + (++count));
		acl.addACLData(new DKACLData(authorization.getPrivilegeSet("UserPrivs"), "ICMPUBLC", (short) 1));
		authorization.add(acl);
		// The name is returned because items refer to their ACL by name through
		// SYSROOTATTRS.ACLCODE, which item sets.
		return acl.getName();
	}

	/** A stored item (semantic 1 document, 2 folder) with the ACL, filed in the folder if given. */
	private DKDDO item(String type, int semantic, String acl, DKDDO folder) throws Exception {
		DKDDO item = admin.createDDO(type, semantic);
		item.setProperty(item.propertyId("SYSROOTATTRS.ACLCODE"), acl);
		admin.addObject(item, 0);
		if (folder != null)
			((DKDatastoreExtICM) admin.getExtension("DATASTORE_EXTENSION")).addToFolder(folder, item);
		return item;
	}

	private boolean exists(DKDDO item) {
		try {
			// Builds a fresh DDO from the PID and retrieves it, so the answer reflects the library
			// now and not the passed object; any failure, a lost connection included, counts as
			// not existing.
			admin.createDDOFromPID(item.getPidObject().pidString()).retrieve();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** How many items are filed in the folder. */
	private int filedIn(DKDDO folder) throws Exception {
		// Re-reads the folder from its PID together with its children, so that filings made by the
		// task are counted rather than the state at creation.
		DKDDO current = admin.createDDOFromPID(folder.getPidObject().pidString());
		admin.retrieveObject(current, CMTaskUtils.getBasePlusChildrenRetrieveOptions(admin).dkNVPair());
		return CMTaskUtils.getChildren(admin, current, CMTaskUtils.getBasePlusChildrenRetrieveOptions(admin)).cardinality();
	}

	private static JSONObject request(String user, String password, DKDDO teamspace) {
		JSONObject request = new JSONObject();
		request.put("database", "ICMNLSDB");
		request.put("userId", user);
		// Encrypted with the task manager data key, the same form the web app puts in a task
		// request.
		request.put("pwd", TaskFixture.encrypt(password));
		request.put("teamspaceId", teamspace.getPidObject().pidString());
		request.put("repositoryId", "cmrepo");
		request.put("deleteDocuments", "true");
		// The third test checks that this text becomes the message of the recorded connection
		// error.
		request.put("connectonErrorMsg", "Cannot connect to the repository");
		request.put("usePropertiesConfig", "true");
		return request;
	}

	@Test
	public void theTeamspaceItsDocumentsAndItsAclAreDeletedAndDocumentsItOnlyRefersToUnfiled() throws Exception {
		// The owned document shares the teamspace's own ACL, while the referenced one has
		// PublicACL. Only the owned one must be deleted, the ACL must be gone so that retrieving
		// it gives null, and the task must report two successes.
		String acl = teamspaceAcl();
		DKDDO teamspace = item("ICMTeamspace", 2, acl, null);
		DKDDO owned = item("Invoice", 1, acl, teamspace);
		DKDDO referenced = item("Invoice", 1, "PublicACL", teamspace);

		Task task = TaskFixture.run(TaskFixture.task(CMCleanupTeamSpaceTask.class, request("ICMADMIN", "password", teamspace)));
		assertFalse(exists(teamspace));
		assertFalse(exists(owned));
		assertTrue(exists(referenced));
		assertNull(authorization.retrieveAccessControlList(acl));
		assertEquals(Long.valueOf(32), task.getStatus());
		assertEquals(Long.valueOf(2), task.getSuccessCount());
	}

	@Test
	public void withAnUnfileFolderTheDocumentsAreMovedThereInsteadOfDeleted() throws Exception {
		String acl = teamspaceAcl();
		DKDDO teamspace = item("ICMTeamspace", 2, acl, null);
		DKDDO owned = item("Invoice", 1, acl, teamspace);
		// An unfile folder outside the teamspace; after the run the owned document must be its
		// only filed item, so filedIn returns 1.
		DKDDO unfiled = item("CaseFolder", 2, "PublicACL", null);
		JSONObject request = request("ICMADMIN", "password", teamspace);
		request.put("unfileFolderID", unfiled.getPidObject().pidString());

		TaskFixture.run(TaskFixture.task(CMCleanupTeamSpaceTask.class, request));
		assertFalse(exists(teamspace));
		assertTrue(exists(owned));
		assertEquals(1, filedIn(unfiled));
	}

	@Test
	public void aRefusedLogonIsRecordedAsAConnectionErrorAndFailsTheTask() throws Exception {
		DKDDO teamspace = item("ICMTeamspace", 2, teamspaceAcl(), null);
		// The password wrong makes the logon fail. The first recorded error must carry code 100
		// and the connectonErrorMsg text, the task status must be 128, and the teamspace must be
		// untouched.
		Task task = TaskFixture.run(TaskFixture.task(CMCleanupTeamSpaceTask.class, request("ICMADMIN", "wrong", teamspace)));
		assertEquals(Long.valueOf(100), db.errors.get(0).getErrorCode());
		assertEquals("Cannot connect to the repository", db.errors.get(0).getErrorMessage());
		assertEquals(Long.valueOf(128), task.getStatus());
		assertTrue(exists(teamspace));
	}

	@Test
	public void onlyAUserAllowedToDeleteTheTeamspaceMayScheduleItsCleanUp() throws Exception {
		// every user may read items of ReadOnlyACL, only administrators delete them
		DKDDO teamspace = item("ICMTeamspace", 2, "ReadOnlyACL", null);
		// The handler is built straight from a stored task with an empty request and no file,
		// since only its scheduling check is used here.
		CMCleanupTeamSpaceTask scheduler = new CMCleanupTeamSpaceTask(TaskFixture.task(CMCleanupTeamSpaceTask.class, new JSONObject()), (File) null);
		JSONObject taskRequest = new JSONObject();
		// The check reads the teamspace request from specificTaskRequest; the same taskRequest is
		// reused, and put replaces the USER1 request with the ICMADMIN one.
		taskRequest.put("specificTaskRequest", request("USER1", "password", teamspace));
		assertFalse(scheduler.validateSchedulingRequest(new MockHttpServletRequest(), taskRequest));
		taskRequest.put("specificTaskRequest", request("ICMADMIN", "password", teamspace));
		assertTrue(scheduler.validateSchedulingRequest(new MockHttpServletRequest(), taskRequest));
	}
}
