/*
 * These tests check document routing through the seeded ReviewProcess. Invoices are started on it,
 * listed in worklists, and opened in a step processor. The tests set variables, answer the Review
 * step, edit, suspend, resume and remove work packages, and cover the error cases. start and the
 * inline steps follow the same order: add an invoice, start it on the process, then read the work
 * package id from getItemProcessInformation. Later calls address the work package by that id.
 * workflow reads the current state that most assertions check.
 */
package com.ibm.ecm.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Document routing of the seeded process ReviewProcess (START - Review (Approve, Reject) - Publish - END). */
public class CMWorkflowTest {
	/**
	 * Set once, before any test, by logOn.
	 */
	static WebApp.Client admin;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = CM.logOn("ICMADMIN");
	}

	/** Starts a new invoice named name on ReviewProcess; the id of its work package. */
	static String start(String name) throws Exception {
		String doc = CM.addInvoice(admin, name, "t", null);
		// Starts the invoice with priority 5 and owner ICMADMIN; editsAWorkPackage checks a change
		// away from these values.
		CM.call(admin, "startOnProcess", "process_name", "ReviewProcess", "process_priority", "5", "process_owner", "ICMADMIN", "docid0", doc);
		// The id in the first process row is the work package id, which later calls take as
		// workItemId or workItemId0.
		return (String) CM.firstRow(CM.call(admin, "getItemProcessInformation", "docId", doc)).get("id");
	}

	/** The state of the work package as viewWorkflows answers it. */
	static JSONObject workflow(String workItem) throws Exception {
		// Each entry of workflows is a JSON text string, not an object, so it is parsed; only the
		// first entry is used.
		JSONArray workflows = (JSONArray) CM.call(admin, "viewWorkflows", "workItemId", workItem).json().get("workflows");
		return JSONObject.parse((String) workflows.get(0));
	}

	@Test
	public void listsWorklistsAndWorkItems() throws Exception {
		String name = CM.unique("Listed");
		start(name);
		assertTrue(CM.call(admin, "getWorkLists").body.contains("\"worklist_name\":\"ReviewWorklist\""));
		// The new invoice appears by name among the work items of ReviewWorklist.
		assertTrue(CM.names(CM.call(admin, "getWorkItems", "worklist_name", "ReviewWorklist")).contains(name));
	}

	@Test
	public void startsItemsOnAProcess() throws Exception {
		JSONObject processes = CM.call(admin, "listProcesses").json();
		assertTrue(String.valueOf(processes.get("processes")).contains("ReviewProcess"));
		assertTrue(String.valueOf(processes.get("users")).contains("USER1"));
		String doc = CM.addInvoice(admin, CM.unique("Started"), "t", null);
		assertEquals("The workflow ReviewProcess was started.", CM.text(CM.call(admin, "startOnProcess", "process_name", "ReviewProcess",
				"process_priority", "5", "process_owner", "ICMADMIN", "docid0", doc), "messages"));
		// A process name that does not exist is answered with the permission error, not an
		// unknown-process message.
		assertEquals("You do not have permission to start this workflow.", CM.text(CM.call(admin, "startOnProcess", "process_name", "NoSuchProcess", "docid0", doc), "errors"));
	}

	@Test
	public void viewsTheWorkflowsOfAnItem() throws Exception {
		String doc = CM.addInvoice(admin, CM.unique("Viewed"), "t", null);
		CM.call(admin, "startOnProcess", "process_name", "ReviewProcess", "process_priority", "5", "process_owner", "ICMADMIN", "docid0", doc);
		JSONObject row = CM.firstRow(CM.call(admin, "getItemProcessInformation", "docId", doc));
		assertEquals("ReviewProcess", row.get("process"));
		assertEquals("Review", row.get("processStep"));
		assertEquals("ReviewProcess", workflow((String) row.get("id")).get("process_name"));
	}

	@Test
	public void opensAWorkItemInAStepProcessor() throws Exception {
		String name = CM.unique("Step");
		String workItem = start(name);
		// After the work item is opened, the step processor reports ICMADMIN as the locking user.
		assertEquals("ICMADMIN", CM.call(admin, "getStepProcessorInformation", "workItemId", workItem).json().get("lockedUser"));
		WebApp.Reply parameters = CM.call(admin, "getStepParameters", "workItemId", workItem);
		assertEquals("ReviewProcess", parameters.json().get("process_name"));
		// The Review step offers exactly two responses, Approve and Reject, in that order.
		assertTrue(parameters.body.contains("\"validValues\":[\"Approve\",\"Reject\"]"));
		// This is a substring match on the attachment's docid, spaces included.
		assertTrue(CM.firstRow(CM.call(admin, "getStepAttachments", "workItemId", workItem)).get("docid").toString().contains(" Invoice "));
		// Variables arrive as escaped JSON text, so the body holds \" and the Java literal needs
		// \\\" to match it.
		assertTrue(CM.call(admin, "getWorkflowVariables", "workItemId", workItem).body.contains("wfvar_name\\\":\\\"Comment"));
		assertEquals(Boolean.TRUE, CM.call(admin, "getActionList", "workItemId", workItem).json().get("hidden_remove"));
		// An empty post gives an empty object.
		assertEquals("{}", CM.call(admin, "getDependentParameters", "json_post", "{}").json().toString());
	}

	@Test
	public void completesStepsWithAResponse() throws Exception {
		String doc = CM.addInvoice(admin, CM.unique("Done"), "t", null);
		// Here the invoice is started without a priority or an owner.
		CM.call(admin, "startOnProcess", "process_name", "ReviewProcess", "docid0", doc);
		String workItem = (String) CM.firstRow(CM.call(admin, "getItemProcessInformation", "docId", doc)).get("id");
		// The variable name follows the wfvar_name prefix, so wfvar_nameComment sets the variable
		// Comment to "fine".
		assertEquals("The workflow properties were set.", CM.text(CM.call(admin, "setWorkflowVariables", "workItemId", workItem, "wfvar_nameComment", "fine"), "messages"));
		assertTrue(CM.call(admin, "getWorkflowVariables", "workItemId", workItem).body.contains("wfvar_value\\\":\\\"fine"));
		// Answering Approve completes Review and moves the package to Publish.
		CM.call(admin, "editStepParameters", "workItemId", workItem, "json_post", "[{\"name\":\"F_Responses\",\"value\":\"Approve\"}]");
		assertEquals("Publish", workflow(workItem).get("processStep"));
		// Publish has no choice to make, so continuing gives no error, and the package leaves the
		// process at END.
		assertEquals(null, CM.text(CM.call(admin, "continueWorkflow", "workItemId0", workItem), "errors"));
		// Once the process has ended, the item has no process rows left.
		assertEquals(0, CM.rows(CM.call(admin, "getItemProcessInformation", "docId", doc)).size());
	}

	@Test
	public void editsTheAttributesOfTheItemOfAStep() throws Exception {
		String doc = CM.addInvoice(admin, CM.unique("Attrs"), "t", null);
		CM.call(admin, "startOnProcess", "process_name", "ReviewProcess", "docid0", doc);
		String workItem = (String) CM.firstRow(CM.call(admin, "getItemProcessInformation", "docId", doc)).get("id");
		// The item is locked before its attributes are edited through the step.
		CM.call(admin, "lock", "docid", doc, "template_name", "Invoice");
		CM.call(admin, "editStepAttributes", "workItemId", workItem, "docid", doc, "template_name", "Invoice",
				"json_post", "[{\"criterias\":[{\"name\":\"Title\",\"value\":\"Reviewed\"}],\"childComponentValues\":[]}]");
		// The new Title is read back from the item itself, not from the work item.
		assertEquals("Reviewed", CM.attribute(CM.firstRow(CM.call(admin, "retrieveItems", "docid", doc)), "Title"));
	}

	@Test
	public void editsAWorkPackage() throws Exception {
		String workItem = start(CM.unique("Edited"));
		assertEquals("The workflow was changed.", CM.text(CM.call(admin, "editProcess", "workItemId0", workItem, "process_name", "ReviewProcess",
				"process_priority", "7", "process_owner", "USER1"), "messages"));
		JSONObject state = workflow(workItem);
		// The priority may arrive as any Number type, so it is compared as a long.
		assertEquals(7L, ((Number) state.get("process_priority")).longValue());
		assertEquals("USER1", state.get("process_owner"));
	}

	@Test
	public void suspendsAndResumes() throws Exception {
		String workItem = start(CM.unique("Paused"));
		// Suspends for a count of 2 in units of DAYS.
		CM.call(admin, "suspendProcess", "workItemId0", workItem, "radioSuspend", "For", "suspendForCount", "2", "suspendForUnits", "DAYS");
		JSONObject suspended = workflow(workItem);
		// A processSuspendState of 1 means suspended; resuming brings it back to 0.
		assertEquals(1L, ((Number) suspended.get("processSuspendState")).longValue());
		// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] format and throws
		// IllegalArgumentException otherwise. The difference is in milliseconds.
		long resume = java.sql.Timestamp.valueOf((String) suspended.get("processResumeDate")).getTime() - System.currentTimeMillis();
		// Two days is 2*24*3600*1000 = 172,800,000 ms, and any value within 600,000 ms (10
		// minutes) of it passes. For example, 172,500,000 is 300,000 away and passes.
		assertTrue(String.valueOf(resume), Math.abs(resume - 2 * 24 * 3600 * 1000L) < 600 * 1000L);
		assertEquals("The workflow was resumed.", CM.text(CM.call(admin, "resumeWorkflow", "workItemId0", workItem), "messages"));
		assertEquals(0L, ((Number) workflow(workItem).get("processSuspendState")).longValue());
	}

	@Test
	public void removesAnItemFromItsWorkflow() throws Exception {
		String doc = CM.addInvoice(admin, CM.unique("Removed"), "t", null);
		CM.call(admin, "startOnProcess", "process_name", "ReviewProcess", "docid0", doc);
		String workItem = (String) CM.firstRow(CM.call(admin, "getItemProcessInformation", "docId", doc)).get("id");
		assertEquals("The workflow was removed.", CM.text(CM.call(admin, "removeFromWorkflow", "workItemId0", workItem), "messages"));
		// After removal the item has no process rows.
		assertEquals(0, CM.rows(CM.call(admin, "getItemProcessInformation", "docId", doc)).size());
	}

	@Test
	public void stepWithSeveralResponsesDoesNotContinueByDefault() throws Exception {
		String workItem = start(CM.unique("Choice"));
		// Review has two responses and none was chosen, so continuing is refused and the package
		// stays at Review.
		assertEquals("Select a response.", CM.text(CM.call(admin, "continueWorkflow", "workItemId0", workItem), "errors"));
		assertEquals("Review", workflow(workItem).get("processStep"));
	}

	@Test
	public void workItemCheckedOutByAnotherUserIsNotContinued() throws Exception {
		String doc = CM.addInvoice(admin, CM.unique("Held"), "t", null);
		CM.call(admin, "startOnProcess", "process_name", "ReviewProcess", "docid0", doc);
		String workItem = (String) CM.firstRow(CM.call(admin, "getItemProcessInformation", "docId", doc)).get("id");
		// The admin locks the item first, so USER1 finds it held by ICMADMIN.
		CM.call(admin, "lock", "docid", doc, "template_name", "Invoice");
		WebApp.Reply reply = CM.call(CM.logOn("USER1"), "continueWorkflow", "workItemId0", workItem);
		// The error names the user holding the lock.
		assertEquals("The work item is locked by ICMADMIN.", CM.text(reply, "errors"));
	}

	@Test
	public void removingAWorkflowAlreadyRemovedIsAnError() throws Exception {
		String workItem = start(CM.unique("Twice"));
		CM.call(admin, "removeFromWorkflow", "workItemId0", workItem);
		// The second removal of the same package finds nothing to remove.
		WebApp.Reply again = CM.call(admin, "removeFromWorkflow", "workItemId0", workItem);
		assertEquals("An error occurred.", CM.text(again, "errors"));
		// No success message comes with the error.
		assertEquals(null, CM.text(again, "messages"));
	}

	@Test
	public void settingVariablesOfAFinishedWorkItemIsAnError() throws Exception {
		String workItem = start(CM.unique("Gone"));
		CM.call(admin, "removeFromWorkflow", "workItemId0", workItem);
		// Once the package has been removed, setting its variables is answered with the generic
		// error.
		assertEquals("An error occurred.", CM.text(CM.call(admin, "setWorkflowVariables", "workItemId", workItem, "wfvar_nameComment", "late"), "errors"));
	}
}
