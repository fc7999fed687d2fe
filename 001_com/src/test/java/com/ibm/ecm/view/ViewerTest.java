package com.ibm.ecm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.WebApp;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import com.ibm.ecm.protocol.icn.IcnGetAnnotationsCMConnection;
import com.ibm.ecm.protocol.icn.IcnGetContentCMConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Viewer configuration, bootstrap, viewer service, conversion, page count and images, PDF
 * content, the writer servlets, the icn: protocol, the relogin filter and the applet jars, on documents of the CM
 * repository (the imaging engine stand-in and the export program of WEB-INF/OI.zip). No viewer server is installed here.
 */
public class ViewerTest {
	static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\n"
			+ "trailer<</Root 1 0 R>>\n%%EOF\n";
	static WebApp.Client user;
	static String token, textUrl, pdfId, pdfUrl, tiffId, tiffUrl;

	@BeforeClass
	public static void addDocuments() throws Exception {
		user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		token = (String) user.post("cm/logon", "desktop", "default", "repositoryId", "cmrepo", "userid", "ICMADMIN", "password", "password").json()
				.get("security_token");
		textUrl = docUrl(add("view.txt", "text/plain", "first line\nsecond line\n"));
		pdfId = add("view.pdf", "application/pdf", PDF);
		pdfUrl = docUrl(pdfId);
		// a TIFF document of two pages
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int page = 0; page < 2; page++)
				writer.writeToSequence(new IIOImage(new BufferedImage(85, 110, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
			writer.endWriteSequence();
		}
		tiffId = add("view.tif", "image/tiff", tiff.toByteArray());
		tiffUrl = docUrl(tiffId);
	}

	/** Adds a CM document of item type Invoice with the content given; its id. */
	static String add(String fileName, String mimeType, String content) throws Exception {
		return add(fileName, mimeType, content.getBytes("UTF-8"));
	}

	static String add(String fileName, String mimeType, byte[] content) throws Exception {
		WebApp.Reply reply = user.upload("cm/addItem", fileName, content, "desktop", "default", "repositoryId", "cmrepo",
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
	public void getsTheViewerMappingsAndTheContentTypes() throws Exception {
		JSONObject text = byId(user.get("getViewers", "desktop", "default").json().get("viewerMappings"), "textP8");
		assertEquals("browser", text.get("viewerName"));
		assertTrue(((JSONArray) text.get("contentTypes")).contains("text/plain"));
		JSONObject pdf = byId(user.get("getViewers", "desktop", "default", "adminData", "true").json().get("viewerContentTypes"), "application/pdf");
		assertTrue(String.valueOf(pdf), ((JSONArray) pdf.get("viewers")).contains("adobeReader"));
	}

	@Test
	public void getsTheBootstrapOfTheDocument() throws Exception {
		JSONObject bootstrap = (JSONObject) user.get("getViewoneBootstrap", "desktop", "default", "docUrl", pdfUrl).json().get("viewOneBootstrap");
		assertEquals(pdfUrl, bootstrap.get("getContentUrl"));
	}

	@Test
	public void viewerServiceReportsTheMissingViewerServer() throws Exception {
		WebApp.Reply reply = user.get("viewone", "desktop", "default", "docUrl", pdfUrl);
		assertTrue(reply.body, reply.body.contains("The viewer server is not installed on this server."));
	}

	/** The imaging engine writes the text as HTML of page images, served as converted resources. */
	@Test
	public void convertsADocumentForViewing() throws Exception {
		String url = docUrl(add("convert.txt", "text/plain", "to convert\n"));
		String html = user.get("convertDocument", "desktop", "default", "repositoryId", "cmrepo", "docUrl", url, "contentType", "text/plain",
				"serverType", "cm", "targetContentType", "text/html").body;
		Matcher image = Pattern.compile("<img id=\"/navigator/jaxrs/([^\"]*)\"").matcher(html);
		assertTrue(html, image.find());
		WebApp.Reply page = user.get(image.group(1).replace("&amp;", "&") + "&desktop=default");
		assertEquals(page.body, "image/png", page.header("Content-Type"));
	}

	@Test
	public void convertRefusesADocumentUrlOutsideTheRepositoryServices() throws Exception {
		WebApp.Reply reply = user.get("convertDocument", "desktop", "default", "repositoryId", "cmrepo", "docUrl", "http://localhost:1/x?repositoryId=cmrepo",
				"contentType", "text/plain", "serverType", "cm", "targetContentType", "text/html");
		assertEquals(500, reply.status);
		assertTrue(reply.body, reply.body.contains("The items cannot be found."));
	}

	@Test
	public void countsThePagesAndDrawsThem() throws Exception {
		assertEquals(1L, user.get("getPageCount", "desktop", "default", "docUrl", textUrl, "contentType", "text/plain", "serverType", "cm").json()
				.get("pageCount"));
		assertEquals(2L, user.get("getPageCount", "desktop", "default", "docUrl", tiffUrl, "contentType", "image/tiff", "serverType", "cm").json()
				.get("pageCount"));
		WebApp.Reply page = user.get("getPageImage", "desktop", "default", "docUrl", tiffUrl, "contentType", "image/tiff", "serverType", "cm", "pageNo", "2");
		assertEquals(page.body, "image/png", page.header("Content-Type"));
	}

	@Test
	public void getsDocumentsAsPdf() throws Exception {
		assertEquals(PDF, user.get("getDocumentContentAsPDF", "desktop", "default", "repositoryId", "cmrepo", "repositoryType", "cm", "docid", pdfId,
				"template_name", "Invoice", "mimetype", "application/pdf").body);
		assertTrue(user.get("getDocumentContentAsPDF", "desktop", "default", "repositoryId", "cmrepo", "repositoryType", "cm", "docid", tiffId,
				"template_name", "Invoice", "mimetype", "image/tiff").body.startsWith("%PDF-"));
	}

	/** The HTML cover page, a temporary file of the application, converted to PDF by the export program. */
	@Test
	public void coverPageAsPdf() throws Exception {
		WebApp.Reply cover = user.get("cm/getCoverPage", "desktop", "default", "repositoryId", "cmrepo", "docid", pdfId, "template_name", "Invoice",
				"format", "pdf", "fileName", "view.pdf");
		assertTrue(cover.toString(), cover.body.startsWith("%PDF-"));
	}

	@Test
	public void appletGetsP8AnnotationsOfTheDocument() throws Exception {
		WebApp.Client p8 = WebApp.client();
		p8.post("p8/logon", "desktop", "default", "repositoryId", "p8repo", "userid", "p8admin", "password", "p8admin");
		String added = p8.upload("p8/addItem", "a.txt", "a".getBytes("UTF-8"), "repositoryId", "p8repo", "parm_content_source_type", "Document",
				"template_name", "Document", "docid", "", "parm_part_filename", "a.txt", "criterias", "[{\"name\":\"DocumentTitle\",\"value\":\"a\"}]").body;
		Matcher id = Pattern.compile("&quot;id&quot;&#x3a;&quot;(.*?)&quot;").matcher(added);
		assertTrue(added, id.find());
		String docId = StringEscapeUtils.unescapeHtml4(id.group(1));
		String answered = (String) p8.get("p8/getAnnotations", "alt_output", "JSON", "repositoryId", "p8repo", "docid", docId).json().get("docid");
		assertTrue(docId + " " + answered, answered != null && docId.endsWith(answered));
	}

	/** The writer servlets answer with their message when the forwarding code set no document or page. */
	@Test
	public void writerServletsAreDeclared() throws Exception {
		for (String servlet : new String[] { "CMBDocWriterServlet", "CMBPageWriterServlet" }) {
			WebApp.Reply reply = user.get("../" + servlet);
			assertEquals(500, reply.status);
			assertTrue(reply.header("Content-Type"), reply.header("Content-Type").startsWith("text/plain"));
			assertFalse(reply.body, reply.body.contains("java.lang.Exception"));
		}
	}

	/** icn: URLs open the CM connections for a cm/ document URL; a save takes its body before it runs. */
	@Test
	public void icnProtocol() throws Exception {
		String cm = "originalDocURL=" + URLEncoder.encode(textUrl, "UTF-8");
		assertTrue(new URL("icn://cmrepo/getContent?" + cm).openConnection() instanceof IcnGetContentCMConnection);
		assertTrue(new URL("icn://cmrepo/getAnnotations?" + cm).openConnection() instanceof IcnGetAnnotationsCMConnection);
		HttpURLConnection save = (HttpURLConnection) new URL("icn://p8repo/saveAnnotations?repositoryId=p8repo&docid=D1").openConnection();
		save.setRequestMethod("POST");
		save.getOutputStream().write(new byte[4096]);
		// without a P8 connection in the (empty) session
		assertEquals(403, save.getResponseCode());
	}

	/** A CM save through icn: takes a body longer than a pipe holds before it runs. */
	@Test(timeout = 30000)
	public void icnCMSaveTakesALongBody() throws Exception {
		HttpURLConnection save = (HttpURLConnection) new URL("icn://cmrepo/saveAnnotations?originalDocURL=" + URLEncoder.encode(textUrl, "UTF-8"))
				.openConnection();
		save.setRequestMethod("POST");
		save.getOutputStream().write(new byte[4096]);
		// without a CM connection in the (empty) session
		assertEquals(403, save.getResponseCode());
	}

	@Test
	public void sendsAViewerWithoutConnectionToTheRelogin() throws Exception {
		WebApp.Reply anonymous = WebApp.client().get("../viewers/page.html", "serverType", "cm", "docUrl", pdfUrl);
		assertEquals(302, anonymous.status);
		assertTrue(anonymous.location, anonymous.location.endsWith("/navigator/viewerRelogin.jsp"));
		// connected to the repository the request passes the filter (to a page that does not exist here)
		assertEquals(404, user.get("../viewers/page.html", "serverType", "cm", "docUrl", pdfUrl).status);
	}

	/** The applet classes in the jars the applets and the signature action name; the native libraries are not in them. */
	@Test
	public void appletJars() throws Exception {
		assertTrue(user.get("../applets/applets.jar").body.contains("com/ibm/ecm/applets/email/EmailApplet.class"));
		assertTrue(user.get("../applets/emailappletjniWin64.jar").body.contains("com/ibm/mm/wc/applets/email/WCEmailAppletJNI.class"));
		assertEquals(200, user.get("../applets/cmboutsideinWin32.jar").status);
		assertEquals("An error occurred.", ((JSONObject) ((JSONArray) user.get("getJNISignature", "desktop", "default", "platform", "Win32").json()
				.get("errors")).get(0)).get("text"));
	}

	/** Without a target type the conversion takes its default, HTML. */
	@Test
	public void convertsWithoutATargetContentType() throws Exception {
		WebApp.Reply reply = user.get("convertDocument", "desktop", "default", "repositoryId", "cmrepo", "docUrl", textUrl, "contentType", "text/plain",
				"serverType", "cm");
		assertEquals(reply.body, 200, reply.status);
		assertTrue(reply.body, reply.body.contains("<img id=\"/navigator/jaxrs/"));
	}

	/** The virtual viewer is built without the bootstrap JSON and the mime type. */
	@Test
	public void virtualViewerWithoutTheBootstrap() throws Exception {
		JSONObject reply = user.get("viewone", "desktop", "default", "action", "ViewONEVirtualViewer", "repositoryId", "cmrepo", "repositoryType", "cm",
				"docUrl", textUrl).json();
		assertTrue(String.valueOf(reply), String.valueOf(reply.get("responseHTML")).contains("customAnnotationToolTip"));
	}

	/** A virtual viewer custom setting stored with a null value is left out, and the other settings still reach the viewer. */
	@Test
	public void virtualViewerSkipsANullCustomSetting() throws Exception {
		WebApp.Client admin = WebApp.client();
		admin.post("container/logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		String[] update = { "application", "navigator", "desktop", "default", "action", "update", "configuration", "ViewOneConfig", "id", "default",
				"json_post", "{\"virtualCustomSettings\":\"{\\\"admnull\\\":null,\\\"admparam\\\":\\\"admvalue\\\"}\"}" };
		admin.post("admin/configuration", update);
		try {
			String html = String.valueOf(user.get("viewone", "desktop", "default", "action", "ViewONEVirtualViewer", "repositoryId", "cmrepo",
					"repositoryType", "cm", "docUrl", textUrl).json().get("responseHTML"));
			assertTrue(html, html.contains("name=\"admparam\" value=\"admvalue\""));
			assertTrue(html, html.contains("name=\"trace\" value="));
		} finally {
			update[update.length - 1] = "{\"virtualCustomSettings\":\"{}\"}";
			admin.post("admin/configuration", update);
		}
	}
}
