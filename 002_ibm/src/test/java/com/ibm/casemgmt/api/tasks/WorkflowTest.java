/*
 * Tests task workflows on the process engine. The first test launches a one-step workflow through
 * the VWSession cached for connection point CP1, then takes its work item through lock, save and
 * complete with WorkItem. The second converts the flow editor's JSON into a VWWorkflowDefinition
 * with JsonToVWDefinition. MAP is written with single quotes and node() strings, and the quotes
 * are swapped for double quotes before parsing.
 */
package com.ibm.casemgmt.api.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.casemgmt.Icm;
import com.ibm.casemgmt.api.context.CaseMgmtContext;

import com.ibm.casemgmt.api.tasks.flows.JsonToVWDefinition;
import com.ibm.casemgmt.api.tasks.flows.WorkflowUtils;

import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWMapNode;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.Collections;

import org.apache.commons.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Task workflows. */
public class WorkflowTest {
	/**
	 * Runs Icm.init() once for the class, before any session is taken from CaseMgmtContext.
	 */
	@BeforeClass
	public static void init() {
		Icm.init();
	}

	/** Launches a one-step workflow (step Check in the Inbox of p8admin, parameter Note) on CP1. */
	static String launch(VWSession s) {
		// Field Note starts as an empty quoted string. The step Check goes to queue Inbox with
		// p8admin as participant, and its parameter Note is bound to that field.
		VWWorkflowDefinition wf = new VWWorkflowDefinition();
		wf.setName("CL_Check");
		wf.createFieldUsingString("Note", "\"\"", 2, false);
		VWStepDefinition step = wf.getMainMap().createStep("Check");
		step.setQueueName("Inbox");
		step.setParticipants(new VWParticipant[] { new VWParticipant("p8admin") });
		step.createParameter("Note", 3, "Note", 2, false);
		// Routes the main map's step 0 to Check, so the launched work object moves on to Check in
		// Inbox.
		wf.getMainMap().getStep(0).createRoute(step.getStepId());
		// The work object number is the key later passed to WorkItem.fetchInstance.
		return s.launchDynamicWorkflow(wf, null, false, null, null).getWorkObjectResults().getWorkObjectNumber();
	}

	@Test
	public void workItemIsLockedSavedAndCompleted() {
		VWSession s = CaseMgmtContext.get().getVWSessionCache().getVWSession(Icm.URI, "CP1");
		String wob = launch(s);
		// Counted after launch, so completing the item must leave exactly one fewer.
		int before = s.getQueue("Inbox").fetchCount();
		WorkItem wi = WorkItem.fetchInstance(s, "Inbox", wob, Icm.target, null);
		assertEquals("Check", wi.getStepName());
		assertEquals("CL_Check", wi.getWorkflowName());
		// Lock, set, save; a fresh fetch then shows the saved Note value.
		wi.lockStep();
		wi.setParameterValue("Note", "looks fine");
		wi.saveStep();
		assertEquals("looks fine", WorkItem.fetchInstance(s, "Inbox", wob, Icm.target, null).getParameterValue("Note"));
		// A new instance is fetched and locked again before completing.
		wi = WorkItem.fetchInstance(s, "Inbox", wob, Icm.target, null);
		wi.lockStep();
		wi.completeStep();
		assertEquals(before - 1, s.getQueue("Inbox").fetchCount());
		// A work item is only read through the object store its connection point belongs to.
		try {
			// Icm.design is not the store CP1 belongs to, so this must throw
			// IllegalStateException; fail() runs only if it does not.
			WorkItem.fetchInstance(s, "Inbox", launch(s), Icm.design, null);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	/**
	 * Node -1, Review, names participant user1 and splits OR. Node -2, Approve, names queue
	 * Approvals and joins AND. One route from -1 to -2 carries the condition Approved = true, and
	 * the attachment ClaimDoc is declared in the workflow section.
	 */
	static final String MAP = "{'description':'Review a claim','map':{'userCreated':true},"
			+ "'workflow':{'attachments':[{'name':'ClaimDoc','description':'the claim','value':'','array':false,'initiate':true}],'workgroups':[]},"
			+ "'nodes':[" + node(-1, "Review", "'participants':['user1']", "'split':'OR'") + "," + node(-2, "Approve", "'queue':'Approvals'", "'join':'AND'")
			+ "],'routes':[{'from':-1,'to':-2,'title':'reviewed','description':null,'condition':'Approved = true'}]}";

	/** A step node as the flow editor sends it. */
	static String node(int id, String title, String assign, String routing) {
		// Fills the node template: assign goes inside general and routing inside routing, as in
		// node(-2, "Approve", "'queue':'Approvals'", "'join':'AND'").
		return "{'general':{'type':'step','id':{'value':" + id + "},'title':'" + title + "','instruction':null,'pageName':null,'reassignable':null,"
				+ assign + "},'routing':{" + routing + "},'deadline':{},'parameters':null,'customAttributes':null,'description':null}";
	}

	/**
	 * Finds a main-map step by name and casts it; if no step has that name, the AssertionError
	 * carrying the name fails the test.
	 */
	static VWStepDefinition step(VWWorkflowDefinition wf, String name) {
		for (VWMapNode n : wf.getMainMap().getSteps())
			if (name.equals(n.getName()))
				return (VWStepDefinition) n;
		throw new AssertionError(name);
	}

	@Test
	public void workflowIsBuiltFromTheFlowJson() throws Exception {
		JsonToVWDefinition conv = new JsonToVWDefinition(new VWWorkflowDefinition(), "CL_Review");
		// Swapping single for double quotes makes the text valid JSON; an empty set is passed as
		// the second argument.
		VWWorkflowDefinition wf = conv.createWorkflow(new JSONObject(MAP.replace('\'', '"')), Collections.<String> emptySet());
		assertEquals("CL_Review", wf.getName());
		assertEquals("Review a claim", wf.getDescription());
		VWStepDefinition review = step(wf, "Review"), approve = step(wf, "Approve");
		// Review names participants but no queue and ends up in Inbox, while Approve keeps its
		// given queue.
		assertEquals("Inbox", review.getQueueName());
		assertEquals("Approvals", approve.getQueueName());
		assertEquals(1, review.getNextRoutes().length);
		assertEquals("Approved = true", review.getRouteTo(approve.getStepId()).getCondition());
		// The workflow's attachment becomes a field of the definition under its own name.
		VWFieldDefinition doc = wf.getField("ClaimDoc");
		assertEquals(32, doc.getFieldType());
		// After converting this map, the updates map holds two entries.
		assertEquals(2, conv.getUpdatesMap().size());
		// a new boolean field starts unset, as the other types start empty or zero
		assertEquals("false {false}", WorkflowUtils.getDefaultValue(4, false) + " " + WorkflowUtils.getDefaultValue(4, true));
	}
}
