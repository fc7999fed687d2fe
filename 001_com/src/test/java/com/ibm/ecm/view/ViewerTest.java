package com.ibm.ecm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VIEW-01..06, 10: viewer configuration, bootstrap, viewer service, conversion, page count, PDF content and the
 * relogin filter, on documents of the CM repository. No viewer server or conversion engine is installed here.
 */
public class ViewerTest {
	static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\n"
			+ "trailer<</Root 1 0 R>>\n%%EOF\n";
	static WebApp.Client user;
	static String token, textUrl, pdfId, pdfUrl;

	@BeforeClass
	public static void addDocuments() throws Exception {
		user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		token = (String) user.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password").json()
				.get("security_token");
		textUrl = docUrl(add("view.txt", "text/plain", "first line\nsecond line\n"));
		pdfId = add("view.pdf", "application/pdf", PDF);
		pdfUrl = docUrl(pdfId);
	}

	/** Adds a CM document of item type Invoice with the content given; its id. */
	static String add(String fileName, String mimeType, String content) throws Exception {
		WebApp.Reply reply = user.upload("cm/addItem", fileName, content.getBytes("UTF-8"), "desktop", "default", "repositoryId", "cmrepo",
				"template_name", "Invoice", "parm_content_source_type", "Document", "mimetype", mimeType, "parm_part_filename", fileName,
				"criterias", "[{\"name\":\"ICM$NAME\",\"value\":\"" + fileName + "\"}]", "childComponentValues", "[]");
		// the answer of an upload is the JSON, HTML-encoded, in a textarea
		Matcher id = Pattern.compile("&quot;id&quot;&#x3a;&quot;(.*?)&quot;").matcher(reply.body);
		assertTrue(reply.body, id.find());
		return id.group(1).replace("&#x20;", " ");
	}

	/** The URL of the document's content, as the client gives it to the viewer services (with the session's security token). */
	static String docUrl(String id) throws Exception {
		return "/navigator/jaxrs/cm/getDocument?docid=" + URLEncoder.encode(id, "UTF-8") + "&template_name=Invoice&repositoryId=cmrepo&security_token="
				+ token;
	}

	/** The object of the list whose "id" is the id given. */
	static JSONObject byId(Object list, String id) {
		for (Object o : (JSONArray) list)
			if (id.equals(((JSONObject) o).get("id")))
				return (JSONObject) o;
		return null;
	}

	@Test
	public void view01GetsTheViewerMappingsAndTheContentTypes() throws Exception {
		JSONObject text = byId(user.get("getViewers", "desktop", "default").json().get("viewerMappings"), "textP8");
		assertEquals("browser", text.get("viewerName"));
		assertTrue(((JSONArray) text.get("contentTypes")).contains("text/plain"));
		JSONObject pdf = byId(user.get("getViewers", "desktop", "default", "adminData", "true").json().get("viewerContentTypes"), "application/pdf");
		assertTrue(String.valueOf(pdf), ((JSONArray) pdf.get("viewers")).contains("adobeReader"));
	}

	@Test
	public void view02GetsTheBootstrapOfTheDocument() throws Exception {
		JSONObject bootstrap = (JSONObject) user.get("getViewoneBootstrap", "desktop", "default", "docUrl", pdfUrl).json().get("viewOneBootstrap");
		assertEquals(pdfUrl, bootstrap.get("getContentUrl"));
	}

	@Test
	public void view03ViewerServiceReportsTheMissingViewerServer() throws Exception {
		WebApp.Reply reply = user.get("viewone", "desktop", "default", "docUrl", pdfUrl);
		assertTrue(reply.body, reply.body.contains("The viewer server is not installed on this server."));
	}

	/** Without a conversion engine to HTML the document is written in its own format (text). */
	@Test
	public void view04ConvertsADocumentForViewing() throws Exception {
		String url = docUrl(add("convert.txt", "text/plain", "to convert\n"));
		assertEquals("to convert\n", user.get("convertDocument", "desktop", "default", "repositoryId", "cmrepo", "docUrl", url, "contentType",
				"text/plain", "serverType", "cm", "targetContentType", "text/html").body);
	}

	@Test
	public void convertRefusesADocumentUrlOutsideTheRepositoryServices() throws Exception {
		WebApp.Reply reply = user.get("convertDocument", "desktop", "default", "repositoryId", "cmrepo", "docUrl", "http://localhost:1/x?repositoryId=cmrepo",
				"contentType", "text/plain", "serverType", "cm", "targetContentType", "text/html");
		assertEquals(500, reply.status);
		assertTrue(reply.body, reply.body.contains("The items cannot be found."));
	}

	@Test
	public void view05CountsThePages() throws Exception {
		assertEquals(1L, user.get("getPageCount", "desktop", "default", "docUrl", textUrl, "contentType", "text/plain", "serverType", "cm").json()
				.get("pageCount"));
	}

	@Test
	public void view06GetsAPdfDocumentAsPdf() throws Exception {
		assertEquals(PDF, user.get("getDocumentContentAsPDF", "desktop", "default", "repositoryId", "cmrepo", "repositoryType", "cm", "docid", pdfId,
				"template_name", "Invoice", "mimetype", "application/pdf").body);
	}

	@Test
	public void view10SendsAViewerWithoutConnectionToTheRelogin() throws Exception {
		WebApp.Reply anonymous = WebApp.client().get("../viewers/page.html", "serverType", "cm", "docUrl", pdfUrl);
		assertEquals(302, anonymous.status);
		assertTrue(anonymous.location, anonymous.location.endsWith("/navigator/viewerRelogin.jsp"));
		// connected to the repository the request passes the filter (to a page that does not exist here)
		assertEquals(404, user.get("../viewers/page.html", "serverType", "cm", "docUrl", pdfUrl).status);
	}
}
