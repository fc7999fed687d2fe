package com.ibm.ecm.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BOX-01..22: the part of each Box job that runs here (the Box cloud is not reachable): the logon of a user who has not linked
 * a Box account, the checks of each action's parameters, and the answer of the actions that need the Box connection.
 */
public class BoxJobsTest {
	static final String EXPIRED = "The connection to the repository has expired. Log in again.";
	static WebApp.Client user;
	static JSONObject logon;

	/** p8admin logs on to the desktop, then to Box with the OAuth client given as parameters (this user never linked Box). */
	@BeforeClass
	public static void logOn() throws Exception {
		user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		logon = call(true, "box/logon", "oAuthEnabled", "true", "oAuthClientId", "boxtests", "oAuthClientSecret", "secret");
	}

	/** Calls the Box action for boxrepo with the parameters given; the answer as JSON. */
	static JSONObject call(boolean post, String path, String... params) throws Exception {
		String[] all = new String[params.length + 4];
		System.arraycopy(new String[] { "desktop", "default", "repositoryId", "boxrepo" }, 0, all, 0, 4);
		System.arraycopy(params, 0, all, 4, params.length);
		return (post ? user.post(path, all) : user.get(path, all)).json();
	}

	static String errors(JSONObject answer) {
		StringBuilder s = new StringBuilder();
		JSONArray list = (JSONArray) answer.get("errors");
		for (int i = 0; list != null && i < list.size(); i++)
			s.append(((JSONObject) list.get(i)).get("text")).append('|');
		return s.toString();
	}

	/** Asserts that the action refuses the call for want of the parameter. */
	static void assertMissing(String parameter, String path, String... params) throws Exception {
		String errors = errors(call(true, path, params));
		assertTrue(path + ": " + errors, errors.contains("The request parameter " + parameter + " is missing."));
	}

	static void assertExpired(JSONObject answer) {
		assertTrue(answer.toString(), errors(answer).startsWith(EXPIRED));
	}

	@Test
	public void box01LogonWithoutALinkedAccountIsRefusedAndUnlinkFindsNothing() throws Exception {
		assertEquals("The user ID or password is not valid for the server.|", errors(logon));
		assertEquals("[]", String.valueOf(call(true, "box/unlinkUser").get("unlinkedClients")));
	}

	@Test
	public void box02PrivilegesNeedTheRepository() throws Exception {
		assertTrue(errors(user.get("box/getPrivileges", "desktop", "default").json()).contains("The request parameter repositoryId is missing."));
		assertExpired(call(false, "box/getPrivileges"));
	}

	@Test
	public void box03OpenFolderAndNextPageNeedTheirIds() throws Exception {
		assertMissing("docid", "box/openFolder");
		assertMissing("continuationData", "box/retrieveNextPage");
		assertExpired(call(false, "box/openFolder", "docid", "0"));
	}

	@Test
	public void box04SearchNeedsTheRepository() throws Exception {
		assertTrue(errors(user.post("box/search", "desktop", "default").json()).contains("The request parameter repositoryId is missing."));
	}

	@Test
	public void box05GivesThePseudoClassesAndChecksTemplateNames() throws Exception {
		assertTrue(String.valueOf(call(false, "box/getTemplates").get("datastore")).contains("{\"template_name\":\"folder\""));
		assertMissing("template_name", "box/openContentClass");
		assertMissing("template_name", "box/openMetadataTemplate");
		assertMissing("template_name", "box/getDependentAttributeInfo");
	}

	@Test
	public void box06OpenAndRetrieveNeedTheItem() throws Exception {
		assertMissing("template_name", "box/openItem", "docid", "1");
		assertMissing("docid", "box/retrieveItems");
	}

	@Test
	public void box07AddNeedsTheRepository() throws Exception {
		assertTrue(errors(user.post("box/addItem", "desktop", "default").json()).contains("The request parameter repositoryId is missing."));
	}

	@Test
	public void box08EditNeedsTheProperties() throws Exception {
		assertMissing("json_post", "box/editAttributes", "docid", "1", "template_name", "file");
	}

	@Test
	public void box09DeleteNeedsTheItem() throws Exception {
		assertMissing("docid", "box/deleteItem");
	}

	@Test
	public void box10LockAndUnlockNeedTheItem() throws Exception {
		assertMissing("docid", "box/lock");
		assertMissing("docid", "box/unlock");
	}

	@Test
	public void box11VersionsNeedTheFile() throws Exception {
		assertMissing("docid", "box/retrieveVersions");
	}

	@Test
	public void box12DownloadNeedsTheFileAndTheConnection() throws Exception {
		assertMissing("docid", "box/getDocument", "alt_output", "json");
		assertExpired(call(false, "box/getContentItems", "docid", "1"));
	}

	@Test
	public void box13PreviewNeedsTheFile() throws Exception {
		assertMissing("docid", "box/getThumbnail");
		assertMissing("docid", "box/getEmbedLink");
	}

	@Test
	public void box14CopyAndMoveNeedTheirTargets() throws Exception {
		assertMissing("folderDocid", "box/copyToFolder");
		assertMissing("newFolderDocid", "box/moveToFolder", "docid", "1");
	}

	@Test
	public void box15ParentNeedsTheItem() throws Exception {
		assertMissing("docid", "box/retrieveFoldersFiledIn", "template_name", "file");
	}

	@Test
	public void box16ShareNeedsTheSenderAndTheConnection() throws Exception {
		assertMissing("senderEmail", "box/createShare", "docid", "1");
		assertMissing("senderEmail", "box/reShare", "docid", "1");
		assertExpired(call(true, "box/createShare", "docid", "1", "senderEmail", "p8admin@example.com"));
	}

	@Test
	public void box17ShareStatusAndDeleteNeedTheDocument() throws Exception {
		assertMissing("docid", "box/getShareStatus");
		assertMissing("docid", "box/deleteShare");
	}

	@Test
	public void box18CollaboratorsAndUserSearchNeedTheirParameters() throws Exception {
		assertMissing("docid", "box/getCollaborators");
		assertMissing("maxResult", "box/findUsers", "searchString", "p8");
	}

	@Test
	public void box19CommentsNeedTheItemAndText() throws Exception {
		assertMissing("itemId", "box/getComments");
		assertMissing("commentText", "box/saveComment", "itemId", "1");
		assertMissing("commentText", "box/deleteComment", "itemId", "1");
	}

	@Test
	public void box20TagsNeedTheItemAndTag() throws Exception {
		assertMissing("itemId", "box/getTags", "template_name", "file");
		assertMissing("template_name", "box/saveTag", "itemId", "1");
		assertMissing("template_name", "box/deleteTag", "itemId", "1");
	}

	@Test
	public void box21ExportPropertiesNeedTheConnection() throws Exception {
		JSONObject answer = call(false, "box/getExportProperties", "classes", "file");
		assertExpired(answer);
		assertEquals("[]", String.valueOf(answer.get("properties")));
	}

	@Test
	public void box22StepAttachmentsNeedTheConnection() throws Exception {
		assertExpired(call(true, "box/getStepAttachmentItems", "json_post", "[{\"attachment_id\":\"1\"}]"));
	}
}
