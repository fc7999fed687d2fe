/*
 * Exercises the box repository actions end to end through the web app with one client whose
 * session is prepared once in linkAndLogOn. Setup logs on to the desktop, tries a box logon before
 * any account is linked, and runs the OAuth2 sign-in that links the account. It then logs on to
 * box and creates a Projects folder holding a text file and an image. Tests share that session and
 * the static folder and file ids, and most of them add their own items beside them. The helpers
 * build requests with call and file, and read answers with upload, docid, names and text.
 */
package com.ibm.ecm.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import local.ecm.smtp.SmtpServer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Box actions, the desktop logon and the OAuth2 callback through the web app and the Box cloud stand-in (stubs/box): p8admin links the Box account
 * p8admin@example.com to boxrepo by the OAuth2 sign-in, logs on to Box and works in a folder with two files.
 */
public class BoxJobsTest {
	/**
	 * Shared by every test. Its session holds the desktop logon and the box connection made in
	 * linkAndLogOn.
	 */
	static WebApp.Client user;
	/**
	 * Answers of the box logon before and after linking, kept for
	 * linksTheBoxAccountByTheSignInAndLogsOnToBox.
	 */
	static JSONObject unlinked, logon;
	/**
	 * Docids of the Projects folder and its two files, set once in setup and read by many tests.
	 */
	static String folder, alpha, beta;

	@BeforeClass
	public static void linkAndLogOn() throws Exception {
		user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		// Tried before linking so that the first test can check the error given to an unlinked
		// account.
		unlinked = call(true, "box/logon");
		// The OAuth2 client of boxrepo sends the user to the sign-in page, which returns with a code
		String authorize = user.get("oauth2/navigator", "repositoryId", "boxrepo", "desktop", "default").location;
		// The credentials are added as query parameters, so the sign-in page can return at once
		// with a code.
		HttpURLConnection signIn = (HttpURLConnection) new URL(authorize + "&login=p8admin&password=p8admin").openConnection();
		// Redirects are not followed, so the Location header still names the callback with its
		// code.
		signIn.setInstanceFollowRedirects(false);
		// Only the query, which holds the code and its companion parameters, is passed on to the
		// web app's callback.
		String query = new URL(signIn.getHeaderField("Location")).getQuery();
		// the callback exchanges the code for the tokens (the page it answers is a JSP, which the test server does not compile)
		user.get("oauth2/navigator?" + query);
		// A logon after the callback finds the linked account and its tokens.
		logon = call(true, "box/logon");
		// "folder,0" is the parent docid used for creating at the top level. The new folder's id
		// becomes the parent of every file uploaded by file.
		folder = docid(call(true, "box/addItem", "parm_content_source_type", "Folder", "template_name", "folder", "docid", "folder,0", "json_post",
				"[{\"criterias\":[" + name("Projects") + "]}]"));
		alpha = file("alpha.txt", "Hello alpha, the first file.".getBytes("UTF-8"));
		// A blank 400×300 image encoded as PNG gives the thumbnail and copy tests a real image
		// file.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		beta = file("beta.png", png.toByteArray());
	}

	/** Calls the Box action for boxrepo with the parameters given; the answer as JSON. */
	static JSONObject call(boolean post, String path, String... params) throws Exception {
		// Four slots hold the fixed desktop and repositoryId pairs, and the caller's pairs follow
		// them.
		String[] all = new String[params.length + 4];
		System.arraycopy(new String[] { "desktop", "default", "repositoryId", "boxrepo" }, 0, all, 0, 4);
		System.arraycopy(params, 0, all, 4, params.length);
		// post chooses between a POST and a GET of the same parameters.
		return (post ? user.post(path, all) : user.get(path, all)).json();
	}

	/** Uploads a file into the folder; its docid. */
	static String file(String fileName, byte[] content) throws Exception {
		// Uploads into the shared folder, so folder must already be set, which setup does before
		// the first file.
		WebApp.Reply reply = user.upload("box/addItem", fileName, content, "desktop", "default", "repositoryId", "boxrepo", "parm_content_source_type",
				"Document", "template_name", "file", "docid", folder, "criterias", "[" + name(fileName) + "]");
		return docid(upload(reply));
	}

	/** The answer to an upload, which comes HTML-escaped in a text area. */
	static JSONObject upload(WebApp.Reply reply) throws Exception {
		// 10 is the length of the opening textarea tag, so the substring starts right after it.
		// Both tags must be present: a missing closing tag gives an end index of -1 and substring
		// throws.
		return JSONObject.parse(StringEscapeUtils.unescapeHtml4(reply.body.substring(reply.body.indexOf("<textarea>") + 10, reply.body.indexOf("</textarea>"))));
	}

	static String name(String name) {
		// Builds one criterion for the field "name", with the value placed into the JSON text as
		// given.
		return "{\"name\":\"name\",\"value\":\"" + name + "\"}";
	}

	static String docid(JSONObject answer) {
		// Throws if the answer has no rows.
		return (String) ((JSONObject) ((JSONArray) answer.get("rows")).get(0)).get("id");
	}

	static String names(JSONObject answer) {
		StringBuilder names = new StringBuilder();
		// Joins row names with commas in answer order. No rows give an empty string.
		for (Object row : (JSONArray) answer.get("rows"))
			names.append(names.length() == 0 ? "" : ",").append(((JSONObject) row).get("name"));
		return names.toString();
	}

	static String text(JSONObject answer, String category) {
		JSONArray list = (JSONArray) answer.get(category);
		// null when the category is missing or empty, otherwise the text of its first entry.
		return list == null || list.isEmpty() ? null : (String) ((JSONObject) list.get(0)).get("text");
	}

	@Test
	public void linksTheBoxAccountByTheSignInAndLogsOnToBox() throws Exception {
		assertEquals("The user ID or password is not valid for the server.", text(unlinked, "errors"));
		// The answer carries the linked user id as a string.
		assertEquals("11", logon.get("userID"));
		assertEquals("P8 Admin is logged in.", text(logon, "messages"));
		// Fetched with a GET in the linked session, so a token must exist after the callback.
		assertTrue(String.valueOf(call(false, "box/getOAuthToken").get("accessToken")).length() > 0);
	}

	@Test
	public void theDesktopLogonConnectsTheLinkedBoxAccount() throws Exception {
		// A new client makes only the desktop logon and no box logon. Opening the top folder then
		// works only if that logon connected the linked account.
		WebApp.Client other = WebApp.client();
		other.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		JSONObject root = other.get("box/openFolder", "desktop", "default", "repositoryId", "boxrepo", "docid", "folder,0", "name", "All Files").json();
		assertTrue(names(root), names(root).contains("Projects"));
	}

	@Test
	public void opensTheFolderAndFindsByContent() throws Exception {
		// startsWith allows the files that other tests add to the same folder to follow the two
		// setup files.
		assertTrue(names(call(false, "box/openFolder", "docid", folder, "name", "Projects")).startsWith("alpha.txt,beta.png"));
		// The search text matches only the body of alpha.txt, so exactly that one name is
		// expected.
		assertEquals("alpha.txt", names(call(true, "box/search", "json_post", "{\"textSearchCriteria\":{\"text\":\"first file\"}}")));
	}

	@Test
	public void describesTheMetadataTemplate() throws Exception {
		assertTrue(String.valueOf(call(false, "box/getMetadataTemplates").get("items")).startsWith("[{\"name\":\"Contract\",\"id\":\"contract,enterprise_1000\"}"));
		assertTrue(call(false, "box/openMetadataTemplate", "template_name", "contract,enterprise_1000").toString().contains("\"name\":\"amount\""));
	}

	@Test
	public void retrievesItemsAndReportsAWrongId() throws Exception {
		// docid is repeated to retrieve several items in one call, and they come back in the order
		// asked.
		assertEquals("alpha.txt,beta.png", names(call(false, "box/retrieveItems", "docid", alpha, "docid", beta)));
		// An id that does not exist gives a general error in the errors list rather than failing
		// the request.
		assertEquals("An error occurred.", text(call(false, "box/openItem", "docid", "file,999999", "template_name", "file"), "errors"));
	}

	@Test
	public void refusesASecondFileOfTheSameName() throws Exception {
		// The one-byte content is not checked: the upload is refused by its name alone.
		WebApp.Reply again = user.upload("box/addItem", "alpha.txt", new byte[1], "desktop", "default", "repositoryId", "boxrepo", "parm_content_source_type",
				"Document", "template_name", "file", "docid", folder, "criterias", "[" + name("alpha.txt") + "]");
		assertEquals("A document named alpha.txt already exists.", text(upload(again), "errors"));
	}

	@Test
	public void editsNameDescriptionAndMetadata() throws Exception {
		String id = file("delta.txt", "d".getBytes("UTF-8"));
		// json_post carries two objects: the criterias with the new name and description, and the
		// metadata template values.
		call(true, "box/editAttributes", "docid", id, "template_name", "file", "json_post", "[{\"criterias\":[" + name("delta-2.txt")
				+ ",{\"name\":\"description\",\"value\":\"edited\"}]},{\"templateMetadata\":[{\"name\":\"contract\",\"criterias\":"
				+ "[{\"name\":\"customer\",\"dataType\":\"xs:string\",\"value\":\"ACME\"}]}]}]");
		String item = call(false, "box/openItem", "docid", id, "template_name", "file").toString();
		// Read back through openItem, so all three edits must have been stored.
		assertTrue(item, item.contains("\"values\":\"delta-2.txt\"") && item.contains("\"values\":\"edited\"") && item.contains("ACME"));
	}

	@Test
	public void deletesAnItem() throws Exception {
		String id = file("epsilon.txt", "e".getBytes("UTF-8"));
		assertEquals("The item was deleted.", text(call(true, "box/deleteItem", "docid", id), "messages"));
		// After the delete, the folder listing must no longer show the file.
		assertTrue(!names(call(false, "box/openFolder", "docid", folder, "name", "Projects")).contains("epsilon.txt"));
	}

	@Test
	public void locksChecksInAndListsTheVersions() throws Exception {
		String id = file("gamma.txt", "version one".getBytes("UTF-8"));
		// The lock answer returns the locked item as its first row.
		JSONObject locked = (JSONObject) ((JSONArray) call(true, "box/lock", "docid", id, "template_name", "file").get("rows")).get(0);
		assertEquals("P8 Admin", locked.get("lockedUser"));
		// The check-in is an upload like the add, so its answer is read out of the text area.
		upload(user.upload("box/checkIn", "gamma.txt", "version two".getBytes("UTF-8"), "desktop", "default", "repositoryId", "boxrepo", "docid", id,
				"criterias", "[" + name("gamma.txt") + "]"));
		// getDocument answers with the raw content, so the body must be the new version's text.
		assertEquals("version two", user.get("box/getDocument", "desktop", "default", "repositoryId", "boxrepo", "docid", id).body);
		// The original upload and the check-in make two versions.
		assertEquals(2, ((JSONArray) call(false, "box/retrieveVersions", "docid", id).get("rows")).size());
	}

	@Test
	public void downloadsAndPreviewsAFile() throws Exception {
		assertEquals("Hello alpha, the first file.", user.get("box/getDocument", "desktop", "default", "repositoryId", "boxrepo", "docid", alpha).body);
		// The thumbnail comes back as a data URL of the image file, not as a link.
		assertTrue(String.valueOf(call(false, "box/getThumbnail", "docid", beta).get("image")).startsWith("data:image/png;base64,iVBORw0KGgo"));
		assertTrue(String.valueOf(call(false, "box/getEmbedLink", "docid", alpha).get("embedLink")).startsWith("http://localhost:8083/embed/files/"));
	}

	@Test
	public void copiesAndMovesAndShowsTheParent() throws Exception {
		// A second top-level folder, so that copy and move have a target other than Projects.
		String archive = docid(call(true, "box/addItem", "parm_content_source_type", "Folder", "template_name", "folder", "docid", "folder,0", "json_post",
				"[{\"criterias\":[" + name("Archive") + "]}]"));
		String id = file("zeta.txt", "z".getBytes("UTF-8"));
		// beta is copied and so stays in Projects as well. zeta is then moved out of Projects.
		call(true, "box/copyToFolder", "folderDocid", archive, "itemIds", beta);
		call(true, "box/moveToFolder", "docid", id, "newFolderDocid", archive);
		// The archive must hold the copy and the moved file, listed in this order.
		assertEquals("beta.png,zeta.txt", names(call(false, "box/openFolder", "docid", archive, "name", "Archive")));
		// The folders a file is filed in are listed by name, so the moved file names only the
		// archive.
		assertEquals("Archive", names(call(false, "box/retrieveFoldersFiledIn", "docid", id, "template_name", "file")));
	}

	@Test
	public void sharesAndChecksAndRemovesTheShare() throws Exception {
		assertEquals("The document was shared.", text(call(true, "box/createShare", "docid", alpha, "senderEmail", "p8admin@example.com", "canDownload", "true",
				"recepientEmails", "user2@example.com"), "messages"));
		// The last mail caught by the local SMTP server is the share notice just sent.
		SmtpServer.Mail mail = SmtpServer.mails().get(SmtpServer.mails().size() - 1);
		// The notice must go to the recipient and embed the file image through a content id.
		assertTrue(mail.message, mail.to.equals("user2@example.com") && mail.message.contains("<file.image@icn.ibm.com>"));
		// For a share made in the box repository itself, boxShareId is the file's docid and the
		// docid parameter is a placeholder.
		String link = (String) call(true, "box/getShareStatus", "boxShareId", alpha, "docid", "none", "repositoryType", "box").get("link");
		assertTrue(link, link.startsWith("http://localhost:8083/s/"));
		call(true, "box/deleteShare", "boxShareId", alpha, "docid", "none", "repositoryType", "box");
		// After the delete there is no share, so the status answer has no link.
		assertEquals(null, call(true, "box/getShareStatus", "boxShareId", alpha, "docid", "none", "repositoryType", "box").get("link"));
	}

	/** The share of a P8 document (Box share add-on installed, box share on p8repo): one share record, pending then shared, listed, cleared by box/deleteShare. */
	@Test
	public void recordsTheShareOfAP8DocumentOnceAndClearsIt() throws Exception {
		// A separate admin session changes repository settings, so the shared session is not
		// disturbed.
		WebApp.Client admin = WebApp.client();
		admin.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		admin.post("p8/logon", "desktop", "default", "repositoryId", "p8repo", "userid", "p8admin", "password", "p8admin");
		admin.post("admin/p8/addAddOn", "application", "navigator", "desktop", "default", "repositoryId", "p8repo", "objectstore", "OS1", "values", "CIWEBBoxShareAddOn");
		// Turns the box share on for p8repo; it is turned off again at the end of the test.
		admin.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "update", "configuration", "RepositoryConfig", "id", "p8repo",
				"json_post", "{\"boxShareEnabled\":\"true\"}");
		String[] p8 = { "desktop", "default", "repositoryId", "p8repo", "docid" };
		// The empty string fills the trailing docid slot of p8, so the name/value pairs stay
		// aligned.
		user.post("p8/logon", ArrayUtils.addAll(p8, "", "userid", "p8admin", "password", "p8admin"));
		String doc = docid(user.post("p8/addItem", ArrayUtils.addAll(p8, "", "parm_content_source_type", "Item", "template_name", "Document", "criterias",
				"[{\"name\":\"DocumentTitle\",\"value\":\"Shared\",\"dataType\":\"xs:string\"}]")).json());
		// Each share request carries the document's docid in the docid slot of p8.
		String[] share = ArrayUtils.addAll(p8, doc, "shareStatusUpdateType", "update", "shareMode", "0");
		// The first request starts the share, and the record is left pending.
		user.post("p8/setShareStatus", share);
		// A second request while the share is pending is refused.
		assertEquals("The document is being shared. Try again later.", text(user.post("p8/setShareStatus", share).json(), "errors"));
		// Giving a box file id as value completes the pending share.
		user.post("p8/setShareStatus", ArrayUtils.addAll(share, "value", beta));
		// Once shared, another request is refused with a different message.
		assertEquals("The document is already shared.", text(user.post("p8/setShareStatus", share).json(), "errors"));
		String[] retrieve = ArrayUtils.addAll(p8, doc, "template_name", "Document");
		String listed = user.post("p8/retrieveItems", retrieve).json().toString();
		// Splitting on the key gives two pieces only when boxFileId occurs once, which shows a
		// single share record naming beta.
		assertTrue(listed, listed.split("boxFileId").length == 2 && listed.contains(beta));
		// repositoryType p8 makes the box delete clear the share record of the P8 document.
		user.post("box/deleteShare", ArrayUtils.addAll(p8, doc, "boxShareId", beta, "repositoryType", "p8"));
		listed = user.post("p8/retrieveItems", retrieve).json().toString();
		assertTrue(listed, listed.contains("\"boxShareRecords\":[]"));
		// Not in a finally, so a failure above leaves the box share enabled on p8repo.
		admin.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "update", "configuration", "RepositoryConfig", "id", "p8repo",
				"json_post", "{\"boxShareEnabled\":\"false\"}");
	}

	@Test
	public void findsUsersAndCollaborators() throws Exception {
		// The search string matches the second user's account among the found users.
		assertTrue(call(false, "box/findUsers", "searchString", "user", "maxResult", "10").toString().contains("\"emailAddress\":\"user2@example.com\""));
		// The owner of the Projects folder shows up with the owner role.
		assertTrue(call(false, "box/getCollaborators", "docid", folder).toString().contains("\"role\":\"box_permission_owner\""));
	}

	@Test
	public void commentsAndTagsAFile() throws Exception {
		call(true, "box/saveComment", "itemId", beta, "commentText", "Looks good");
		assertTrue(call(false, "box/getComments", "itemId", beta).toString().contains("Looks good"));
		// A comma-separated value saves one tag per name, so two tags here.
		assertEquals("2 tags were saved.", text(call(true, "box/saveTag", "itemId", beta, "template_name", "file", "value", "red, blue"), "messages"));
		call(true, "box/deleteTag", "itemId", beta, "template_name", "file", "value", "red");
		// Deleting one of the two tags leaves one to retrieve.
		assertEquals("1 tag was retrieved.", text(call(false, "box/getTags", "itemId", beta, "template_name", "file"), "messages"));
	}

	@Test
	public void givesPrivilegesExportColumnsAndStepAttachments() throws Exception {
		// Reads the add-document privilege from the first server entry, expected as a Boolean
		// rather than a string.
		assertEquals(Boolean.TRUE, ((JSONObject) ((JSONArray) call(false, "box/getPrivileges").get("servers")).get(0)).get("priv_addDoc"));
		assertTrue(call(false, "box/getExportProperties", "classes", "file").toString().contains("comment_count"));
		// Each step attachment entry names the item by attachment_id, and the answer lists the
		// items found.
		assertEquals("alpha.txt", names(call(true, "box/getStepAttachmentItems", "json_post", "[{\"attachment_id\":\"" + alpha + "\"}]")));
	}

	/** A comment is deleted by its id, with no comment text sent. */
	@Test
	public void deletesACommentByItsId() throws Exception {
		call(true, "box/saveComment", "itemId", alpha, "commentText", "Remove me");
		String id = null;
		// Finds the new comment by its text among the attributes of the rows. id stays null if no
		// row matches.
		for (Object row : (JSONArray) call(false, "box/getComments", "itemId", alpha).get("rows"))
			if (String.valueOf(((JSONObject) row).get("attributes")).contains("Remove me"))
				id = (String) ((JSONObject) row).get("id");
		// Only the item and the comment id are sent, with no comment text.
		assertEquals("The comment was deleted.", text(call(true, "box/deleteComment", "itemId", alpha, "id", id), "messages"));
		assertTrue(!call(false, "box/getComments", "itemId", alpha).toString().contains("Remove me"));
	}

	/** A post with metadata template values and no criterias sets the values. */
	@Test
	public void editsTheMetadataAlone() throws Exception {
		String id = file("eta.txt", "h".getBytes("UTF-8"));
		// json_post holds only the templateMetadata object, with no criterias object.
		assertEquals("The properties were saved.", text(call(true, "box/editAttributes", "docid", id, "template_name", "file", "json_post",
				"[{\"templateMetadata\":[{\"name\":\"contract\",\"criterias\":[{\"name\":\"customer\",\"dataType\":\"xs:string\",\"value\":\"Initech\"}]}]}]"), "messages"));
		String item = call(false, "box/openItem", "docid", id, "template_name", "file").toString();
		assertTrue(item, item.contains("Initech"));
	}

	/** An item that is not found does not stop the move of the other items. */
	@Test
	public void movesTheOtherItemsWhenOneIsMissing() throws Exception {
		String attic = docid(call(true, "box/addItem", "parm_content_source_type", "Folder", "template_name", "folder", "docid", "folder,0", "json_post",
				"[{\"criterias\":[" + name("Attic") + "]}]"));
		String id = file("theta.txt", "t".getBytes("UTF-8"));
		// The missing id comes first, so the move has to carry on past it to the real file.
		call(true, "box/moveToFolder", "docid", "file,999999", "docid", id, "newFolderDocid", attic);
		// Only the real file arrives in the new folder.
		assertEquals("theta.txt", names(call(false, "box/openFolder", "docid", attic, "name", "Attic")));
	}

	/** A step attachment entry with neither an id nor a version is skipped. */
	@Test
	public void skipsAStepAttachmentWithoutAnId() throws Exception {
		// The first entry has a name but neither an id nor a version. Only the second entry's file
		// is expected in the answer.
		assertEquals("alpha.txt", names(call(true, "box/getStepAttachmentItems", "json_post", "[{\"attachment_name\":\"empty\"},{\"attachment_id\":\"" + alpha + "\"}]")));
	}
}
