/*
 * Exercises the workflow endpoints against a process engine that the class set-up configures
 * directly through the filenet.vw.api classes. Set-up adds the role Reviewers of p8admin and user1
 * with the in-basket My work on the Inbox queue, writes a one-step Review workflow into a
 * definition document added through p8/addItem, and transfers it so it can be launched. Tests
 * launch work items, find them in the Inbox by subject with item, and pass each item's wob number,
 * through step, to the step, routing and tracker endpoints.
 */
package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWExposedFieldDefinition;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWRoleDefinition;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWSystemConfiguration;
import filenet.vw.api.VWWorkBasketColumnDefinition;
import filenet.vw.api.VWWorkBasketDefinition;
import filenet.vw.api.VWWorkflowCollectionDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Process application spaces, roles and in-baskets, work items and their steps, workflows and their history. */
public class P8WorkflowTest {
	/**
	 * Parameters naming the in-basket My work of the role Reviewers in DefaultApplication, as set
	 * up; passed as they are or extended with P8.with.
	 */
	static final String[] BASKET = { "repositoryId", P8.REPO, "appspace_name", "DefaultApplication", "processrole_name", "Reviewers", "inbasket_name",
			"My work" };
	static WebApp.Client admin;
	/**
	 * Id of the definition document of the Review workflow, added in set-up.
	 */
	static String definition;

	@BeforeClass
	public static void setUp() throws Exception {
		// the process configuration no action of the web app writes: a role of p8admin and user1 with an in-basket on the Inbox
		VWSession engine = new VWSession();
		// Logs on to the process engine as p8admin through CP1, apart from the web app's sessions.
		engine.logon("p8admin", "p8admin", "CP1");
		VWSystemConfiguration config = engine.fetchSystemConfiguration();
		VWQueueDefinition inbox = config.getQueueDefinition("Inbox");
		// Reuses F_Subject when the Inbox already exposes it, so a second run of set-up doesn't
		// define the field again.
		VWExposedFieldDefinition subject = inbox.getField("F_Subject") != null ? inbox.getField("F_Subject") : inbox.createFieldDefinition("F_Subject", 2, 80);
		VWWorkBasketColumnDefinition column = new VWWorkBasketColumnDefinition();
		column.setName("F_Subject");
		column.setColumn(subject);
		// The in-basket shows one column, F_Subject.
		VWWorkBasketDefinition basket = inbox.createWorkBasketDefinition("My work");
		basket.setWorkBasketColumnDefinitions(new VWWorkBasketColumnDefinition[] { column });
		VWRoleDefinition role = config.getApplicationSpaceDefinition("DefaultApplication").createRoleDefinition("Reviewers");
		// p8admin and user1 are the members; setsTheMembersOfARole later adds user2 and removes
		// user1.
		role.setRoleParticipants(new VWParticipant[] { new VWParticipant("p8admin"), new VWParticipant("user1") });
		role.setWorkBasketDefinitions(new VWWorkBasketDefinition[] { basket });
		// The role and in-basket made above take effect only once the configuration is committed.
		config.commit();
		// a workflow definition as a designer saves it: the launch step, then a step in p8admin's Inbox with a parameter
		VWWorkflowDefinition review = new VWWorkflowDefinition();
		review.setName("Review");
		// Note defaults to the text none, which getLaunchParameters must report.
		review.createFieldUsingString("Note", "\"none\"", 2, false);
		VWStepDefinition step = review.getMainMap().createStep("Review it");
		step.setParticipants(new VWParticipant[] { new VWParticipant("p8admin") });
		step.setQueueName("Inbox");
		step.setCanReassign(true);
		// The step exposes Note as a parameter, which getStepParameters must list.
		step.createParameter("Note", 3, "Note", 2, false);
		// Step 0 of the main map is the launch step; routing it to Review it makes each launched
		// item wait in p8admin's Inbox.
		review.getMainMap().getStep(0).createRoute(step.getStepId());
		VWWorkflowCollectionDefinition collection = new VWWorkflowCollectionDefinition();
		collection.addWorkflow(review);
		ByteArrayOutputStream pep = new ByteArrayOutputStream();
		// The collection is written to memory and uploaded as the content review.pep.
		collection.write(pep);
		// The web app session starts only after the engine configuration is committed.
		admin = P8.logOn("p8admin", "p8admin");
		definition = (String) P8.row(admin.upload("p8/addItem", "review.pep", pep.toByteArray(), "repositoryId", P8.REPO, "parm_content_source_type", "Document",
				"template_name", "WorkflowDefinition", "parm_part_filename", "review.pep", "criterias", "[" + P8.criterion("DocumentTitle", "Review") + "]"))
				.get("id");
		// Transferring under the work class name Review lets launchWorkflow start it by that name.
		admin.post("p8/transferWorkflow", "repositoryId", P8.REPO, "docid", definition, "workclass_name", "Review");
	}

	/** Launches the workflow with the subject and answers the work item the launch put in p8admin's Inbox. */
	static JSONObject launch(WebApp.Client client, String subject) throws Exception {
		// The launch reply is not checked; the item is looked up by subject, so subjects must
		// differ between tests.
		client.post("p8/launchWorkflow", "repositoryId", P8.REPO, "workClassName", "Review", "subject", subject);
		return item(client, subject);
	}

	/** The work item of the subject in the Inbox, or null. */
	static JSONObject item(WebApp.Client client, String subject) throws Exception {
		// Lists the whole Inbox with an empty filter and returns the first row whose name equals
		// the subject; null when none does, which completesAndUnlocksAStep uses to show the item
		// has left.
		for (Object row : (JSONArray) client.get("p8/getInboxWorkItems", "repositoryId", P8.REPO, "queue_name", "Inbox", "query_filter", "").json().get("rows"))
			if (subject.equals(((JSONObject) row).get("name")))
				return (JSONObject) row;
		return null;
	}

	/** The parameters naming the work item, followed by more. */
	static String[] step(JSONObject item, String... more) {
		// The wob number names the item in the Inbox queue, and more pairs follow it, e.g.
		// step(item, "step_lock_item", "true").
		return P8.with(new String[] { "repositoryId", P8.REPO, "queue_name", "Inbox", "wob_num", (String) item.get("wobNum") }, more);
	}

	static String of(WebApp.Reply reply, String part) throws Exception {
		// String.valueOf gives the text null for a missing part instead of throwing.
		return String.valueOf(reply.json().get(part));
	}

	@Test
	public void browsesSpacesRolesAndInbaskets() throws Exception {
		assertTrue(of(admin.get("p8/getProcessApplicationSpaces", "repositoryId", P8.REPO), "datastore").contains("\"name\":\"DefaultApplication\""));
		assertTrue(of(admin.get("p8/getProcessRoles", "repositoryId", P8.REPO, "appspace_name", "DefaultApplication"), "datastore").contains("\"name\":\"Reviewers\""));
		String baskets = of(admin.get("p8/getProcessInbaskets", BASKET), "datastore");
		assertTrue(baskets, baskets.contains("\"name\":\"My work\"") && baskets.contains("\"queueName\":\"Inbox\""));
		// getFilterCriteria answers with the in-basket name it was given.
		assertEquals("My work", admin.get("p8/getFilterCriteria", BASKET).json().get("inbasket_name"));
	}

	@Test
	public void needsTheRoleOfTheInbaskets() throws Exception {
		// Without processrole_name the in-basket listing fails with the generic error.
		assertEquals("An error occurred.", P8.text(admin.get("p8/getProcessInbaskets", "repositoryId", P8.REPO, "appspace_name", "DefaultApplication"), "errors"));
	}

	@Test
	public void anUnknownQueueIsReportedAsAnError() throws Exception {
		assertEquals("An error occurred.", P8.text(admin.get("p8/getInboxWorkItems", "repositoryId", P8.REPO, "queue_name", "NoSuchQueue"), "errors"));
	}

	@Test
	public void listsWorkItemsPageByPage() throws Exception {
		launch(admin, "Listed one");
		launch(admin, "Listed two");
		// Launched in this order, the two subjects must appear side by side in the listing.
		assertTrue(P8.names(admin.get("p8/getWorkItems", BASKET)).contains("Listed one,Listed two"));
		// A page size of 1 gives one row plus continuation data for the next page.
		JSONObject first = admin.get("p8/getWorkItems", P8.with(BASKET, "inbasket_page_size", "1")).json();
		assertEquals(1, ((JSONArray) first.get("rows")).size());
		WebApp.Reply next = admin.get("p8/retrieveNextWorkItems", "repositoryId", P8.REPO, "continuationData", (String) first.get("continuationData"),
				"inbasket_page_size", "1");
		String firstName = (String) ((JSONObject) ((JSONArray) first.get("rows")).get(0)).get("name");
		// The second page must hold a name, and not the one on the first page.
		assertTrue(next.body, P8.names(next).length() > 0 && !P8.names(next).equals(firstName));
	}

	@Test
	public void opensAWorkItemInAStepProcessor() throws Exception {
		JSONObject item = launch(admin, "Opened one");
		// step_lock_item true locks the item for p8admin, which the reply must report.
		JSONObject info = admin.get("p8/getStepProcessorInformation", step(item, "step_id", String.valueOf(item.get("F_StepProcId")), "step_lock_item", "true"))
				.json();
		assertEquals(Boolean.TRUE, info.get("locked"));
		assertEquals("p8admin", info.get("lockedUser"));
		assertEquals("stepprocessor", info.get("step_template"));
		assertEquals("default", info.get("step_location"));
		JSONObject parameters = admin.get("p8/getStepParameters", step(item)).json();
		assertEquals("Review it", parameters.get("step_name"));
		assertTrue(parameters.get("criterias").toString().contains("\"name\":\"Note\""));
		// The Review step has no attachments, so the count is 0.
		assertEquals(0L, ((Number) admin.get("p8/getStepAttachments", step(item)).json().get("num_results")).longValue());
		String dependent = admin.post("p8/getDependentParameters", step(item, "json_post", "{\"Note\":\"changed\"}")).body;
		// Only the absence of an errors key is checked.
		assertTrue(dependent, !dependent.contains("\"errors\""));
	}

	@Test
	public void completesAndUnlocksAStep() throws Exception {
		JSONObject item = launch(admin, "Completed one");
		// Locks the item so that unlockStep has a lock to cancel.
		admin.get("p8/getStepParameters", step(item, "step_lock_item", "true"));
		assertEquals("The step was canceled.", P8.text(admin.post("p8/unlockStep", step(item)), "messages"));
		// step_dispatch true with Note set to done moves the item on from Review it, so it must be
		// gone from the Inbox.
		WebApp.Reply completed = admin.post("p8/completeStep", step(item, "step_dispatch", "true", "criterias", "", "json_post",
				"[{\"name\":\"Note\",\"value\":\"done\"}]"));
		assertEquals("The step was completed.", P8.text(completed, "messages"));
		assertEquals(null, item(admin, "Completed one"));
	}

	@Test
	public void reassignsReturnsAndMovesWork() throws Exception {
		JSONObject item = launch(admin, "Routed one");
		// Reassigning to the user nobody must give no message text.
		assertEquals(null, P8.text(admin.post("p8/reassign", step(item, "user_name", "nobody", "user_display_name", "Nobody")), "messages"));
		// delegate_flag on; the message uses the display name given, User One.
		assertEquals("The work item was reassigned to User One.", P8.text(admin.post("p8/reassign", step(item, "user_name", "user1", "user_display_name",
				"User One", "delegate_flag", "on")), "messages"));
		// user1, now holding the item, returns it; then p8admin moves it back into its own Inbox.
		WebApp.Client user1 = P8.logOn("user1", "password1");
		assertEquals("The work item was returned to the sender.", P8.text(user1.post("p8/returnToSender", step(item)), "messages"));
		assertEquals("The work item was moved to your inbox.", P8.text(admin.post("p8/moveToInbox", step(item)), "messages"));
	}

	@Test
	public void launchesAWorkflow() throws Exception {
		String criterias = of(admin.get("p8/getLaunchParameters", "repositoryId", P8.REPO, "workClassName", "Review"), "criterias");
		// The launch parameters carry Note with the default none from set-up.
		assertTrue(criterias, criterias.contains("\"name\":\"Note\"") && criterias.contains("\"value\":\"none\""));
		assertEquals("The workflow was launched.", P8.text(admin.post("p8/launchWorkflow", "repositoryId", P8.REPO, "workClassName", "Review", "subject",
				"Launched one"), "messages"));
		assertEquals("Review it", ((JSONArray) ((JSONObject) item(admin, "Launched one").get("attributes")).get("F_StepName")).get(0));
		assertEquals(Boolean.FALSE, admin.get("p8/getIsWorkflowRunning", "repositoryId", P8.REPO, "docid", definition).json().get("workflowRunning"));
	}

	/** The subscription of the content engine's set-up on Document launches the engine's DocumentApproval on a document of OS1. */
	@Test
	public void listsTheWorkflowSubscriptionsOfADocument() throws Exception {
		// Reads the first subscription of the fixed document id the method's comment refers to.
		JSONObject subscription = (JSONObject) ((JSONArray) ((JSONObject) admin.get("p8/getWorkflowSubscriptions", "repositoryId", P8.REPO, "docid",
				"{C0D0F1ED-0000-0000-0000-000000000003}").json().get("datastore")).get("items")).get(0);
		assertEquals("Approve the document", subscription.get("displayName"));
		// The subscription's vwversion selects the launch parameters of the workflow it launches,
		// which include Comments.
		String criterias = of(admin.get("p8/getLaunchParameters", "repositoryId", P8.REPO, "launch_version", (String) subscription.get("vwversion")), "criterias");
		assertTrue(criterias, criterias.contains("\"name\":\"Comments\""));
	}

	@Test
	public void transfersAWorkflow() throws Exception {
		// Set-up already transferred the workflow once, so a second transfer must still succeed.
		assertEquals("The workflow was transferred.", P8.text(admin.post("p8/transferWorkflow", "repositoryId", P8.REPO, "docid", definition,
				"workclass_name", "Review"), "messages"));
		assertTrue(of(admin.get("p8/getTransferedWorkflows", "repositoryId", P8.REPO, "docid", definition), "items").contains("\"name\":\"Review\""));
	}

	@Test
	public void tracksAWorkflow() throws Exception {
		JSONObject item = launch(admin, "Tracked one");
		// History, milestones and parameters all take the item's wob number through step; the
		// parameters must hold the subject Tracked one.
		String history = admin.get("p8/getTrackerHistory", step(item)).json().get("datastore").toString();
		assertTrue(history, history.contains("\"stepName\":\"Review it\"") && history.contains("\"participant\":\"p8admin\""));
		assertTrue(admin.get("p8/getTrackerMilestones", step(item)).json().get("datastore").toString().contains("\"milestone\":\"Review it\""));
		assertTrue(admin.get("p8/getTrackerParameters", step(item)).json().get("criterias").toString().contains("\"value\":\"Tracked one\""));
		assertEquals("The tracker of Review it was deleted.", P8.text(admin.post("p8/deleteTracker", step(item)), "messages"));
	}

	@Test
	public void setsTheMembersOfARole() throws Exception {
		// Each member entry has a mode: user2 is added to Reviewers and user1 removed.
		assertEquals("The roles were saved.", P8.text(admin.post("p8/setProcessRoleMembers", "repositoryId", P8.REPO, "appspace_name", "DefaultApplication",
				"json_post", "[{\"name\":\"Reviewers\",\"value\":[{\"shortName\":\"user2\",\"mode\":\"add\"},{\"shortName\":\"user1\",\"mode\":\"remove\"}]}]"),
				"messages"));
		// include_members true makes the roles carry their members for the check.
		String roles = of(admin.get("p8/getProcessRoles", "repositoryId", P8.REPO, "appspace_name", "DefaultApplication", "include_members", "true"), "datastore");
		assertTrue(roles, roles.contains("\"shortName\":\"user2\"") && !roles.contains("\"shortName\":\"user1\""));
	}

	@Test
	public void readsTheNotificationPreferences() throws Exception {
		JSONObject preferences = (JSONObject) admin.get("p8/getUserPreferences", "repositoryId", P8.REPO).json().get("preferences");
		assertEquals("p8admin", preferences.get("name"));
		// A new assignment is expected not to notify p8admin.
		assertEquals(Boolean.FALSE, preferences.get("stepNewAssignment"));
	}
}
