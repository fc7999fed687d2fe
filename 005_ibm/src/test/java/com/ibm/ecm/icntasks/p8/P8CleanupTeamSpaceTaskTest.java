/*
 * Checks the content engine teamspace cleanup task on object store OS1. As p8admin, each test
 * builds a folder holding one document and a Drafts sub-folder with another. It then runs the task
 * through TaskFixture with a request naming that folder and checks what is left. exists and filed
 * both fetch as p8admin, but filed lets a fetch failure propagate, so it only answers for
 * documents that still exist. The teamspace id in the request always names the ClbTeamspace class,
 * whatever class the folder really has.
 */
package com.ibm.ecm.icntasks.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.Id;
import com.ibm.ecm.icntasks.TaskFixture;
import com.ibm.ecm.task.entities.Task;
import com.ibm.json.java.JSONObject;

import org.junit.Before;
import org.junit.Test;

public class P8CleanupTeamSpaceTaskTest {

	private TaskFixture.Tables db;
	/**
	 * Static so that each test's teamspace gets a new name, since JUnit creates a new instance for
	 * each test.
	 */
	private static int count;

	@Before
	public void setUp() throws Exception {
		db = TaskFixture.install();
	}

	private static Folder folder(ObjectStore os, Folder parent, String className, String name) {
		Folder folder = Factory.Folder.createInstance(os, className);
		folder.set_Parent(parent);
		folder.set_FolderName(name);
		// REFRESH reloads the saved folder, so get_Id can be read right after.
		folder.save(RefreshMode.REFRESH);
		return folder;
	}

	private static Document document(ObjectStore os, Folder folder, String title) {
		Document document = Factory.Document.createInstance(os, "Document");
		document.getProperties().putValue("DocumentTitle", title);
		document.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		document.save(RefreshMode.REFRESH);
		// Filed without defining security parentage, so the folder does not become the document's
		// security parent; AUTO_UNIQUE changes the containment name if it is already taken.
		folder.file(document, AutoUniqueName.AUTO_UNIQUE, title, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE).save(RefreshMode.NO_REFRESH);
		return document;
	}

	/** A teamspace folder of the class, with a document and a sub-folder holding another. */
	private static Id[] teamspace(final String className) throws Exception {
		return TaskFixture.asP8Admin(() -> {
			ObjectStore os = TaskFixture.objectStore("OS1");
			Folder teamspace = folder(os, os.get_RootFolder(), className, "Teamspace " + (++count));
			Folder drafts = folder(os, teamspace, "Folder", "Drafts");
			// The tests rely on this order: [0] the teamspace folder, [1] Plan filed directly in
			// it, [2] Draft filed in Drafts.
			return new Id[] { teamspace.get_Id(), document(os, teamspace, "Plan").get_Id(), document(os, drafts, "Draft").get_Id() };
		});
	}

	private static JSONObject request(Id teamspace, String deleteDocuments) {
		JSONObject request = new JSONObject();
		request.put("uri", TaskFixture.P8_URI);
		request.put("userId", "p8admin");
		request.put("pwd", TaskFixture.encrypt("p8admin"));
		request.put("objectStoreName", "OS1");
		request.put("repositoryId", "p8repo");
		// The class part is always ClbTeamspace; the third test relies on this to point the task
		// at a plain Folder.
		request.put("teamspaceId", "ClbTeamspace,OS1," + teamspace);
		request.put("deleteDocuments", deleteDocuments);
		request.put("usePropertiesConfig", "true");
		return request;
	}

	private static boolean exists(final Id id) throws Exception {
		return TaskFixture.asP8Admin(() -> {
			try {
				// Fetches the id as a Folder; any engine error, not only a missing object, counts
				// as gone.
				Factory.Folder.fetchInstance(TaskFixture.objectStore("OS1"), id, null);
				return true;
			} catch (EngineRuntimeException e) {
				return false;
			}
		});
	}

	private static boolean filed(final Id document) throws Exception {
		// A deleted document makes fetchInstance throw here, so a false answer means the document
		// was kept but unfiled.
		return TaskFixture.asP8Admin(() -> !Factory.Document.fetchInstance(TaskFixture.objectStore("OS1"), document, null).get_FoldersFiledIn().isEmpty());
	}

	@Test
	public void theTeamspaceFoldersAreDeletedAndTheirDocumentsUnfiled() throws Exception {
		Id[] ids = teamspace("ClbTeamspace");
		// With deleteDocuments false, the folder must go and both documents, Draft in the
		// sub-folder included, must lose their filings, with two successes.
		Task task = TaskFixture.run(TaskFixture.task(P8CleanupTeamSpaceTask.class, request(ids[0], "false")));
		assertFalse(exists(ids[0]));
		assertFalse(filed(ids[1]));
		assertFalse(filed(ids[2]));
		assertEquals(Long.valueOf(2), task.getSuccessCount());
		assertEquals(Long.valueOf(32), task.getStatus());
	}

	@Test
	public void documentsTheTeamspaceOnlyRefersToAreKeptWhenItsDocumentsAreDeleted() throws Exception {
		// no document here has the teamspace as its security parent; filed() fetches them, so they are still there
		Id[] ids = teamspace("ClbTeamspace");
		TaskFixture.run(TaskFixture.task(P8CleanupTeamSpaceTask.class, request(ids[0], "true")));
		assertFalse(exists(ids[0]));
		assertFalse(filed(ids[1]));
		assertFalse(filed(ids[2]));
	}

	@Test
	public void aFolderThatIsNoTeamspaceIsLeftAsItIs() throws Exception {
		// A plain Folder: nothing may change, yet the task must still end with status 32.
		Id[] ids = teamspace("Folder");
		Task task = TaskFixture.run(TaskFixture.task(P8CleanupTeamSpaceTask.class, request(ids[0], "false")));
		assertTrue(exists(ids[0]));
		assertTrue(filed(ids[1]));
		assertTrue(filed(ids[2]));
		assertEquals(Long.valueOf(32), task.getStatus());
	}

	@Test
	public void aWrongPasswordFailsTheTaskAndLeavesTheTeamspace() throws Exception {
		Id[] ids = teamspace("ClbTeamspace");
		JSONObject request = request(ids[0], "false");
		// Only the password changes; sign-in then fails, so the task status is 128 and both the
		// folder and the Plan filing remain.
		request.put("pwd", TaskFixture.encrypt("wrong"));
		Task task = TaskFixture.run(TaskFixture.task(P8CleanupTeamSpaceTask.class, request));
		assertTrue(exists(ids[0]));
		assertTrue(filed(ids[1]));
		assertEquals(Long.valueOf(128), task.getStatus());
	}
}
