/*
 * Tests the case API against the Claims solution deployed to the TARGET object store: contexts and
 * their caches, deployed solutions and case types, creating and updating cases, relationships,
 * comments, history, tasks, external documents, JSON input, the case synchronizer and page views.
 * The helpers work together: newCase creates and saves a case with a claimant, caseFolder finds
 * that case's folder by querying CL_Claimant, and existing wraps a folder id as a Case without
 * fetching. Every test uses claimant names that no other test uses, so caseFolder's first match is
 * the intended case even though all tests share one store. The history test installs an add-on and
 * sets AuditLevel on Icm.tos, and those changes stay in the store for tests run after it.
 */
package com.ibm.casemgmt.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.Icm;
import com.ibm.casemgmt.api.constants.CaseState;
import com.ibm.casemgmt.api.constants.CaseViewType;
import com.ibm.casemgmt.api.constants.CommentContext;
import com.ibm.casemgmt.api.constants.HistoryObjectType;
import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.constants.RelationshipType;
import com.ibm.casemgmt.api.constants.SolutionDeploymentStatus;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.context.SimpleP8ConnectionCache;
import com.ibm.casemgmt.api.context.SimpleVWSessionCache;
import com.ibm.casemgmt.api.ibmjson.IBMJSONObjectFactory;
import com.ibm.casemgmt.api.tasks.Task;
import com.ibm.casemgmt.api.tasks.TaskType;
import com.ibm.casemgmt.api.views.PageView;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The case API on the solution Claims the stand-in holds deployed to TARGET. */
public class CaseApiTest {

	/**
	 * Runs once before any test in the class, ahead of every use of the Icm fields.
	 */
	@BeforeClass
	public static void init() {
		Icm.init();
	}

	/** A new case of CL_Claim with the claimant, saved; returns its folder. */
	static Folder newCase(String claimant) {
		// The pending case exists only in memory until save; with NO_REFRESH the returned object
		// is not updated, so the folder is found by query instead.
		Case c = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, "CL_Claim"));
		c.getProperties().putObjectValue("CL_Claimant", claimant);
		c.save(RefreshMode.NO_REFRESH, null, null);
		return caseFolder(claimant);
	}

	static Folder caseFolder(String claimant) {
		// Takes the first CL_Claim folder whose claimant matches; iterator().next() throws
		// NoSuchElementException when nothing matches, so the claimant must have been saved
		// already.
		return (Folder) new SearchScope(Icm.tos).fetchObjects(
				new SearchSQL("SELECT [This] FROM [CL_Claim] WHERE [CL_Claimant] = '" + claimant + "'"), null, null, false).iterator().next();
	}

	static Case existing(Folder f) {
		// Builds a Case from the folder id alone, without a fetch, as the starting point for
		// updates in the tests.
		return Case.getFetchlessInstance(Icm.target, f.get_Id());
	}

	@Test
	public void settingAMeterKeepsThePerformanceCountersOn() {
		// Sets a meter first; the recorder started afterwards must not be null, and it is stopped
		// so each start is paired with a stop.
		PCH.updateMeter("TARGET", "API", "Open cases", 3);
		PCH.DurationRecorder recorder = PCH.startRecordRPCDuration("TARGET", "API", "Open cases");
		assertNotNull(recorder);
		PCH.stopRecordDuration(recorder);
	}

	@Test
	public void contextCachesConnectionsAndSessions() {
		SimpleP8ConnectionCache p8 = new SimpleP8ConnectionCache();
		// Connections are cached per URI: the same URI yields the same object, and a different URI
		// yields a different one.
		assertSame(p8.getP8Connection(Icm.URI), p8.getP8Connection(Icm.URI));
		assertNotSame(p8.getP8Connection(Icm.URI), p8.getP8Connection("http://127.0.0.1:9080/wsi/FNCEWS40MTOM"));
		SimpleVWSessionCache pe = new SimpleVWSessionCache();
		// Sessions are cached per URI and connection point, so a second request with the same pair
		// returns the same session.
		VWSession s = pe.getVWSession(Icm.URI, "CP1");
		assertSame(s, pe.getVWSession(Icm.URI, "CP1"));
		assertEquals("p8admin", s.fetchCurrentUserInfo().getName());
		assertEquals("CP1", s.getConnectionPointName());
		// Installs a context built from these caches and restores the previous one in finally, so
		// later tests keep their own context.
		CaseMgmtContext old = CaseMgmtContext.set(new CaseMgmtContext(pe, p8));
		try {
			assertSame(pe, CaseMgmtContext.get().getVWSessionCache());
		} finally {
			CaseMgmtContext.set(old);
		}
	}

	@Test
	public void contextAndSessionErrors() throws Exception {
		// A context without a VW session cache is refused with this code.
		assertEquals("A0004E", Icm.failure(() -> new CaseMgmtContext(null, new SimpleP8ConnectionCache())));
		// The array lets the lambda hand results back to the test thread; join below makes its
		// writes visible before they are read.
		final String[] failures = new String[2];
		Thread t = new Thread(() -> {
			try {
				// A new thread starts with no context, so get throws IllegalStateException there.
				CaseMgmtContext.get();
			} catch (IllegalStateException e) {
				failures[0] = "no context";
			}
			// No one is signed in to the content engine on this thread, so the process engine refuses the logon.
			failures[1] = Icm.failure(() -> new SimpleVWSessionCache().getVWSession(Icm.URI, "CP1"));
		});
		t.start();
		t.join();
		assertEquals("no context", failures[0]);
		assertEquals("A0024E", failures[1]);
	}

	@Test
	public void deployedSolutionsCaseTypesAndObjectStore() {
		// Keeps the last solution named Claims; if none is found, sol stays null and the next
		// assertion throws NullPointerException.
		DeployedSolution sol = null;
		for (DeployedSolution s : DeployedSolution.fetchSolutions(Icm.URI, new String[] { "TARGET" }))
			if (s.getSolutionName().equals("Claims"))
				sol = s;
		// Completed with the warning that the tasks have no workflow.
		assertEquals(SolutionDeploymentStatus.COMPLETE_WITH_WARNINGS, sol.getDeploymentStatus());
		assertEquals("CL", sol.getPrefix());
		assertEquals("CP1", sol.getPEConnectionPoint());
		// The solution's first case type is CL_Claim, the same one fetched by name below.
		assertEquals("CL_Claim", sol.getCaseTypes().get(0).getName());
		CaseType ct = CaseType.fetchInstance(Icm.target, "CL_Claim");
		assertEquals("Claim", ct.getDisplayName());
		assertEquals("Claims", ct.getSolutionName());
		assertEquals(IntegrationType.P8, CaseMgmtObjectStore.fetchInstance(Icm.target).getIntegrationType());
		assertEquals("TARGET", CaseMgmtObjectStore.fetchInstance(Icm.target).getSymbolicName());
	}

	/** The README's example: find the solution, create a case of its case type, list the case's tasks. */
	@Test
	public void newCaseIsFiledUnderItsCaseTypeWithItsStateAndTasks() {
		List<String> tasks = new ArrayList<String>();
		for (DeployedSolution s : DeployedSolution.fetchSolutions(Icm.URI, new String[] { "TARGET" }))
			if (s.getSolutionName().equals("Claims")) {
				Case c = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, s.getCaseTypes().get(0).getName()));
				c.getProperties().putObjectValue("CL_Claimant", "Ann");
				// Saved with REFRESH so the in-memory case has its identifier and state before
				// they are read for the task list.
				c.save(RefreshMode.REFRESH, null, null);
				Task.createPendingInstance("CL_Review", c).save(RefreshMode.REFRESH);
				// Each entry reads as identifier, case state, task name and task state; e.g. the
				// ready Check task gives "<id> WORKING: Check READY".
				for (Task t : c.fetchTasks())
					tasks.add(c.getIdentifier() + " " + c.getState() + ": " + t.getName() + " " + t.getState());
			}
		Folder f = caseFolder("Ann");
		assertEquals("CL_Claim", f.getClassName());
		assertTrue(f.get_PathName(), f.get_PathName().startsWith("/IBM Case Manager/Solution Deployments/Claims/Case Types/CL_Claim/"));
		// The engine's case handler gives the new case its identifier and state, and the task of its manual task type.
		Case c = Case.fetchInstance(Icm.target, f.get_Id(), null, null);
		assertEquals(Arrays.asList(c.getIdentifier() + " WORKING: Check READY", c.getIdentifier() + " WORKING: Review WORKING"), tasks);
		assertEquals(CaseState.WORKING, c.getState());
		// Looking the case up by its identifier leads back to the same folder id.
		assertEquals(f.get_Id(), Case.fetchInstanceFromIdentifier(Icm.target, c.getIdentifier()).getId());
	}

	@Test
	public void propertiesOfAnExistingCaseAreUpdated() {
		Folder f = newCase("Carl");
		Case c = existing(f);
		c.getProperties().putObjectValue("CL_Claimant", "Carla");
		// Saved with NO_REFRESH, so the folder object must be refreshed before the new value can
		// be read from it.
		c.save(RefreshMode.NO_REFRESH, null, null);
		f.refresh();
		assertEquals("Carla", f.getProperties().getStringValue("CL_Claimant"));
	}

	@Test
	public void casesAreRelatedUnrelatedAndSplit() {
		Folder a = newCase("Dora"), b = newCase("Dirk");
		Case c = existing(a);
		// Relates case a to case b with a comment and the category "household"; the relationship
		// is stored by the save that follows.
		c.setRelated(b.get_Id(), "same address", "household", true, new Case.RelationshipResult());
		c.save(RefreshMode.NO_REFRESH, null, null);
		List<CaseRelationship> rels = existing(a).getFetchlessRelatedCases(RelationshipType.RELATED);
		assertEquals(1, rels.size());
		assertEquals(b.get_Id(), rels.get(0).getHeadCase().getId());
		assertEquals("household", rels.get(0).getCategoryName());
		// The relationship is visible from case b's side as well.
		assertEquals(1, existing(b).getFetchlessRelatedCases(RelationshipType.RELATED).size());

		Case u = existing(a);
		// Removes the relationship by the id read above; after the save, case a has no RELATED
		// entries left.
		u.setUnrelated(rels.get(0).getRelationshipId(), "moved");
		u.save(RefreshMode.NO_REFRESH, null, null);
		assertEquals(0, existing(a).getFetchlessRelatedCases(RelationshipType.RELATED).size());

		Case split = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, "CL_Claim"));
		// The new pending case is split from case a; after the save, a's SPLIT_SOURCE relationship
		// points at the new case.
		split.setSplit(existing(a), "second vehicle", null);
		split.getProperties().putObjectValue("CL_Claimant", "Dora 2");
		split.save(RefreshMode.NO_REFRESH, null, null);
		List<CaseRelationship> fromSource = existing(a).getFetchlessRelatedCases(RelationshipType.SPLIT_SOURCE);
		assertEquals(caseFolder("Dora 2").get_Id(), fromSource.get(0).getHeadCase().getId());
	}

	@Test
	public void commentsAreAddedAndReadBack() {
		Case c = existing(newCase("Bob"));
		c.addCaseComment(CommentContext.CASE, "first call");
		c.addCaseComment(CommentContext.CASE, "documents received");
		List<String> texts = new ArrayList<String>();
		// The order of the comments is not asserted, so the texts are compared with containsAll;
		// each comment records the signed-in user as creator.
		for (Comment cm : c.fetchCaseComments()) {
			texts.add(cm.getText());
			assertEquals(CommentContext.CASE, cm.getContext());
			assertEquals("p8admin", cm.getCreator());
		}
		assertEquals(2, texts.size());
		assertTrue(texts.containsAll(Arrays.asList("first call", "documents received")));
	}

	@Test
	public void historyNeedsTheHistoryAddOnAndAuditingAndListsTheEvents() {
		Case c = existing(newCase("Eve"));
		// Without the history add-on, fetchHistory fails with this code.
		assertEquals("A0129W", Icm.failure(() -> c.fetchHistory()));
		com.filenet.api.admin.AddOn history = Factory.AddOn.createInstance(Icm.tos.get_Domain(), new Id("{AC530ADD-0000-0000-0000-000000000003}"));
		history.save(RefreshMode.REFRESH);
		// The add-on takes effect once it is installed and the object store is saved.
		Icm.tos.installAddOn(history);
		Icm.tos.save(RefreshMode.REFRESH);
		// With the add-on installed but auditing still off, a different code is reported.
		assertEquals("A0128W", Icm.failure(() -> c.fetchHistory()));
		// Once AuditLevel is set to 1, fetchHistory succeeds and starts with no events.
		Icm.tos.getProperties().putValue("AuditLevel", Integer.valueOf(1));
		Icm.tos.save(RefreshMode.REFRESH);
		assertEquals(0, c.fetchHistory().getResults().size());
		c.getProperties().putObjectValue("CL_Claimant", "Eve Adams");
		c.save(RefreshMode.REFRESH, null, null);
		Task.createPendingInstance("CL_Review", c).save(RefreshMode.REFRESH);
		Case.FetchHistoryResult r = c.fetchHistory();
		List<String> events = new ArrayList<String>();
		for (com.filenet.api.core.IndependentObject event : r.getResults())
			events.add(event.getClassName());
		// newest first: the task saved again after its creation, then the update of the case
		assertEquals(Arrays.asList("UpdateEvent", "CreationEvent", "UpdateEvent"), events);
		// A null continuation token means every event came back in this one result.
		assertEquals(null, r.getContinuationToken());
		c.addCaseComment(CommentContext.CASE, "called Eve");
		// Limiting the object types to case comments returns only the event for the comment just
		// added.
		assertEquals(1, c.fetchHistory(Arrays.asList(HistoryObjectType.CASE_COMMENTS), null).getResults().size());
	}

	@Test
	public void discretionaryTaskIsCreatedForACase() {
		List<String> types = new ArrayList<String>();
		// Only CL_Review is offered as discretionary; CL_Check is not, which is why creating it
		// fails at the end.
		for (TaskType t : CaseType.fetchInstance(Icm.target, "CL_Claim").getDiscretionaryTaskTypes())
			types.add(t.getName());
		assertEquals(Arrays.asList("CL_Review"), types);
		Case c = existing(newCase("Finn"));
		Task named = Task.createPendingInstance("CL_Review", c);
		named.setName("Another review");
		named.save(RefreshMode.NO_REFRESH);
		// A second CL_Review task with no name, which takes the name Review from its task type.
		Task.createPendingInstance("CL_Review", c).save(RefreshMode.NO_REFRESH);
		// Ordered by state, then by name (the case's ready Check first): an unnamed task is named after its task type.
		List<Task> tasks = c.fetchTasks();
		// Three tasks: the case's Check plus the two reviews just created.
		assertEquals(3, tasks.size());
		assertEquals("Another review", tasks.get(1).getName());
		assertEquals("Review", tasks.get(2).getName());
		assertEquals("CL_Review", tasks.get(2).getTaskTypeName());
		assertEquals(c.getId(), tasks.get(2).getCaseFolderId());
		// CL_Check is not a discretionary task type, so a task of it cannot be created by hand.
		assertEquals("A0737E", Icm.failure(() -> Task.createPendingInstance("CL_Check", c)));
	}

	@Test
	public void externalDocumentIsAttachedToACase() {
		Folder f = newCase("Gil");
		// Registers an external document by its external id and repository for the case folder;
		// saving with REFRESH fills in the id of the proxy document.
		ExternalDocumentReference ref = ExternalDocumentReference.createPendingInstance(Icm.target, f.get_Id(), "scan.pdf", "box-4711",
				"box:repo1", 1);
		ref.save(RefreshMode.REFRESH);
		// The proxy document in the object store holds the external id and the title given above.
		Document proxy = Factory.Document.fetchInstance(Icm.tos, ref.getProxyDocumentId(), null);
		assertEquals("IcnExternalDocument", proxy.getClassName());
		assertEquals("box-4711", proxy.getProperties().getStringValue("IcnExternalDocumentId"));
		assertEquals("scan.pdf", proxy.getProperties().getStringValue("DocumentTitle"));
		// The proxy is filed in the case folder.
		assertTrue(f.get_ContainedDocuments().iterator().hasNext());
	}

	@Test
	public void caseIsCreatedFromJson() throws Exception {
		// JSON with caseTypeName yields a pending new case; JSON with caseId (below) yields an
		// update of that existing case.
		Case c = IBMJSONObjectFactory.caseFromJSON(Icm.target, JSONObject.parse(
				"{\"caseTypeName\":\"CL_Claim\",\"properties\":[{\"name\":\"CL_Claimant\",\"value\":\"Hal\"}]}"));
		assertTrue(c.isCreatePending());
		c.save(RefreshMode.NO_REFRESH, null, null);
		assertEquals("CL_Claim", caseFolder("Hal").getClassName());
		Folder existing = newCase("Ida");
		Case update = IBMJSONObjectFactory.caseFromJSON(Icm.target, JSONObject.parse("{\"caseId\":\"" + existing.get_Id()
				+ "\",\"properties\":[{\"name\":\"CL_Claimant\",\"value\":\"Ida B\"}]}"));
		update.save(RefreshMode.NO_REFRESH, null, null);
		// The update was saved with NO_REFRESH, so the folder is refreshed before it is read.
		existing.refresh();
		assertEquals("Ida B", existing.getProperties().getStringValue("CL_Claimant"));
	}

	@Test
	public void synchronizerAddsNewCaseStructureFoldersToTheClaimsCases() throws Exception {
		Folder instance = newCase("Kay");
		// A first run records the case type as it stands, so the second run has a baseline to
		// compare with.
		new com.ibm.casemgmt.api.admin.CaseSynchronizer(Icm.tos, "CL_Claim").synchronize(); // the case type as set up
		// Waits over a second so the class definition change below gets a later timestamp than the
		// first run.
		Thread.sleep(1100); // the synchronizer compares times to the second
		// A redeployment: the case type changes and its case structure gains a folder.
		com.filenet.api.admin.ClassDefinition cd = Factory.ClassDefinition.fetchInstance(Icm.tos, "CL_Claim", null);
		cd.getProperties().putValue("IsHidden", Boolean.FALSE);
		cd.save(RefreshMode.REFRESH);
		// Adds Evidence under the case type's CaseStructure folder, which the second run copies
		// into existing cases.
		Icm.folder(Icm.tos, "/IBM Case Manager/Solution Deployments/Claims/Case Types/CL_Claim/CaseStructure/Evidence");
		new com.ibm.casemgmt.api.admin.CaseSynchronizer(Icm.tos, "CL_Claim").synchronize();
		instance.refresh();
		// The case created before the change now has Evidence as its first subfolder.
		assertEquals("Evidence", ((Folder) instance.get_SubFolders().iterator().next()).get_FolderName());
	}

	@Test
	public void synchronizerReportsAnUnknownCaseType() {
		assertEquals("A0753E", Icm.failure(() -> new com.ibm.casemgmt.api.admin.CaseSynchronizer(Icm.tos, "CL_Nothing").synchronize()));
	}

	@Test
	public void pageViewsOfTheCaseType() {
		List<PageView> views = CaseType.fetchInstance(Icm.target, "CL_Claim").getPageViews();
		// Two page views: the first is the case summary, the second lists only CL_Claimant.
		assertEquals(2, views.size());
		assertEquals(CaseViewType.CASE_SUMMARY, views.get(0).getType());
		assertEquals(Arrays.asList("CL_Claimant"), views.get(1).getProperties());
	}

	@Test
	public void pendingAndExistingCasesRefuseTheOtherKindsOfChange() {
		Case pending = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, "CL_Claim"));
		// A pending case accepts neither comments nor relationships.
		assertEquals("A0087E", Icm.failure(() -> pending.addCaseComment(CommentContext.CASE, "x")));
		assertEquals("A0573E", Icm.failure(() -> pending.setRelated(Id.createId(), "", "", false, null)));
		Case c = existing(newCase("Jo"));
		// An existing case cannot be split from a case that is still pending.
		assertEquals("A0572E", Icm.failure(() -> c.setSplit(pending, "", null)));
		// Unrelating with a relationship id the case does not have is refused.
		assertEquals("A0575E", Icm.failure(() -> c.setUnrelated(Id.createId(), "")));
		assertEquals("A0235E", Icm.failure(() -> CaseType.fetchInstance(Icm.target, "CL_Unknown")));
		assertNotNull(c.getFolderReference());
	}

	@Test
	public void searchTasksWithAnOrFilterKeepsToTheCase() {
		// Lea's case also has a Check task; a filter not kept to Max's case would match it too and
		// return two tasks.
		newCase("Lea");
		Case c = existing(newCase("Max"));
		List<Task> tasks = c.searchTasks(null, null, "[CmAcmTaskName] = 'Review' OR [CmAcmTaskName] = 'Check'", null, false, false);
		assertEquals(1, tasks.size());
		assertEquals(c.getId(), tasks.get(0).getCaseFolderId());
	}
}
