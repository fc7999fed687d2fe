/*
 * Checks the content endpoints against one folder and one small text document created before the
 * tests; several tests read that document's body "Hello P8" back byte for byte. The tests cover
 * plain download, byte ranges answered with status 206, zip packaging through a cache id,
 * annotations, the viewer bootstrap, cover pages, audit events, and the REST paths for documents
 * and folders. Tests that need other content, such as a video or an audited document, create their
 * own document in the shared folder, so their counts and ranges do not depend on the shared
 * document.
 */
package com.ibm.ecm.p8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/** Content of documents, their annotations, viewing and printing, and the REST API. */
public class P8ContentTest {
	static WebApp.Client admin;
	/**
	 * Ids of the shared folder and of the text document, set once in logOn and read by most tests.
	 */
	static String folder, text;

	@BeforeClass
	public static void logOn() throws Exception {
		admin = P8.logOn("p8admin", "p8admin");
		folder = (String) P8.folder(admin, "P8 Content", null).get("id");
		// The content "Hello P8" is what the download and open-range tests expect to read back.
		text = (String) P8.document(admin, "Document", "Hello", folder, "hello.txt", "Hello P8").get("id");
	}

	@Test
	public void downloadsContentAndNamesItsFiles() throws Exception {
		assertEquals("Hello P8", admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", text).body);
		// The first entry of fileNames must carry the uploaded name hello.txt.
		JSONObject names = (JSONObject) ((JSONArray) admin.get("p8/getFileNames", "repositoryId", P8.REPO, "docid", text).json().get("fileNames")).get(0);
		assertEquals("hello.txt", names.get("filename"));
		// Exactly one content element is expected, since the document was created from a single
		// file.
		JSONArray elements = (JSONArray) admin.post("p8/retrieveContentElements", "repositoryId", P8.REPO, "docid", text).json().get("rows");
		assertEquals(1, elements.size());
		assertEquals("hello.txt", ((JSONObject) elements.get(0)).get("name"));
		assertEquals("text/plain", ((JSONObject) elements.get(0)).get("mimetype"));
	}

	@Test
	public void countsAndListsTheEventsOfADocument() throws Exception {
		String id = (String) P8.document(admin, "Document", "Audited", folder, "audited.txt", "Read me").get("id");
		// Two reads here and one property edit below produce the expected counts GetContentEvent=2
		// and UpdateEvent=1.
		admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", id);
		admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", id);
		// The new title travels in json_post as one object holding a criterias array, while the
		// criterias parameter itself is sent empty.
		admin.post("p8/editAttributes", "repositoryId", P8.REPO, "docid", id, "template_name", "Document", "criterias", "",
				"json_post", "[{\"criterias\":[" + P8.criterion("DocumentTitle", "Audited again") + "]}]");
		JSONObject audit = admin.get("p8/getAuditInformation", "repositoryId", P8.REPO, "docid", id, "includeDetails", "true").json();
		// Both builders append a space after every row, which is why the expected strings below
		// end with a space.
		StringBuilder counts = new StringBuilder(), details = new StringBuilder();
		for (Object row : (JSONArray) audit.get("countsRows"))
			counts.append(((JSONObject) row).get("eventSymbolicName")).append('=').append(((JSONObject) row).get("counts")).append(' ');
		for (Object row : (JSONArray) audit.get("detailRows"))
			details.append(((JSONObject) row).get("eventSymbolicName")).append(':').append(((JSONObject) row).get("user")).append(' ');
		// The counts cover the two content reads, the one update and the check-in from creation;
		// the detail list adds CreationEvent and names the acting user of each event, in the order
		// they happened.
		assertEquals("GetContentEvent=2 UpdateEvent=1 CheckinEvent=1 ", counts.toString());
		assertEquals("CreationEvent:p8admin CheckinEvent:p8admin GetContentEvent:p8admin GetContentEvent:p8admin UpdateEvent:p8admin ", details.toString());
	}

	@Test
	public void packagesDocumentsAsOneZip() throws Exception {
		String other = (String) P8.document(admin, "Document", "Other", folder, "other.txt", "Other").get("id");
		// docid is sent twice, once per document, and the answer holds a cache id that the next
		// request exchanges for the packaged content.
		String cacheId = (String) admin.get("p8/getContentItems", "repositoryId", P8.REPO, "docid", text, "docid", other).json().get("packagedContentCacheId");
		String zip = admin.get("getPreparedContent", "packagedContentCacheId", cacheId).body;
		// A zip file begins with the bytes PK, and entry names appear as plain text in its
		// headers, so the body is searched for both file names.
		assertTrue(zip.startsWith("PK") && zip.contains("hello.txt") && zip.contains("other.txt"));
	}

	@Test
	public void streamsARangeOfAVideo() throws Exception {
		String video = (String) P8.document(admin, "Document", "Clip", folder, "clip.mp4", "0123456789").get("id");
		// HTTP byte ranges include both ends, so bytes=2-5 of "0123456789" is the four bytes
		// "2345", answered with 206 Partial Content.
		WebApp.Reply range = admin.get("p8/retrieveVideo", "repositoryId", P8.REPO, "docid", video, "Range", "bytes=2-5");
		assertEquals(206, range.status);
		assertEquals("2345", range.body);
	}

	@Test
	public void savesAnnotations() throws Exception {
		// One annotation is sent in the single data field FnAnnoData01, which matches the field
		// count of 1.
		String saved = admin.post("p8/updateAnnotations", "repositoryId", P8.REPO, "docid", text, "FnAnnoSize", "120", "FnNumOfFields", "1", "FnAnnoData01",
				"<FnAnnotations><FnAnno STATE=\"add\"><PropDesc F_ID=\"1\" F_CLASSNAME=\"Text\" F_PAGENUMBER=\"1\" F_TEXT=\"Note one\"/></FnAnno></FnAnnotations>").body;
		assertTrue(saved, saved.startsWith("RESPONSE") && saved.contains("1={"));
		// The saved annotation is read back through getDocument with alt_output=Annotations.
		String annotations = admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", text, "alt_output", "Annotations").body;
		assertTrue(annotations, annotations.contains("F_TEXT=\"Note one\""));
	}

	@Test
	public void givesTheViewerItsBootstrap() throws Exception {
		String url = "/navigator/jaxrs/p8/getDocument?docid=" + text + "&repositoryId=p8repo";
		JSONObject bootstrap = (JSONObject) admin.get("p8/getViewoneBootstrap", "repositoryId", P8.REPO, "desktop", "default", "docUrl", url).json()
				.get("viewOneBootstrap");
		// The bootstrap's annotation URL is the given document URL plus the same
		// alt_output=Annotations parameter used to read annotations above.
		assertEquals(url + "&alt_output=Annotations", bootstrap.get("getAnnotationUrl"));
	}

	@Test
	public void buildsACoverPageAndListsTheParts() throws Exception {
		// Part 0 of the document is rendered as HTML, and the file name is expected as its
		// heading.
		String cover = admin.get("p8/getCoverPage", "repositoryId", P8.REPO, "docid", text, "fileName", "hello.txt", "part_number", "0", "format", "html").body;
		assertTrue(cover, cover.contains("<h2>hello.txt</h2>"));
		String parts = admin.get("p8/getDocumentParts", "repositoryId", P8.REPO, "docid", text).json().get("documentContentElements").toString();
		assertTrue(parts, parts.contains("\"contentType\":\"text/plain\""));
	}

	@Test
	public void addsReadsAndDeletesADocumentByTheRestApi() throws Exception {
		// The upload helper takes a ready path, so the query string is built by hand; the folder
		// id and the criteria JSON are URL-encoded because they hold characters that cannot appear
		// raw in a query.
		String query = "?repositoryId=p8repo&template_name=Document&parm_part_filename=api.txt&parentFolderId=" + URLEncoder.encode(folder, "UTF-8")
				+ "&criterias=" + URLEncoder.encode("[" + P8.criterion("DocumentTitle", "Api doc") + "]", "UTF-8");
		String id = (String) P8.row(admin.upload("p8/document/" + query, "api.txt", "API content".getBytes("UTF-8"))).get("id");
		// The id goes into a path segment rather than a parameter, so it is encoded as well.
		String path = URLEncoder.encode(id, "UTF-8");
		assertEquals("API content", admin.get("p8/document/content/" + path, "repositoryId", P8.REPO).body);
		assertEquals("Api doc", P8.row(admin.get("p8/document/attributes/" + path, "repositoryId", P8.REPO)).get("name"));
		assertEquals("The item was deleted.", P8.text(admin.send("DELETE", "p8/document/" + path, "repositoryId", P8.REPO), "messages"));
		// After the delete, reading the attributes by the same path answers a not-found error,
		// which shows that the delete took effect.
		assertEquals("The items cannot be found.", P8.text(admin.get("p8/document/attributes/" + path, "repositoryId", P8.REPO), "errors"));
	}

	@Test
	public void namesAMissingParameter() throws Exception {
		// With no query string the upload lacks repositoryId, and the error names that parameter;
		// the one-byte body only gives the request some content.
		assertEquals("The required parameter repositoryId is missing.", P8.text(admin.upload("p8/document/", "api.txt", new byte[1]), "errors"));
	}

	@Test
	public void addsReadsAndDeletesAFolderByTheRestApi() throws Exception {
		// Unlike the document upload, the folder is added by a post whose json_post carries the
		// FolderName criterion, and the new id is read from the answer's row.
		String id = (String) P8.row(admin.post("p8/folder", "repositoryId", P8.REPO, "template_name", "Folder", "parentFolderId", folder, "json_post",
				"[{\"criterias\":[" + P8.criterion("FolderName", "Api folder") + "]}]")).get("id");
		String path = URLEncoder.encode(id, "UTF-8");
		assertEquals("Api folder", P8.row(admin.get("p8/folder/attributes/" + path, "repositoryId", P8.REPO)).get("name"));
		assertEquals("The item was deleted.", P8.text(admin.send("DELETE", "p8/folder/" + path, "repositoryId", P8.REPO), "messages"));
		assertEquals("The items cannot be found.", P8.text(admin.get("p8/folder/attributes/" + path, "repositoryId", P8.REPO), "errors"));
	}

	@Test
	public void sendsTheRestOfADocumentFromARangeStart() throws Exception {
		// An open range starting at byte 6 of "Hello P8" (H is byte 0, the space byte 5) returns
		// the last two bytes "P8" with status 206.
		WebApp.Reply range = admin.get("p8/getDocument", "repositoryId", P8.REPO, "docid", text, "Range", "bytes=6-");
		assertEquals(206, range.status);
		assertEquals("P8", range.body);
	}
}
