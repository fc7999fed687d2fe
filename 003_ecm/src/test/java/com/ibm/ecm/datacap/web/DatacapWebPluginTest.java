/*
 * Drives the plug-in end to end through the entry points the web app calls, with requests,
 * responses and sessions built by PluginWeb and an embedded HTTP server that records each wTM call
 * and answers by path prefix. The class setup starts that server on a free port, writes repository
 * dcrepo and desktop dcdesk to the configuration and runs the plug-in's application init once, so
 * every test shares one plug-in, one server and one calls list. The repositoryAction and service
 * helpers clear calls before they run, so a test sees only the wTM calls of its latest action or
 * service. connected() builds a ready session with no logon call, so later tests don't depend on
 * the logon test running first.
 */
package com.ibm.ecm.datacap.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.extension.PluginRepositoryLogonException;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import datacap.WtmServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Datacap plug-in as the web app runs it (repository type actions, plug-in services,
 * actions and menus); a local server stands for the Datacap wTM web service of application APT (user
 * admin, password admin), and repository dcrepo of the configuration points at it.
 */
public class DatacapWebPluginTest {
	/**
	 * One plug-in instance for all tests; its applicationInit runs once in start(), and every
	 * action, service and declaration below is read from this instance.
	 */
	private static final DatacapWebPlugin plugin = new DatacapWebPlugin();
	private static HttpServer wtm;
	/** The calls wTM got: "METHOD path?query body". */
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static String wtmUri;

	@BeforeClass
	public static void start() throws Exception {
		PluginWeb.configure();
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default, so runs
		// never clash over a fixed port.
		wtm = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A context ending in "/wTM/" catches every path beneath it, so answer() alone routes all
		// the APIs the plug-in calls.
		wtm.createContext("/wTM/", DatacapWebPluginTest::answer);
		wtm.start();
		// The port is read back after start because it was chosen by the system.
		wtmUri = "http://localhost:" + wtm.getAddress().getPort() + "/wTM";
		RepositoryConfig repository = Config.getRepositoryConfig("navigator", "dcrepo");
		repository.setName("Datacap APT");
		repository.setType("datacapRepoType");
		// The custom properties take the {"configuration":[{"name","value"}]} shape the plug-in
		// reads parameters from; appName and defaultStation later show up as the application and
		// station of the logon body.
		repository.setCustomProperties("{\"configuration\":[{\"name\":\"wTMURI\",\"value\":\"" + wtmUri + "\"},{\"name\":\"appName\",\"value\":\"APT\"},"
				+ "{\"name\":\"defaultStation\",\"value\":\"1\"}]}");
		repository.save();
		// The desktop lists dcrepo as its only and default repository; the user settings test
		// names this desktop.
		DesktopConfig desktop = Config.getDesktopConfig("navigator", "dcdesk");
		desktop.setName("Datacap desk");
		desktop.setRepositoriesId(new String[] { "dcrepo" });
		desktop.setDefaultRepositoryId("dcrepo");
		desktop.save();
		// what the web app does when it starts the plug-in
		PluginWeb web = new PluginWeb();
		// The plug-in has to be initialised before any repository action or service runs.
		plugin.applicationInit(web.request, web.callbacks(plugin));
	}

	@AfterClass
	public static void stop() {
		wtm.stop(0);
	}

	/**
	 * Records each request as "METHOD api body" and picks a reply by the api path; any path with
	 * no branch gets an empty 200 reply, which saveTaskSetup relies on.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		// The body is read one byte at a time until read returns -1 at end of stream.
		for (int b = in.read(); b >= 0; b = in.read())
			body.write(b);
		// getRequestURI keeps the query, so the recorded api is, for example,
		// "Queue/GetBatchList/APT/100/1/qu_id?qu_status=hold".
		String api = exchange.getRequestURI().toString().substring("/wTM/".length());
		calls.add(exchange.getRequestMethod() + " " + api + " " + body.toString("UTF-8"));
		String reply = "";
		int status = 200;
		// Only the password "admin" logs on; any other password gets 401 with header WTMRC 6705,
		// which the wrong-password test expects to become a bad user id or password failure.
		if (api.startsWith("Session/LogonEx?loadUserProfile=true")) {
			if (body.toString("UTF-8").contains("\"password\":\"admin\"")) {
				// JobMonitorView is allowed and JobMonitorDelete denied; connected() sets the same
				// two privileges.
				reply = "{\"userProfile\":{\"privileges\":[{\"ID\":\"JobMonitorView\",\"Allowed\":true},{\"ID\":\"JobMonitorDelete\",\"Allowed\":false}]}}";
			} else {
				status = 401;
				exchange.getResponseHeaders().add("WTMRC", "6705");
				reply = "{\"message\":\"The user name or password is not valid.\"}";
			}
		} else if (api.equals("Queue/GetExtraTMBatchAttributes/APT")) {
			reply = "{\"Attributes\":[\"Customer\"]}";
		} else if (api.startsWith("Queue/GetBatchList/APT/")) {
			reply = "{\"batches\":[{\"qu_id\":7,\"pb_batch\":\"20260001.001\"}]}";
		} else if (api.startsWith("Queue/CreateBatch/")) {
			reply = "20260002.001";
		} else if (api.startsWith("Queue/Expired")) {
			status = 401;
			exchange.getResponseHeaders().add("WTMRC", "6705");
			reply = "{\"message\":\"The session expired.\"}";
		} else if (api.startsWith("Admin/GetTaskSettingsFile/APT/")) {
			reply = "<S><P n=\"Batch\"><V n=\"PageSize\">10</V><G n=\"Profiles\"><V n=\"p\">Letters</V></G></P></S>";
		} else if (api.equals("Admin/GetProgramFile/APT/set-dojo/xsl")) {
			reply = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"html\"/>"
					+ "<xsl:template match=\"/\"><ul><xsl:for-each select=\"//V\"><li title=\"{@tip}\"><xsl:value-of select=\"@label\"/>=<xsl:value-of select=\".\"/></li>"
					+ "</xsl:for-each></ul></xsl:template></xsl:stylesheet>";
		}
		byte[] bytes = reply.getBytes("UTF-8");
		// For HttpServer a length of -1 means no body, while 0 would mean a streamed body of any
		// length, so an empty reply must use -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		// Closing the body stream ends the exchange.
		out.close();
	}

	/** A repository type action (pluginRepository?repositoryType=datacapRepoType&action=...). */
	private static PluginWeb repositoryAction(String action, PluginWeb web) throws Exception {
		// The plug-in is expected to declare its repository type first; the assertion fails the
		// test if the order changes.
		PluginRepositoryType type = plugin.getRepositoryTypes()[0];
		assertEquals("datacapRepoType", type.getId());
		calls.clear();
		// The action gets the saved dcrepo configuration, so it reads the wTMURI, appName and
		// defaultStation written in start().
		type.performAction(web.callbacks(plugin), Config.getRepositoryConfig("navigator", "dcrepo"), action, web.request, web.response);
		return web;
	}

	private static PluginWeb logon() throws Exception {
		// The user id and password match the only credentials answer() accepts.
		return repositoryAction("logon", new PluginWeb("repositoryId", "dcrepo", "userid", "admin", "password", "admin"));
	}

	/** A plug-in service (plugin?plugin=DatacapWebPlugin&action=...). */
	private static PluginWeb service(String id, PluginWeb web) throws Exception {
		// Services are looked up by id; an unknown id fails the test with that id as the message.
		for (PluginService service : plugin.getServices())
			if (service.getId().equals(id)) {
				calls.clear();
				service.execute(web.callbacks(plugin), web.request, web.response);
				return web;
			}
		throw new AssertionError(id);
	}

	/**
	 * Logon must post the LogonEx call with the repository's application and station, answer the
	 * client and register the connection in the session.
	 */
	@Test
	public void aUserLogsOnWithTheApplicationAndStationOfTheRepository() throws Exception {
		PluginWeb session = logon();
		assertTrue(calls.get(0), calls.get(0).startsWith("POST Session/LogonEx?loadUserProfile=true {"));
		// The recorded call's JSON body begins at its first '{', since the path and query before
		// it hold none.
		JSONObject sent = JSONObject.parse(calls.get(0).substring(calls.get(0).indexOf('{')));
		assertEquals("APT", sent.get("application"));
		assertEquals("admin", sent.get("user"));
		assertEquals("1", sent.get("station"));
		JSONObject server = (JSONObject) ((JSONArray) session.json().get("servers")).get(0);
		assertEquals(Boolean.TRUE, server.get("connected"));
		// The server's repositoryId in the answer is the application name APT, not the
		// configuration id dcrepo.
		assertEquals("APT", server.get("repositoryId"));
		assertEquals("admin", server.get("userId"));
		// The logon leaves the connection in the session map under "plugin_repositories", keyed by
		// the repository id.
		assertTrue(((Map<?, ?>) session.session.get("plugin_repositories")).containsKey("dcrepo"));
	}

	/** A session of user admin connected to dcrepo, as the logon leaves it (desktop dcdesk, whose default repository is dcrepo). */
	private static PluginWeb connected() throws Exception {
		// Builds the connection that a logon leaves behind without calling wTM, so the tests that
		// use it do not depend on the logon test.
		DatacapAppConnection connection = new DatacapAppConnection("datacapRepoType", "admin", Config.getRepositoryConfig("navigator", "dcrepo"));
		connection.setDcAppName("APT");
		connection.setwTmURI(wtmUri);
		connection.setDcStation("1");
		connection.setPrivilege("JobMonitorView", true);
		connection.setPrivilege("JobMonitorDelete", false);
		Map<String, Object> repositories = new HashMap<String, Object>();
		repositories.put("dcrepo", connection);
		PluginWeb web = new PluginWeb();
		web.session.put("plugin_repositories", repositories);
		web.session.put("session_userid", "admin");
		return web;
	}

	@Test
	public void theSessionGetsThePrivilegesOfItsUserAndTheLogoffEndsTheWtmSession() throws Exception {
		PluginWeb session = connected();
		// in(session) runs the request in the session built by connected(), so getPrivileges
		// answers from the privileges stored there.
		PluginWeb privileges = repositoryAction("getPrivileges", new PluginWeb("repositoryId", "dcrepo").in(session));
		JSONObject granted = (JSONObject) ((JSONArray) privileges.json().get("servers")).get(0);
		assertEquals(Boolean.TRUE, granted.get("JobMonitorView"));
		assertEquals(Boolean.FALSE, granted.get("JobMonitorDelete"));

		repositoryAction("logoff", new PluginWeb("repositoryId", "dcrepo").in(session));
		// Logoff sends one POST with an empty body; the trailing space separates the api from that
		// empty body.
		assertEquals(Arrays.asList("POST Session/Logoff "), calls);
	}

	@Test
	public void aWrongPasswordIsALogonErrorOfTheWebApp() throws Exception {
		try {
			repositoryAction("logon", new PluginWeb("repositoryId", "dcrepo", "userid", "admin", "password", "nope"));
			fail();
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertEquals(PluginRepositoryLogonException.LOGON_FAILURE_BAD_USERID_OR_PASSWORD, ((PluginRepositoryLogonException) e.getCause()).getLogonFailure());
		}
	}

	@Test
	public void theProxyForwardsAWtmCallAndAnswersItsJson() throws Exception {
		// The api parameter, query included, is forwarded as the path under the wTM base URI,
		// using the given HTTP method.
		PluginWeb web = service("DatacapWebPluginProxyService", new PluginWeb("repositoryId", "dcrepo", "api", "Queue/GetBatchList/APT/100/1/qu_id?qu_status=hold",
				"method", "GET").in(connected()));
		assertEquals(Arrays.asList("GET Queue/GetBatchList/APT/100/1/qu_id?qu_status=hold "), calls);
		// A JSON answer from wTM reaches the client unchanged.
		assertEquals("{\"batches\":[{\"qu_id\":7,\"pb_batch\":\"20260001.001\"}]}", web.out.toString());
	}

	@Test
	public void aBatchIsCreatedFromThePostedJsonAndATextAnswerIsWrapped() throws Exception {
		// json_post holds an array of one object; as the next assertion shows, wTM receives that
		// object itself as the body.
		PluginWeb web = service("DatacapWebPluginProxyService", new PluginWeb("repositoryId", "dcrepo", "api", "Queue/CreateBatch/APT/1/Scan", "method", "POST",
				"json_post", "[{\"PageFile\":\"<B/>\"}]").in(connected()));
		assertEquals(Arrays.asList("POST Queue/CreateBatch/APT/1/Scan {\"PageFile\":\"<B/>\"}"), calls);
		JSONObject answer = web.json();
		// The text reply of CreateBatch comes back in rawData, with the HTTP status in
		// responseCode.
		assertEquals("20260002.001", answer.get("rawData"));
		// The code is read through Number because parsed JSON numbers may be Long.
		assertEquals(200L, ((Number) answer.get("responseCode")).longValue());
	}

	@Test
	public void anExpiredWtmSessionAsksTheClientToLogOnAgain() throws Exception {
		PluginWeb web = service("DatacapWebPluginProxyService", new PluginWeb("repositoryId", "dcrepo", "api", "Queue/Expired/APT").in(connected()));
		// The 401 with WTMRC 6705 on a proxied call yields only this flag, not the wTM message.
		assertEquals("{\"authenticationRequired\":true}", web.out.toString());
	}

	/** The menu of this type, its type declared by the plug-in, holds these actions, each an action of the plug-in for Datacap repositories. */
	private static void assertMenu(String menuType, String... actionIds) {
		// A menu counts only if its menu type is one the plug-in declares.
		List<String> types = new ArrayList<String>();
		for (PluginMenuType type : plugin.getMenuTypes())
			types.add(type.getId());
		assertTrue(menuType, types.contains(menuType));
		for (PluginMenu menu : plugin.getMenus())
			if (menu.getMenuType().equals(menuType)) {
				List<String> items = new ArrayList<String>();
				for (PluginMenuItem item : menu.getMenuItems())
					items.add(item.getActionId());
				// Item order is part of what is checked, since lists are compared element by
				// element.
				assertEquals(Arrays.asList(actionIds), items);
				for (String id : actionIds)
					assertEquals(id, "datacapRepoType", action(id).getServerTypes());
				// Only the first menu of the given type is checked.
				return;
			}
		fail("no menu of type " + menuType);
	}

	private static PluginAction action(String id) {
		for (PluginAction action : plugin.getActions())
			if (action.getId().equals(id))
				return action;
		throw new AssertionError("no action " + id);
	}

	@Test
	public void theJobMonitorRefreshesBatchesAndShowsTheirHistory() {
		// A global action, as Refresh is here, acts with no batch selected.
		assertTrue(action("RefreshBatchPluginAction").isGlobal());
		assertEquals("jobMonitorView", action("ViewBatchHistoryPluginAction").getPrivilege());
		assertMenu("DatacapJobMonitorContextMenuType", "ExecuteBatchPluginAction", "EditJobPluginAction", "EditBatchPluginAction",
				"DeleteBatchPluginAction", "ViewBatchHistoryPluginAction");
	}

	@Test
	public void theJobMonitorEditsExecutesAbortsDeletesAndGrabsBatches() {
		assertMenu("DatacapJobMonitorToolbarMenuType", "ExecuteBatchPluginAction", "EditJobPluginAction", "EditBatchPluginAction",
				"DeleteBatchPluginAction", "ViewBatchHistoryPluginAction");
		assertMenu("DatacapTaskListToolbarMenuType", "ExecuteBatchPluginAction", "GrabPengingPluginAction", "ViewBatchHistoryPluginAction");
		assertMenu("DCUploadClientToolbarMenuType", "SubmitBatchPluginAction", "HoldBatchPluginAction", "AbortBatchPluginAction");
		// Deleting a batch needs both privileges, written as one comma-joined string.
		assertEquals("jobMonitorView,jobMonitorDelete", action("DeleteBatchPluginAction").getPrivilege());
	}

	@Test
	public void theQuickLaunchStartsEachClient() {
		assertMenu("DatacapQuickLaunchToolbarMenuType", "QuickLaunchScanPluginAction", "QuickLaunchUploadPluginAction", "QuickLaunchClassifyPluginAction",
				"QuickLaunchVerifyPluginAction", "QuickLaunchJobMonitorPluginAction", "QuickLaunchTaskListPluginAction");
		assertMenu("DatacapTaskListContextMenuType", "ExecuteBatchPluginAction", "ViewBatchHistoryPluginAction");
		assertMenu("DCClassifyClientToolbarMenuType", "SubmitBatchPluginAction", "HoldBatchPluginAction", "PrevPagePluginAction", "NextPagePluginAction",
				"PrevErrPluginAction", "NextErrPluginAction");
	}

	@Test
	public void theVerifyClientNavigatesValidatesHoldsAndSubmits() {
		assertMenu("DCVerifyClientToolbarMenuType", "SubmitBatchPluginAction", "HoldBatchPluginAction", "PrevPagePluginAction", "NextPagePluginAction",
				"PrevErrPluginAction", "NextErrPluginAction", "NextLCPluginAction", "ValidatePluginAction");
		assertEquals("datacapRepoType", action("CheckIntegrityPluginAction").getServerTypes());
		assertEquals("datacapRepoType", action("ShowBatchTreeViewPluginAction").getServerTypes());
	}

	@Test
	public void theScanClientScansAndCancels() {
		assertMenu("DCVScanClientToolbarMenuType", "SubmitBatchPluginAction", "HoldBatchPluginAction", "CancelBatchPluginAction");
		assertEquals("datacapRepoType", action("ScanBatchPluginAction").getServerTypes());
	}

	@Test
	public void theUserSettingsOfAModuleAreSavedAndLoadedForTheUser() throws Exception {
		PluginWeb session = connected();
		// Settings are kept per desktop, application and module; the same keys load them back.
		PluginWeb save = new PluginWeb("repositoryId", "dcrepo", "desktop", "dcdesk", "application", "APT", "module", "datacapweb.client.Scan").in(session);
		// The body has four backslashes after the drive and two before "in", so as JSON it holds
		// two and one; the assertion below expects one in each place after saving and loading.
		save.body = "{\"scanDir\":\"C:\\\\\\\\scans\\\\in\",\"dpi\":\"300\"}".getBytes("UTF-8");
		service("DatacapWebPluginService_saveUserSettings", save);

		JSONObject settings = service("DatacapWebPluginService_getUserSettings",
				new PluginWeb("repositoryId", "dcrepo", "desktop", "dcdesk", "application", "APT", "module", "datacapweb.client.Scan").in(session)).json();
		assertEquals("ok", settings.get("info"));
		JSONObject scan = (JSONObject) settings.get("data");
		assertEquals("C:\\scans\\in", scan.get("scanDir"));
		assertEquals("300", scan.get("dpi"));

		settings = service("DatacapWebPluginService_getUserSettings",
				new PluginWeb("repositoryId", "dcrepo", "desktop", "dcdesk", "application", "APT", "module", "datacapweb.client.Verify").in(session)).json();
		// A module with nothing saved answers info "empty" instead of "ok".
		assertEquals("empty", settings.get("info"));
	}

	@Test
	public void theTaskSetupIsShownThroughTheXslOfWtmAndSavedBack() throws Exception {
		JSONObject setup = service("DatacapWebPluginService_getTaskSetupHTML", new PluginWeb("repositoryId", "dcrepo", "JOBID", "Verify", "TASKID", "VScan")
				.in(connected())).json();
		// The settings file is fetched first, then the XSL that renders it.
		assertEquals(Arrays.asList("GET Admin/GetTaskSettingsFile/APT/Verify/VScan ", "GET Admin/GetProgramFile/APT/set-dojo/xsl "), calls);
		String html = (String) setup.get("xmlData");
		// The XSL writes each V element as its label attribute, empty here, then "=" and its text,
		// so PageSize gives ">=10</li>".
		assertTrue(html, html.contains(">=10</li>") && html.contains(">=Letters</li>"));
		// The XML maps to JSON as follows: a P element becomes an object named by its n attribute,
		// a V element a string member, and a G element an array of one-member objects, so Profiles
		// with one V becomes [{"p":"Letters"}].
		assertEquals("{\"Batch\":{\"PageSize\":\"10\",\"Profiles\":[{\"p\":\"Letters\"}]}}",
				((JSONArray) ((JSONObject) setup.get("jsonData")).get("criterias")).get(0).toString());

		PluginWeb save = new PluginWeb("repositoryId", "dcrepo", "JOBID", "Verify", "TASKID", "VScan").in(connected());
		save.body = "{\"data\":{\"criterias\":[{\"Batch\":{\"PageSize\":\"25\",\"Profiles\":[{\"p\":\"Forms\"},{\"p\":\"Invoices\"}]}}]}}".getBytes("UTF-8");
		// The empty reply of SetTaskSettingsFile comes back as an empty rawData.
		assertEquals("{\"rawData\":\"\"}", service("DatacapWebPluginService_saveTaskSetup", save).out.toString());
		assertEquals(2, calls.size());
		// Whitespace is stripped before comparing, which also joins element names to their
		// attributes, as in "Vn=".
		String saved = calls.get(1).replaceAll("\\s+", "");
		assertTrue(saved, saved.startsWith("POSTAdmin/SetTaskSettingsFile/APT/Verify/VScan<S><Pn=\"Batch\"><Vn=\"PageSize\">25</V><Gn=\"Profiles\"><Vn=\"p\">Forms</V><Vn=\"p\">Invoices</V></G>"));
		// Saving also stores a ModifiedDate_APT configuration value that starts with a date in
		// yyyy-mm-dd form.
		assertTrue(save.callbacks(plugin).loadConfigurations(new String[] { "ModifiedDate_APT" })[0].matches("\\d{4}-\\d\\d-\\d\\d-.*"));
	}

	@Test
	public void verifyPanelsAreSavedAsFilesOfTheRepositoryAndDeleted() throws Exception {
		File panels = new File(PluginWeb.ROOT, "/" + File.separator + "dcpanels" + File.separator + "dcrepo");
		// The repository's panel folder is emptied first so panel indexes start fresh; each delete
		// must succeed.
		for (File file : panels.exists() ? panels.listFiles() : new File[0])
			assertTrue(file.delete());
		assertEquals("Invoice", ((JSONObject) JSONArray.parse(service("DatacapWebPluginService_savePanelList", panel("Invoice", null, null)).out.toString()).get(0)).get("panel_name"));
		// Each save answers the panel list; here the first entry, Invoice, has index 1.
		JSONArray before = JSONArray.parse(service("DatacapWebPluginService_savePanelList", panel("Receipt", null, null)).out.toString());
		assertEquals("1", ((JSONObject) before.get(0)).get("panel_ind"));
		JSONObject receipt = JSONObject.parse(new java.io.FileInputStream(new File(panels, "Receipt.json")));
		// The new panel gets the next index, 2, and its file keeps the posted markup.
		assertEquals("2", receipt.get("panel_ind"));
		assertEquals("<div>Receipt</div>", receipt.get("html_markup"));

		// Index 1 with original name Invoice renames that panel: Invoice.json is replaced by
		// Invoice2.json.
		service("DatacapWebPluginService_savePanelList", panel("Invoice2", "1", "Invoice"));
		assertEquals(Arrays.asList("Invoice2.json", "Receipt.json"), sorted(panels.list()));
		// An original name that climbs out of the panel folder is answered with errors, and the
		// next assertion shows the files unchanged.
		String refused = service("DatacapWebPluginService_savePanelList", panel("Other", "1", "../../outside")).out.toString();
		assertTrue(refused, refused.contains("\"errors\""));
		assertEquals(Arrays.asList("Invoice2.json", "Receipt.json"), sorted(panels.list()));

		assertEquals("{\"msg\":\"delete success\"}", service("DatacapWebPluginService_deletePanel",
				new PluginWeb("repositoryId", "dcrepo", "panel_name", "Receipt")).out.toString());
		assertEquals(Arrays.asList("Invoice2.json"), sorted(panels.list()));
	}

	private static PluginWeb panel(String name, String id, String originalName) {
		// Every panel gets the same workflow index and page type; only a rename adds panel_ind and
		// originalPanelName.
		PluginWeb web = new PluginWeb("repositoryId", "dcrepo", "panel_name", name, "html_markup", "<div>" + name + "</div>", "workflow_ind", "2", "page_type", "main_page");
		if (id != null) {
			web.params.put("panel_ind", id);
			web.params.put("originalPanelName", originalName);
		}
		return web;
	}

	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	@Test
	public void theDatacapRepositoryMenuAndDesktopsAreGeneratedOnce() throws Exception {
		// No session is needed; the wTM URI and application name come as request parameters.
		JSONObject answer = service("DatacapWebPluginService_generateDesktops", new PluginWeb("wTMUri", wtmUri, "appName", "APT2")).json();
		assertEquals("The desktops were created.", answer.get("msg"));
		ApplicationConfig application = Config.getApplicationConfig("navigator");
		// The application name is used as the id of the new repository.
		assertTrue(Arrays.asList(application.getRepositoriesId()).contains("APT2"));
		RepositoryConfig repository = Config.getRepositoryConfig("navigator", "APT2");
		assertEquals("datacapRepoType", repository.getType());
		assertTrue(repository.getCustomProperties(), repository.getCustomProperties().contains("{\"name\":\"wTMURI\",\"value\":\"" + wtmUri + "\"}"));
		List<String> desktops = Arrays.asList(application.getDesktopsId());
		assertTrue(desktops.toString(), desktops.containsAll(Arrays.asList("datacap", "dcadmin", "dcQuickLaunch", "dcAll")));
		DesktopConfig all = Config.getDesktopConfig("navigator", "dcAll");
		assertEquals("APT2", all.getDefaultRepositoryId());
		// The dcAll desktop gets both features, in this order.
		assertEquals(Arrays.asList("DatacapMainFeature", "DatacapWebAdminFeature"), Arrays.asList(all.getFeatures()));
		assertTrue(Arrays.asList(Config.getMenuConfig("navigator", "DatacapUserSessionContextMenu").getItems()).contains("UserSettingsPluginAction"));

		// Counts taken before a second run; equal counts after it show that existing repositories
		// and desktops are not added again.
		int repositories = application.getRepositoriesId().length, desktopCount = application.getDesktopsId().length;
		service("DatacapWebPluginService_generateDesktops", new PluginWeb("wTMUri", wtmUri, "appName", "APT2"));
		assertEquals(repositories, Config.getApplicationConfig("navigator").getRepositoriesId().length);
		assertEquals(desktopCount, Config.getApplicationConfig("navigator").getDesktopsId().length);
	}

	@Test
	public void twoBundlesOfTheSameLocaleKeepTheirOwnMessages() {
		// Each bundle is checked for its own key, so loading a second bundle for the same locale
		// must not bring back the first one's messages.
		assertEquals("Capture Plug-in", DCResources.loadCustomizedResourceBundle("i18n.DCStrings", Locale.FRENCH).getString("DatacapWebPlugin.name"));
		assertTrue(DCResources.loadCustomizedResourceBundle("com.ibm.ecm.nls.ServicesMessages", Locale.FRENCH).containsKey("viewingServices.convertDocError"));
	}

	/** With the wTM the start runs (stubs/plugin-hosts), as repository dcwtm: log on, create and list a batch, change a task's settings. */
	@Test
	public void theWtmOfTheStartKeepsBatchesAndTaskSettings() throws Exception {
		// Starts a separate wTM on WtmServer.PORT, which the dcwtm repository below points at.
		WtmServer.start();
		RepositoryConfig repository = Config.getRepositoryConfig("navigator", "dcwtm");
		repository.setName("Datacap wTM");
		repository.setType("datacapRepoType");
		repository.setCustomProperties("{\"configuration\":[{\"name\":\"wTMURI\",\"value\":\"http://localhost:" + WtmServer.PORT
				+ "/wTM\"},{\"name\":\"appName\",\"value\":\"APT\"},{\"name\":\"defaultStation\",\"value\":\"1\"}]}");
		repository.save();
		// This logon uses operator credentials against that server, not the local one.
		PluginWeb session = new PluginWeb("repositoryId", "dcwtm", "userid", "operator", "password", "operator");
		plugin.getRepositoryTypes()[0].performAction(session.callbacks(plugin), repository, "logon", session.request, session.response);
		assertEquals(session.out.toString(), Boolean.TRUE, ((JSONObject) ((JSONArray) session.json().get("servers")).get(0)).get("connected"));
		PluginWeb created = service("DatacapWebPluginProxyService", new PluginWeb("repositoryId", "dcwtm", "api", "Queue/CreateBatch/APT/1/Scan", "method", "POST",
				"json_post", "[{\"Customer\":\"ACME\"}]").in(session));
		// The created batch's answer holds the attribute value that was posted.
		assertTrue(created.out.toString(), created.out.toString().contains("\"value\":\"ACME\""));
		String list = service("DatacapWebPluginProxyService", new PluginWeb("repositoryId", "dcwtm", "api", "Queue/GetBatchList/APT/100/1/qu_id?x=1").in(session)).out.toString();
		// The listed batch carries the logged-on user as its operator.
		assertTrue(list, list.contains("\"pb_operator\":\"operator\""));

		session.session.put("wTMApp", "APT");
		PluginWeb save = new PluginWeb("repositoryId", "dcwtm", "JOBID", "Scan", "TASKID", "Profiler").in(session);
		save.body = "{\"data\":{\"criterias\":[{\"Batch\":{\"Profile\":\"Forms\"}}]}}".getBytes("UTF-8");
		assertEquals("{\"rawData\":\"\"}", service("DatacapWebPluginService_saveTaskSetup", save).out.toString());
		// The saved settings are kept under the key "job/task", here "Scan/Profiler".
		assertTrue(WtmServer.taskSettings.get("Scan/Profiler"), WtmServer.taskSettings.get("Scan/Profiler").contains(">Forms</V>"));
	}
}
