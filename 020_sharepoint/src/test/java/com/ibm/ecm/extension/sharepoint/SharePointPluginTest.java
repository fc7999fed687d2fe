/*
 * Runs the plugin's repository type, services and admin response filters against a local HTTP
 * server that answers the REST calls of a site under /sites/team/. The class setup starts the
 * server and saves repository sprepo with the plugin's repository type. Each test logs on through
 * the type's logon action, then calls services by id on the same session and checks their JSON
 * answers. The static lists copies and existing are shared between the server thread and the
 * tests, and tests that read them clear them first. One test instead uses the site that
 * SharePointSite starts on its own port.
 */
package com.ibm.ecm.extension.sharepoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import sharepoint.SharePointSite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SharePoint repository type, services and admin response filters; a local server
 * stands for a SharePoint site (REST API under /sites/team/_api/, user CORP\alice with password pw),
 * documents are copied from repository p8repo (the content-engine stand-in).
 */
public class SharePointPluginTest {
	/**
	 * Static so the static setup and helper methods can reach it; every test shares this one
	 * plugin instance.
	 */
	private static final SharePointPlugin plugin = new SharePointPlugin();
	private static HttpServer sharepoint;
	/**
	 * The site's base URL with its trailing slash. It is known only after the server has started,
	 * because the port is chosen then.
	 */
	private static String site;
	/** The copy requests SharePoint got: "METHOD path?query [X-Http-Method IF-MATCH] body". */
	private static final List<String> copies = Collections.synchronizedList(new ArrayList<String>());
	/** The file names that exist in the Contracts folder. */
	private static final List<String> existing = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		PluginWeb.configure();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		sharepoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path under /sites/ goes to answer. Paths it does not know get the 404 branch.
		sharepoint.createContext("/sites/", SharePointPluginTest::answer);
		sharepoint.start();
		site = "http://localhost:" + sharepoint.getAddress().getPort() + "/sites/team/";
		// Saved under the name Team site, which the logon answer reports as the server id.
		RepositoryConfig repository = Config.getRepositoryConfig("navigator", "sprepo");
		repository.setName("Team site");
		repository.setType("sharePointRepositoryType");
		repository.save();
	}

	@AfterClass
	public static void stop() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		sharepoint.stop(0);
	}

	/**
	 * Reads the whole request body, records the calls a copy makes, then picks the reply by path
	 * and query. Requests without the expected Basic header get 401 with a Basic challenge, so an
	 * HTTP client that holds credentials retries with them.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String reply;
		int status = 200;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		// Reads the body to its end before replying, so uploads and merges can be recorded with
		// their content.
		for (int b = in.read(); b >= 0; b = in.read())
			body.write(b);
		// The endpoint prefix of the Contracts folder. Recorded paths show it as {folder}/.
		String folder = "/sites/team/_api/Web/GetFolderByServerRelativeUrl('/sites/team/Shared Documents/Contracts')/";
		boolean authorized = ("Basic " + Base64.getEncoder().encodeToString("CORP\\alice:pw".getBytes("UTF-8"))).equals(authorization);
		// Records only authorized calls to the folder, contextInfo, list item and file endpoints.
		// X-Http-Method and IF-MATCH are recorded as null when absent, and the body is recorded as
		// empty when there is none.
		if (authorized && (path.startsWith(folder) || path.equals("/sites/team/_api/contextInfo") || path.contains("/Items(") || path.contains("GetFileByServerRelativeUrl")))
			copies.add(exchange.getRequestMethod() + " " + path.replace(folder, "{folder}/") + (query == null ? "" : "?" + query) + " "
					+ exchange.getRequestHeaders().getFirst("X-Http-Method") + " " + exchange.getRequestHeaders().getFirst("IF-MATCH") + " " + body.toString("UTF-8"));
		if (!authorized) {
			status = 401;
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"team\"");
			reply = "{\"error\":{\"code\":\"-2147024891\",\"message\":{\"value\":\"Access denied.\"}}}";
		} else if (path.equals("/sites/team/_api/web")) {
			// The logon reads this path to check the credentials.
			reply = "{\"d\":{\"Title\":\"Team\"}}";
		} else if (path.equals("/sites/team/_api/web/webs/")) {
			reply = "{\"d\":{\"results\":[{\"__metadata\":{\"type\":\"SP.Web\"},\"Title\":\"Projects\",\"Url\":\"" + site + "projects\"}]}}";
		} else if (path.equals("/sites/team/_api/web/lists") && query.contains("BaseTemplate eq 101")) {
			// The library's metadata id is relative; the test expects its Url to be site plus
			// _api/ plus this id.
			reply = "{\"d\":{\"results\":[{\"__metadata\":{\"id\":\"Web/Lists(guid'L1')\"},\"Title\":\"Documents\",\"EnableVersioning\":true}]}}";
		} else if (path.equals("/sites/team/_api/Web/Lists(guid'L1')/RootFolder/Folders") && query.contains("Name ne 'Forms'")) {
			// Answered only when the query excludes the Forms folder.
			reply = "{\"d\":{\"results\":[{\"__metadata\":{\"id\":\"" + site + "_api/Web/GetFolderByServerRelativeUrl('/sites/team/Shared Documents/Contracts')\"},\"Name\":\"Contracts\"}]}}";
		} else if (path.equals("/sites/team/_api/Web/Lists(guid'L1')/ContentTypes")) {
			// The Folder type has an empty DocumentTemplate, and Document, second in the list, has
			// one. The default content type test relies on this order.
			reply = "{\"d\":{\"results\":[{\"__metadata\":{\"id\":\"Web/Lists(guid'L1')/ContentTypes('0x0120')\"},\"Name\":\"Folder\",\"Id\":{\"StringValue\":\"0x0120\"},\"DocumentTemplate\":\"\"},"
					+ "{\"__metadata\":{\"id\":\"Web/Lists(guid'L1')/ContentTypes('0x0101')\"},\"Name\":\"Document\",\"Id\":{\"StringValue\":\"0x0101\"},\"DocumentTemplate\":\"template.dotx\"}]}}";
		} else if (path.equals("/sites/team/_api/Web/Lists(guid'L1')/ContentTypes('0x0101')/Fields") && query.contains("Hidden eq false")) {
			reply = "{\"d\":{\"results\":[{\"InternalName\":\"Title\",\"TypeAsString\":\"Text\"}]}}";
		} else if (path.equals("/sites/team/_api/contextInfo")) {
			reply = "{\"d\":{\"GetContextWebInformation\":{\"FormDigestValue\":\"digest-1\"}}}";
		} else if (path.equals(folder + "Files") && query.startsWith("$select=Exists")) {
			String name = query.substring(query.indexOf('\'') + 1, query.lastIndexOf('\''));
			reply = existing.contains(name) ? "{\"d\":{\"results\":[{\"__metadata\":{\"id\":\"x\"},\"Exists\":true}]}}" : "{\"d\":{\"results\":[]}}";
		} else if (path.startsWith(folder + "Files/Add(url=")) {
			// The name sits between url=' and ',overwrite in the path. The reply's metadata id
			// leads the client to the file's ListItemAllFields.
			String name = path.substring(path.indexOf("url='") + 5, path.indexOf("',overwrite"));
			reply = "{\"d\":{\"__metadata\":{\"id\":\"Web/GetFileByServerRelativeUrl('/sites/team/Shared Documents/Contracts/" + name + "')\"}}}";
		} else if (path.endsWith("')/ListItemAllFields")) {
			// The etag "3" and Id 5 given here must reappear in the merge as IF-MATCH and
			// Items(5).
			reply = "{\"d\":{\"__metadata\":{\"type\":\"SP.Data.Shared_x0020_DocumentsItem\",\"etag\":\"\\\"3\\\"\"},\"Id\":5,"
					+ "\"Modified\":\"2026-01-02T10:00:00\",\"OData__UIVersionString\":\"1.0\"}}";
		} else if (path.equals("/sites/team/_api/Web/Lists(guid'L1')/Items(5)")) {
			// A merge gets 204 with no content.
			status = 204;
			reply = "";
		} else {
			// Also covers unknown lists, such as guid X; the error's message and code surface as
			// the service's explanation.
			status = 404;
			reply = "{\"error\":{\"code\":\"-1\",\"message\":{\"value\":\"List does not exist.\"}}}";
		}
		byte[] bytes = reply.getBytes("UTF-8");
		// A length of -1 tells the server there is no body, whereas 0 would mean a chunked body.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The logon as the web app runs it (pluginRepository?repositoryType=sharePointRepositoryType&action=logon). */
	private static PluginWeb logon(String user, String password) throws Exception {
		// serverName is a page under the site; the test expects the stored server name to be cut
		// back to the site URL after logon.
		PluginWeb web = new PluginWeb("repositoryId", "sprepo", "desktop", "default", "userid", user, "password", password, "serverName", site + "SitePages/Home.aspx");
		PluginRepositoryType type = plugin.getRepositoryTypes()[0];
		assertEquals("sharePointRepositoryType", type.getId());
		// The logon answer and the new session are read afterwards from the returned PluginWeb.
		type.performAction(web.callbacks(plugin), Config.getRepositoryConfig("navigator", "sprepo"), "logon", web.request, web.response);
		return web;
	}

	private static JSONObject service(String id, PluginWeb session, String... params) throws Exception {
		// Each call gets its own request parameters but shares the session's state, including the
		// logged-on connection.
		PluginWeb web = new PluginWeb(params).in(session);
		for (PluginService service : plugin.getServices())
			if (service.getId().equals(id)) {
				service.execute(web.callbacks(plugin), web.request, web.response);
				return web.json();
			}
		// A service id the plugin does not offer fails the test with that id.
		throw new AssertionError(id);
	}

	@Test
	public void aUserLogsOnToTheSiteAndBrowsesItsSubsitesLibrariesAndFolders() throws Exception {
		PluginWeb session = logon("CORP\\alice", "pw");
		JSONObject server = (JSONObject) ((JSONArray) session.json().get("servers")).get(0);
		assertEquals(Boolean.TRUE, server.get("connected"));
		assertEquals("Team site", server.get("id"));
		assertEquals(site, Config.getRepositoryConfig("navigator", "sprepo").getServerName());
		// A successful logon keeps the connection in the session under the repository id.
		assertTrue(((Map<?, ?>) session.session.get("plugin_repositories")).containsKey("sprepo"));

		// the repository type's openFolder (pluginRepository?repositoryType=sharePointRepositoryType&action=openFolder)
		PluginWeb open = new PluginWeb("repositoryId", "sprepo", "type", "0", "url", site).in(session);
		// Type 0 opens a site. Its children are its subsites and then its libraries, with types 0
		// and 1, and the Url of each library is built from its metadata id.
		plugin.getRepositoryTypes()[0].performAction(open.callbacks(plugin), Config.getRepositoryConfig("navigator", "sprepo"), "openFolder", open.request, open.response);
		JSONArray children = (JSONArray) open.json().get("children");
		assertEquals(2, children.size());
		JSONObject subsite = (JSONObject) children.get(0), library = (JSONObject) children.get(1);
		assertEquals("Projects", subsite.get("Title"));
		assertEquals(0L, ((Number) subsite.get("type")).longValue());
		// The listing strips the raw metadata from each child.
		assertNull(subsite.get("__metadata"));
		assertEquals("Documents", library.get("Title"));
		assertEquals(1L, ((Number) library.get("type")).longValue());
		assertEquals(site + "_api/Web/Lists(guid'L1')", library.get("Url"));

		// Opening the library by the Url it was listed with (type 1) lists its folders as type 2,
		// with absolute Urls.
		children = (JSONArray) service("SharePointOpenFolder", session, "repositoryId", "sprepo", "type", "1", "url", (String) library.get("Url")).get("children");
		JSONObject folder = (JSONObject) children.get(0);
		assertEquals("Contracts", folder.get("Name"));
		assertEquals(2L, ((Number) folder.get("type")).longValue());
		assertEquals(site + "_api/Web/GetFolderByServerRelativeUrl('/sites/team/Shared Documents/Contracts')", folder.get("Url"));
	}

	@Test
	public void aWrongPasswordGivesTheCredentialErrorAndNoConnection() throws Exception {
		// The server keeps answering 401 for this password, so the logon fails with the credential
		// error, and the session gets no repository map.
		PluginWeb session = logon("CORP\\alice", "wrong");
		JSONObject error = (JSONObject) ((JSONArray) session.json().get("errors")).get(0);
		assertEquals("The user ID or password is not valid for the server.", error.get("text"));
		assertNull(session.session.get("plugin_repositories"));
	}

	@Test
	public void browsingWithoutConnectionOrAnUnknownLibraryGivesAnError() throws Exception {
		// This session never logged on, so browsing reports an expired session instead of calling
		// the server.
		JSONObject expired = (JSONObject) ((JSONArray) service("SharePointOpenFolder", new PluginWeb("desktop", "default"), "repositoryId", "sprepo", "type", "0", "url", site)
				.get("errors")).get(0);
		assertEquals("Your session has expired. Log in again.", expired.get("text"));

		PluginWeb session = logon("CORP\\alice", "pw");
		// Guid X matches no path the server knows, so the 404 branch answers.
		JSONObject missing = (JSONObject) ((JSONArray) service("SharePointOpenFolder", session, "repositoryId", "sprepo", "type", "1", "url", site + "_api/Web/Lists(guid'X')")
				.get("errors")).get(0);
		assertEquals("The site or library is not available.", missing.get("text"));
		assertEquals("The server returned: <i>List does not exist. (-1)</i>", missing.get("explanation"));
	}

	@Test
	public void theDefaultContentTypeOfALibraryIsItsFirstWithADocumentTemplateWithItsFields() throws Exception {
		PluginWeb session = logon("CORP\\alice", "pw");
		// The answer is the Document content type, not Folder, together with its visible fields.
		JSONObject type = service("SharePointGetDefaultContentType", session, "repositoryId", "sprepo", "url", site + "_api/Web/Lists(guid'L1')");
		assertEquals("Document", type.get("name"));
		assertEquals("0x0101", type.get("id"));
		assertEquals("Title", ((JSONObject) ((JSONArray) type.get("fields")).get(0)).get("InternalName"));
	}

	/** Copy to SharePoint of the P8 document (repository p8repo) into the Contracts folder of the Documents library. */
	private static JSONObject copy(PluginWeb session, String documentId, String versionSeriesId) throws Exception {
		// Cleared first so the recorded calls start with this copy.
		copies.clear();
		// locationType 2 matches the folder type of the browse listing. Title has a value and
		// Comments is empty; the merge test expects only Title to be sent.
		return service("SharePointAddDocument", session, "repositoryId", "sprepo", "locationType", "2",
				"locationUrl", site + "_api/Web/GetFolderByServerRelativeUrl('/sites/team/Shared Documents/Contracts')",
				"libraryUrl", site + "_api/Web/Lists(guid'L1')", "sourceRepositoryId", "p8repo", "sourceRepositoryType", "p8", "versionStatus", "1",
				"documentId", documentId, "versionSeriesId", versionSeriesId, "overwrite", "false", "forceCheckout", "false", "versioningEnabled", "false",
				"properties", "[{\"name\":\"Title\",\"dataType\":\"xs:string\",\"fieldTypeKind\":2,\"UISupported\":true,\"hasDefault\":false,"
						+ "\"value\":\"Signed contract\"},{\"name\":\"Comments\",\"dataType\":\"xs:string\",\"fieldTypeKind\":3,\"UISupported\":true,"
						+ "\"hasDefault\":false,\"value\":\"\"}]");
	}

	private static Document contract(PluginWeb session) throws Exception {
		PluginServiceCallbacks callbacks = session.callbacks(plugin);
		// The P8 calls need the repository's subject on the thread. The pop in finally restores
		// the subject stack even when the checkin or save throws.
		UserContext.get().pushSubject(callbacks.getP8Subject("p8repo"));
		try {
			Document document = Factory.Document.createInstance(callbacks.getP8ObjectStore("p8repo"), "Document");
			document.getProperties().putValue("DocumentTitle", "contract");
			ContentTransfer content = Factory.ContentTransfer.createInstance();
			content.setCaptureSource(new ByteArrayInputStream("signed contract".getBytes("UTF-8")));
			// contract.txt is the file name the copy uploads, and the existing list is matched
			// against it.
			content.set_RetrievalName("contract.txt");
			content.set_ContentType("text/plain");
			ContentElementList elements = Factory.ContentElement.createList();
			elements.add(content);
			document.set_ContentElements(elements);
			document.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
			document.save(RefreshMode.REFRESH);
			return document;
		} finally {
			UserContext.get().popSubject();
		}
	}

	@Test
	public void aP8DocumentIsCopiedIntoASharePointFolderWithItsProperties() throws Exception {
		// The session holds both the site logon and a P8 logon, because the copy reads from p8repo
		// and writes to the site.
		PluginWeb session = logon("CORP\\alice", "pw").in(new PluginWeb().logonP8("p8admin", "p8admin"));
		Document contract = contract(session);
		existing.clear();
		JSONObject answer = copy(session, "Document,OS1," + contract.get_Id(), contract.get_VersionSeries().get_Id().toString());
		assertEquals("The document was copied.", ((JSONArray) answer.get("messages")).get(0));
		assertEquals(Boolean.FALSE, answer.get("nameTrimmed"));
		// The expected order: a form digest, the name check, the upload with the content as body,
		// the new file's item fields, a second digest, then the merge.
		assertEquals(Arrays.asList("POST /sites/team/_api/contextInfo null null ",
				"GET {folder}/Files?$select=Exists&$filter=Name eq 'contract.txt' null null ",
				"POST {folder}/Files/Add(url='contract.txt',overwrite=false) null null signed contract",
				"GET /sites/team/_api/Web/GetFileByServerRelativeUrl('/sites/team/Shared Documents/Contracts/contract.txt')/ListItemAllFields null null ",
				"POST /sites/team/_api/contextInfo null null "), copies.subList(0, 5));
		String merge = copies.get(5);
		// The merge is a POST with X-Http-Method MERGE and IF-MATCH set to the item's etag,
		// addressed by the item Id 5 from the item fields.
		assertTrue(merge, merge.startsWith("POST /sites/team/_api/Web/Lists(guid'L1')/Items(5) MERGE \"3\" {"));
		JSONObject properties = JSONObject.parse(merge.substring(merge.indexOf('{')));
		assertEquals("Signed contract", properties.get("Title"));
		assertEquals("SP.Data.Shared_x0020_DocumentsItem", ((JSONObject) properties.get("__metadata")).get("type"));
		// Only Title and the item's type are sent; the empty Comments value is left out.
		assertEquals(2, properties.size());
	}

	@Test
	public void aNameTakenInTheFolderGetsTheNextFreeNumber() throws Exception {
		PluginWeb session = logon("CORP\\alice", "pw").in(new PluginWeb().logonP8("p8admin", "p8admin"));
		Document contract = contract(session);
		existing.clear();
		// With contract.txt and contract (2).txt taken, the name checks go contract.txt, contract
		// (2).txt, then contract (3).txt, which is free. After the digest at index 0, that puts
		// the third check at index 3 and the upload at index 4.
		existing.addAll(Arrays.asList("contract.txt", "contract (2).txt"));
		JSONObject answer = copy(session, "Document,OS1," + contract.get_Id(), contract.get_VersionSeries().get_Id().toString());
		assertEquals("contract (3).txt", answer.get("newDocumentName"));
		assertTrue(copies.toString(), copies.get(4).startsWith("POST {folder}/Files/Add(url='contract (3).txt',overwrite=false)"));
		assertTrue(copies.toString(), copies.get(3).startsWith("GET {folder}/Files?$select=Exists&$filter=Name eq 'contract (3).txt'"));
	}

	@Test
	public void theAdminScreensOfASharePointRepositoryOfferNoTeamspacesBrowseOrSearch() throws Exception {
		// The first filter handles /admin/configuration and the second /admin/getAdminDesktopData.
		PluginResponseFilter defaults = plugin.getResponseFilters()[0], properties = plugin.getResponseFilters()[1];
		assertEquals("/admin/configuration", defaults.getFilteredServices()[0]);
		assertEquals("/admin/getAdminDesktopData", properties.getFilteredServices()[0]);
		PluginWeb web = new PluginWeb("id", "sharePointRepositoryTypeDefaultSettings");
		JSONObject configuration = JSONObject.parse("{\"configuration\":{\"teamspacesEnabled\":true}}");
		// The request id names the repository type's default settings, so teamspaces and entry
		// templates are switched off.
		defaults.filter("/admin/configuration", web.callbacks(plugin), web.request, configuration);
		JSONObject settings = (JSONObject) configuration.get("configuration");
		assertEquals(Boolean.FALSE, settings.get("teamspacesEnabled"));
		assertEquals(Boolean.FALSE, settings.get("entryTemplatesEnabled"));
		JSONObject other = JSONObject.parse("{\"configuration\":{\"teamspacesEnabled\":true}}");
		web = new PluginWeb("id", "p8repo");
		// For another repository id the configuration is left exactly as it was.
		defaults.filter("/admin/configuration", web.callbacks(plugin), web.request, other);
		assertEquals("{\"configuration\":{\"teamspacesEnabled\":true}}", other.toString());

		JSONObject desktop = JSONObject.parse("{\"repositories\":[{\"id\":\"p8repo\",\"type\":\"p8\"},{\"id\":\"sprepo\",\"type\":\"sharePointRepositoryType\"}]}");
		// Only the repository of the plugin's type gets the five flags set to false; the p8 entry
		// stays as it was.
		properties.filter("/admin/getAdminDesktopData", web.callbacks(plugin), web.request, desktop);
		JSONArray repositories = (JSONArray) desktop.get("repositories");
		assertEquals("{\"id\":\"p8repo\",\"type\":\"p8\"}", repositories.get(0).toString());
		JSONObject sp = (JSONObject) repositories.get(1);
		for (String flag : new String[] { "browseSupported", "searchSupported", "teamspacesEnabled", "entryTemplatesEnabled", "desktopAuthenticationSupported" })
			assertEquals(flag, Boolean.FALSE, sp.get(flag));
	}

	/** With the site the start runs (stubs/plugin-hosts): log on, browse to a folder, copy a P8 document into it with its title. */
	@Test
	public void theSiteOfTheStartReceivesTheCopy() throws Exception {
		// This server has its own users and stores what it receives in SharePointSite.files and
		// SharePointSite.contents, which the test reads at the end.
		SharePointSite.start();
		String team = "http://localhost:" + SharePointSite.PORT + "/sites/team/";
		PluginWeb session = new PluginWeb("repositoryId", "sprepo", "desktop", "default", "userid", "spuser", "password", "sppassword", "serverName", team)
				.in(new PluginWeb().logonP8("p8admin", "p8admin"));
		// Logs on with the session object itself, so the connection lands in the state that the
		// later services share.
		plugin.getRepositoryTypes()[0].performAction(session.callbacks(plugin), Config.getRepositoryConfig("navigator", "sprepo"), "logon", session.request, session.response);
		JSONArray children = (JSONArray) service("SharePointOpenFolder", session, "repositoryId", "sprepo", "type", "0", "url", team).get("children");
		assertEquals("Projects", ((JSONObject) children.get(0)).get("Title"));
		// The library's Url is taken from the listing rather than built, so the whole browse path
		// is exercised.
		String library = (String) ((JSONObject) children.get(1)).get("Url");
		JSONObject folder = (JSONObject) ((JSONArray) service("SharePointOpenFolder", session, "repositoryId", "sprepo", "type", "1", "url", library).get("children")).get(0);
		assertEquals("Contracts", folder.get("Name"));

		Document contract = contract(session);
		JSONObject answer = service("SharePointAddDocument", session, "repositoryId", "sprepo", "locationType", "2", "locationUrl", (String) folder.get("Url"),
				"libraryUrl", library, "sourceRepositoryId", "p8repo", "sourceRepositoryType", "p8", "versionStatus", "1", "documentId",
				"Document,OS1," + contract.get_Id(), "versionSeriesId", contract.get_VersionSeries().get_Id().toString(), "overwrite", "false",
				"forceCheckout", "false", "versioningEnabled", "false", "properties", "[{\"name\":\"Title\",\"dataType\":\"xs:string\",\"fieldTypeKind\":2,"
						+ "\"UISupported\":true,\"hasDefault\":false,\"value\":\"Signed contract\"}]");
		assertEquals("The document was copied.", ((JSONArray) answer.get("messages")).get(0));
		String copied = "/sites/team/Shared Documents/Contracts/contract.txt";
		// The copied file is keyed by its server-relative path; both its Title and its bytes are
		// checked.
		assertEquals("Signed contract", SharePointSite.files.get(copied).get("Title"));
		assertEquals("signed contract", new String(SharePointSite.contents.get(copied), "UTF-8"));
	}
}
