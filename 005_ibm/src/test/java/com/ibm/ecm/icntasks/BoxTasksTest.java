/*
 * Runs Box tasks end to end: each is scheduled through the running web application, and its
 * effects are checked over HTTP and through the FileNet content engine API. Class setup copies the
 * web app's configuration onto this test class path, logs an admin client on and stores the task
 * manager proxy password on two repositories. Helpers schedule a task by handler class, poll its
 * status until it reaches given states, call the Box OAuth2 endpoints directly and pull the first
 * row out of web app replies. The tests copy and move Box files into repository folders and check
 * a file that cannot be filed. They also refresh the share administrator's token and let a
 * recurring listener copy a reviewed Box file into a case folder.
 */
package com.ibm.ecm.icntasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxJSONResponse;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.UserContext;
import com.ibm.casemgmt.api.box.BoxConnectionInfo;
import com.ibm.casemgmt.api.box.BoxFolderCollaboration;
import com.ibm.casemgmt.api.box.BoxServerToken;
import com.ibm.casemgmt.api.box.Collaborator;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.ecm.WebApp;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Scanner;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Box tasks scheduled through the started web app on the Task Manager
 * service stand-in, which runs this part's task classes, against the Box cloud stand-in and the content engine stand-in.
 */
public class BoxTasksTest {
	/**
	 * Base address of the Box service that the tests call directly for OAuth2, events and task
	 * assignments.
	 */
	static final String BOX = "http://localhost:8083";
	/**
	 * Logged on once in class setup and shared by every test; it schedules tasks and reads their
	 * details.
	 */
	static WebApp.Client admin;

	@BeforeClass
	public static void startTheWebApp() throws Exception {
		// the web app of 001_com, started from its folder, reads its configuration from this part's test class path
		Files.copy(Paths.get("../001_com/src/main/resources/Configuration.properties"), Paths.get("target/test-classes/Configuration.properties"),
				StandardCopyOption.REPLACE_EXISTING);
		// Set before the first client is made, so the web app starts from the sibling project's
		// folder.
		System.setProperty("basedir", new File("../001_com").getCanonicalPath());
		admin = WebApp.client();
		admin.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		// the password of the proxy user of p8repo and of icmrepo (TARGET, the case management's), which the tasks sign in to the content engine with
		for (String repository : new String[] { "p8repo", "icmrepo" })
			admin.post("admin/configuration", "desktop", "default", "action", "update", "configuration", "RepositoryConfig", "id", repository,
					"json_post", "{\"taskMgrProxyPwd\":\"p8admin\"}");
	}

	/** Schedules the task now through the web app; its id. */
	static String schedule(String handler, String... params) throws Exception {
		// the parameters given come first: the action reads the first value of a parameter (a one-time task by default)
		String[] all = Arrays.copyOf(params, params.length + 10);
		// The ten fixed values (five name/value pairs) go after the caller's. For example,
		// schedule(h, "mode", "1") gives 12 values, and the caller's "1" comes before the default
		// "0".
		System.arraycopy(new String[] { "desktop", "default", "name", handler, "description", handler, "handlerClassName", handler, "mode", "0" }, 0, all,
				params.length, 10);
		// On failure the assertion message shows the whole reply.
		JSONObject scheduled = admin.post("scheduleAsyncTask", all).json();
		assertTrue(scheduled.toString(), scheduled.get("content") != null);
		// String.valueOf turns the id into text whether the JSON holds it as a number or a string.
		return String.valueOf(((JSONObject) scheduled.get("content")).get("id"));
	}

	static long status(String id) throws Exception {
		// The status is read as a Number, so it works whatever numeric type the JSON parser chose.
		return ((Number) ((JSONObject) admin.get("getAsyncTaskDetails", "desktop", "default", "id", id).json().get("content")).get("status")).longValue();
	}

	/** Waits till the task is in one of the states (16 running, 32 completed, 128 failed). */
	static long await(String id, long... states) throws Exception {
		// A 30-second deadline. The status is assigned inside the loop condition, so the last
		// value read is returned even on timeout, and the caller's assertion then shows it.
		long end = System.currentTimeMillis() + 30000, status;
		// Arrays.toString gives for example "[32, 128]"; the word boundaries make 32 match as a
		// whole number, while 3 or 2 would not.
		while (!Arrays.toString(states).matches(".*\\b" + (status = status(id)) + "\\b.*") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		return status;
	}

	/** The stand-in's answer to a form posted to its OAuth2 token endpoint. */
	static String token(String form) throws Exception {
		// The client id and secret are appended to every posted form.
		HttpURLConnection c = (HttpURLConnection) new URL(BOX + "/oauth2/token").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write((form + "&client_id=navigator&client_secret=navigatorsecret").getBytes("UTF-8"));
		}
		// HttpURLConnection.getInputStream throws on error codes, so from 400 up the error body is
		// read instead; callers can then look for "invalid_grant".
		try (Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
			// The \A delimiter makes the whole body one token.
			return in.useDelimiter("\\A").next();
		}
	}

	/** The field of the Box user's tokens got by the OAuth2 sign-in (access_token, refresh_token). */
	static String signIn(String login, String password, String field) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BOX + "/oauth2/authorize?client_id=navigator&response_type=code&login=" + login + "&password="
				+ password).openConnection();
		// Redirects are not followed, so the Location header carrying the authorization code can
		// be read.
		c.setInstanceFollowRedirects(false);
		// Keeps the code parameter's value, up to the next '&' or the end.
		String code = c.getHeaderField("Location").replaceAll(".*code=([^&]*).*", "$1");
		// The field is cut out of the raw JSON by regex. If it is absent, replaceAll matches
		// nothing and the whole body comes back.
		return token("grant_type=authorization_code&code=" + code).replaceAll(".*\"" + field + "\":\"([^\"]*)\".*", "$1");
	}

	static JSONObject row(WebApp.Reply reply) throws Exception {
		// Upload replies wrap the JSON in an HTML textarea with HTML escapes (10 is the length of
		// "<textarea>"); other replies carry it after a "&&" prefix.
		String body = reply.body.contains("<textarea>")
				? StringEscapeUtils.unescapeHtml4(reply.body.substring(reply.body.indexOf("<textarea>") + 10, reply.body.indexOf("</textarea>")))
				: reply.body.substring(reply.body.indexOf("&&") + 2);
		// Only the first row is returned.
		return (JSONObject) ((JSONArray) JSONObject.parse(body).get("rows")).get(0);
	}

	/** A client of p8admin whose Box account is linked through the OAuth2 sign-in, logged on to boxrepo. */
	static WebApp.Client boxUser() throws Exception {
		WebApp.Client user = WebApp.client();
		user.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		// The web app answers with the Box authorize address; the login is appended and sent
		// straight to Box.
		String authorize = user.get("oauth2/navigator", "repositoryId", "boxrepo", "desktop", "default").location;
		HttpURLConnection signIn = (HttpURLConnection) new URL(authorize + "&login=p8admin&password=p8admin").openConnection();
		signIn.setInstanceFollowRedirects(false);
		// The redirect's query, which holds the authorization code, is handed back to the web app
		// so it can link the Box account to this user.
		user.get("oauth2/navigator?" + new URL(signIn.getHeaderField("Location")).getQuery());
		// Logged on to boxrepo only after the account is linked.
		user.post("box/logon", "desktop", "default", "repositoryId", "boxrepo");
		return user;
	}

	@Test
	public void copiesTwoBoxFilesIntoAP8Folder() throws Exception {
		WebApp.Client user = boxUser();
		String folder = (String) row(user.post("box/addItem", "desktop", "default", "repositoryId", "boxrepo", "parm_content_source_type", "Folder",
				"template_name", "folder", "docid", "folder,0", "json_post", "[{\"criterias\":[{\"name\":\"name\",\"value\":\"Outbox\"}]}]")).get("id");
		// The ids are joined with ';', the separator that sourceItemIds takes, for example
		// "id1;id2".
		String ids = "";
		for (String name : new String[] { "one.txt", "two.txt" })
			ids += (ids.isEmpty() ? "" : ";") + row(user.upload("box/addItem", name, ("content of " + name).getBytes("UTF-8"), "desktop", "default",
					"repositoryId", "boxrepo", "parm_content_source_type", "Document", "template_name", "file", "docid", folder, "criterias",
					"[{\"name\":\"name\",\"value\":\"" + name + "\"}]")).get("id");
		// The linked user's token goes to the task, which runs without the user's session.
		String accessToken = (String) user.get("box/getOAuthToken", "desktop", "default", "repositoryId", "boxrepo").json().get("accessToken");
		admin.post("p8/logon", "desktop", "default", "repositoryId", "p8repo", "userid", "p8admin", "password", "p8admin");
		String p8Folder = (String) row(admin.post("p8/addItem", "repositoryId", "p8repo", "parm_content_source_type", "Folder", "template_name", "Folder",
				"docid", "", "json_post", "[{\"criterias\":[{\"name\":\"FolderName\",\"value\":\"From Box\"}]}]")).get("id");

		String task = schedule("com.ibm.ecm.icntasks.copy.CopyToFolderTask", "sourceRepositoryId", "boxrepo", "sourceItemIds", ids, "accessToken",
				accessToken, "destinationRepositoryId", "p8repo", "destinationFolderIds", p8Folder, "copyMode", "0", "template_name", "Document",
				"criteria", "[]", "usePropertiesConfig", "true");
		// Waits for either completed or failed, then requires completed.
		assertEquals(32, await(task, 32, 128));
		StringBuilder copied = new StringBuilder();
		// Reads each filed document's content. The expected text assumes openFolder lists the
		// documents in the order they were uploaded.
		for (Object row : (JSONArray) admin.post("p8/openFolder", "repositoryId", "p8repo", "docid", p8Folder).json().get("rows"))
			copied.append(admin.get("p8/getDocument", "repositoryId", "p8repo", "docid", (String) ((JSONObject) row).get("id")).body).append(';');
		assertEquals("content of one.txt;content of two.txt;", copied.toString());
	}

	@Test
	public void refreshesTheShareAdministratorsToken() throws Exception {
		// The refresh token comes from signing in directly at Box. It is saved through the
		// configuration interface in this JVM, not over HTTP.
		String refreshToken = signIn("p8admin", "p8admin", "refresh_token");
		RepositoryConfig boxrepo = GlobalConfigHelper.getConfigInterface().getRepositoryConfig(null, "boxrepo");
		boxrepo.setShareAdminRefreshToken(refreshToken);
		boxrepo.save();

		// No task parameters beyond the defaults: the task takes the token from the repository
		// configuration.
		assertEquals(32, await(schedule("com.ibm.icntasks.box.ShareAdminRefreshTask"), 32, 128));
		// the token was exchanged: the stand-in takes the old one no more, the repository keeps the new one
		assertTrue(token("grant_type=refresh_token&refresh_token=" + refreshToken).contains("invalid_grant"));
		// Re-read from the configuration to get the value the task saved.
		String kept = GlobalConfigHelper.getConfigInterface().getRepositoryConfig(null, "boxrepo").getShareAdminRefreshToken();
		assertNotEquals(refreshToken, kept);
		assertTrue(token("grant_type=refresh_token&refresh_token=" + kept).contains("access_token"));
	}

	/**
	 * The folder is not saved here; callers save it with their other properties set.
	 */
	static Folder folder(ObjectStore os, String className, Folder parent, String name) {
		Folder f = Factory.Folder.createInstance(os, className);
		f.set_Parent(parent);
		f.set_FolderName(name);
		return f;
	}

	@Test
	public void listensToTheBoxEventsAndCopiesTheReviewedBoxFileIntoTheCase() throws Exception {
		// a case of TARGET, whose case management system holds the Box connection
		UserContext.get().pushSubject(UserContext.createSubject(Factory.Connection.getConnection("http://localhost:8080/wsi/FNCEWS40MTOM/"), "p8admin",
				"p8admin", null));
		ObjectStore os = Factory.ObjectStore.fetchInstance(Factory.Domain.fetchInstance(Factory.Connection.getConnection(
				"http://localhost:8080/wsi/FNCEWS40MTOM/"), null, null), "TARGET", null);
		// The solution folder is created under the case management root folder, and the case
		// folder under it.
		Folder solution = folder(os, "Folder", Factory.Folder.fetchInstance(os, "/IBM Case Manager", null), "Claims");
		solution.save(RefreshMode.REFRESH);
		Folder caseFolder = folder(os, "CmAcmCaseFolder", solution, "CLAIM-1");
		// Links the case folder to its solution before the save.
		caseFolder.getProperties().putObjectValue("CmAcmParentSolution", solution);
		caseFolder.save(RefreshMode.REFRESH);
		// The Box connection stored in TARGET's object store gives a server-token login for
		// setting up the collaboration.
		BoxConnectionInfo info = BoxConnectionInfo.retrieveBoxConnectionInfo(new ObjectStoreReference(os));
		BoxAPIConnection service = new BoxServerToken(info).login();
		// the case's collaboration folder, with a file whose review is asked of user1
		BoxFolderCollaboration collaboration = new BoxFolderCollaboration(service, info);
		String caseId = caseFolder.get_Id().toString();
		collaboration.createCollaboration("TARGET", "Claims", caseId, "CLAIM-1");
		String boxFolder = info.getICMBoxRootFolderId();
		// Walks three levels down from the Box root folder: the child TARGET_Claims, then any
		// child (null matches all, so the last listed wins), then CLAIM-1.
		for (String level : new String[] { "TARGET_Claims", null, "CLAIM-1" })
			for (BoxItem.Info child : new BoxFolder(service, boxFolder).getChildren("name"))
				if (level == null || level.equals(child.getName()))
					boxFolder = child.getID();
		new BoxFolder(service, boxFolder).uploadFile(new ByteArrayInputStream("the signed claim".getBytes("UTF-8")), "claim.txt");
		collaboration.addCollaborator(boxFolder, "12", "editor", false);
		Collaborator user1 = collaboration.fetchCollaborators(boxFolder).get(0);
		collaboration.sendCollaborationRequest(boxFolder, Arrays.asList(user1), "Please sign", "claim.txt", "None");
		// Popped so that later calls go through the web app and Box under their own sign-ins.
		UserContext.get().popSubject();

		// a listener that runs each second: a run hears the events since the stream position the run before kept
		String listener = schedule("com.ibm.ecm.icm.tasks.ListenerTask", "runDuration", "{\"min\":0,\"sec\":0}", "targetRepositoryId", "icmrepo",
				"boxEventsHandlers", "[{\"name\":\"copy\",\"javaClass\":\"com.ibm.ecm.icm.boxeventhandlers.BoxDocumentEventHandler\","
						+ "\"parameters\":{\"documentClass\":\"Document\",\"fileDocToCase\":true,\"solution\":\"Claims\"}}]",
				"mode", "1", "repeatCycle", "1000", "isRecurring", "true");
		// Waits up to 20 seconds until a run has kept its stream position in the task details. The
		// review is completed only after that, so a later run hears it.
		long end = System.currentTimeMillis() + 20000;
		while (!admin.get("getAsyncTaskDetails", "desktop", "default", "id", listener).body.contains("boxStreamPos") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		// user1 completes the review in Box: the listener hears it and schedules the copy of the file into the case
		BoxAPIConnection box = new BoxAPIConnection(signIn("user1", "password1", "access_token"));
		// Points the SDK's requests at the same Box address as the helpers.
		box.setBaseURL(BOX + "/2.0/");
		// Reads every event from position 0. The lazy .*? takes the first task_assignment source
		// after a TASK_ASSIGNMENT_CREATE event, and its id is the assignment to complete.
		String assignment = ((BoxJSONResponse) new BoxAPIRequest(box, new URL(BOX + "/2.0/events?stream_position=0"), "GET").send()).getJSON()
				.replaceAll(".*\"event_type\":\"TASK_ASSIGNMENT_CREATE\".*?\"source\":\\{\"type\":\"task_assignment\",\"id\":\"([0-9]+)\".*", "$1");
		BoxAPIRequest complete = new BoxAPIRequest(box, new URL(BOX + "/2.0/task_assignments/" + assignment), "PUT");
		// Marking the assignment completed is the event the listener is expected to act on.
		complete.setBody("{\"resolution_state\":\"completed\"}");
		complete.send();

		UserContext.get().pushSubject(UserContext.createSubject(Factory.Connection.getConnection("http://localhost:8080/wsi/FNCEWS40MTOM/"), "p8admin",
				"p8admin", null));
		try {
			end = System.currentTimeMillis() + 20000;
			String filed = "";
			// Polls every 300 ms for up to 20 seconds. filed stays empty until the case folder
			// holds a document; with several documents, the last one listed is kept.
			while (filed.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(300);
				Folder refreshed = Factory.Folder.fetchInstance(os, caseFolder.get_Id(), null);
				for (Iterator<?> it = refreshed.get_ContainedDocuments().iterator(); it.hasNext();) {
					Document d = (Document) it.next();
					// Only the first content element of the document is read.
					ContentTransfer content = (ContentTransfer) d.get_ContentElements().get(0);
					filed = d.getProperties().getStringValue("DocumentTitle") + ": "
							+ new Scanner(content.accessContentStream(), "UTF-8").useDelimiter("\\A").next();
				}
			}
			assertEquals("claim.txt: the signed claim", filed);
		} finally {
			// Deleting the recurring listener in finally stops it from running on into later
			// tests; the subject is popped either way.
			admin.get("deleteAsyncTask", "desktop", "default", "id", listener);
			UserContext.get().popSubject();
		}
	}

	@Test
	public void aBoxFileMovedIntoTwoP8FoldersIsFiledInBoth() throws Exception {
		WebApp.Client user = boxUser();
		String folder = (String) row(user.post("box/addItem", "desktop", "default", "repositoryId", "boxrepo", "parm_content_source_type", "Folder",
				"template_name", "folder", "docid", "folder,0", "json_post", "[{\"criterias\":[{\"name\":\"name\",\"value\":\"To move\"}]}]")).get("id");
		String file = (String) row(user.upload("box/addItem", "moved.txt", "moved content".getBytes("UTF-8"), "desktop", "default", "repositoryId",
				"boxrepo", "parm_content_source_type", "Document", "template_name", "file", "docid", folder, "criterias",
				"[{\"name\":\"name\",\"value\":\"moved.txt\"}]")).get("id");
		String accessToken = (String) user.get("box/getOAuthToken", "desktop", "default", "repositoryId", "boxrepo").json().get("accessToken");
		admin.post("p8/logon", "desktop", "default", "repositoryId", "p8repo", "userid", "p8admin", "password", "p8admin");
		String[] p8Folders = new String[2];
		for (int i = 0; i < 2; i++)
			p8Folders[i] = (String) row(admin.post("p8/addItem", "repositoryId", "p8repo", "parm_content_source_type", "Folder", "template_name", "Folder",
					"docid", "", "json_post", "[{\"criterias\":[{\"name\":\"FolderName\",\"value\":\"Moved " + i + "\"}]}]")).get("id");

		// Both folder ids are joined with ';' into one parameter.
		String task = schedule("com.ibm.ecm.icntasks.copy.CopyToFolderTask", "sourceRepositoryId", "boxrepo", "sourceItemIds", file, "accessToken",
				accessToken, "destinationRepositoryId", "p8repo", "destinationFolderIds", p8Folders[0] + ";" + p8Folders[1], "copyMode", "2",
				"template_name", "Document", "criteria", "[]", "usePropertiesConfig", "true");
		// The final status is not asserted; the outcome is checked through both folders' contents.
		await(task, 32, 128);
		StringBuilder moved = new StringBuilder();
		for (String p8Folder : p8Folders)
			for (Object row : (JSONArray) admin.post("p8/openFolder", "repositoryId", "p8repo", "docid", p8Folder).json().get("rows"))
				moved.append(admin.get("p8/getDocument", "repositoryId", "p8repo", "docid", (String) ((JSONObject) row).get("id")).body).append(';');
		// One filed copy is expected in each of the two folders.
		assertEquals("moved content;moved content;", moved.toString());
	}

	@Test
	public void aBoxFileThatCannotBeFiledWithItsPropertiesCountsAsFailed() throws Exception {
		WebApp.Client user = boxUser();
		String file = (String) row(user.upload("box/addItem", "bad.txt", "bad".getBytes("UTF-8"), "desktop", "default", "repositoryId", "boxrepo",
				"parm_content_source_type", "Document", "template_name", "file", "docid", "folder,0", "criterias",
				"[{\"name\":\"name\",\"value\":\"bad.txt\"}]")).get("id");
		String accessToken = (String) user.get("box/getOAuthToken", "desktop", "default", "repositoryId", "boxrepo").json().get("accessToken");
		admin.post("p8/logon", "desktop", "default", "repositoryId", "p8repo", "userid", "p8admin", "password", "p8admin");
		String p8Folder = (String) row(admin.post("p8/addItem", "repositoryId", "p8repo", "parm_content_source_type", "Folder", "template_name", "Folder",
				"docid", "", "json_post", "[{\"criterias\":[{\"name\":\"FolderName\",\"value\":\"Not filed\"}]}]")).get("id");

		String task = schedule("com.ibm.ecm.icntasks.copy.CopyToFolderTask", "sourceRepositoryId", "boxrepo", "sourceItemIds", file, "accessToken",
				accessToken, "destinationRepositoryId", "p8repo", "destinationFolderIds", p8Folder, "copyMode", "0", "template_name", "Document",
				"criteria", "[{\"name\":\"CompoundDocumentState\",\"value\":\"none\"}]", "usePropertiesConfig", "true");
		await(task, 32, 128);
		assertEquals(0, ((JSONArray) admin.post("p8/openFolder", "repositoryId", "p8repo", "docid", p8Folder).json().get("rows")).size());
		// The failed file shows as a success count of 0 in the task details, beside the empty
		// folder.
		assertEquals(0L, ((Number) ((JSONObject) admin.get("getAsyncTaskDetails", "desktop", "default", "id", task).json().get("content")).get("successCount")).longValue());
	}
}
