/*
 * Tests the plug-in end to end against an in-process HTTP server standing in for EDS. Each test
 * configures an EDSPlugin with that server's URL and runs one of its request filters or its first
 * plug-in API on JSON built here. It then checks the edited JSON or the returned response, along
 * with the calls the server recorded. The class names Invoice, Broken and Memo and the amount 5000
 * select the server's reply. The shared calls list is cleared on every configure, so indexes such
 * as calls.get(1) count from the current configuration.
 */
package com.ibm.ecm.extension.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.extension.PluginRequestFilter;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.ecm.extension.eds.apis.UpdateObjectTypeAPI;
import com.ibm.ecm.extension.eds.filters.AddItemFilter;
import com.ibm.ecm.extension.eds.filters.CheckinFilter;
import com.ibm.ecm.extension.eds.filters.DispatchItemFilter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eds.ExternalDataService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The request filters and the plug-in API of the External Data Services plug-in; a
 * local server stands for the EDS service (GET /types, POST /type/{class}).
 */
public class EDSPluginTest {
	/**
	 * Started once for the class on a free port (port 0) and stopped after the last test.
	 */
	private static HttpServer eds;
	/** The calls the EDS service got: "GET path" or "POST path body". */
	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * JUnit creates a new test instance per test method, so each test gets a fresh plug-in.
	 */
	private final EDSPlugin plugin = new EDSPlugin();

	@BeforeClass
	public static void start() throws Exception {
		PluginWeb.configure();
		eds = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		eds.createContext("/eds/", EDSPluginTest::answer);
		eds.start();
	}

	@AfterClass
	public static void stop() {
		eds.stop(0);
	}

	/**
	 * The class list names Invoice, Broken and Claims.Main_Sheet.Review.Look_Up, so a class such
	 * as Memo is not handled. A POST for Broken gets status 500 with a userMessage, and properties
	 * holding the number 5000 get a validation error on Amount. Any other POST gets identifier
	 * ext-1, Vendor ACME and Amount marked required.
	 */
	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reply;
		int status = 200;
		if (path.equals("/eds/types")) {
			// The whole URI is recorded, so the query, for example ?repositoryId=p8repo, is part
			// of the call the tests check.
			calls.add("GET " + exchange.getRequestURI());
			reply = "[{\"symbolicName\":\"Invoice\"},{\"symbolicName\":\"Broken\"},{\"symbolicName\":\"Claims.Main_Sheet.Review.Look_Up\"}]";
		} else {
			JSONObject body = JSONObject.parse(exchange.getRequestBody());
			calls.add("POST " + path + " " + body);
			JSONArray properties = (JSONArray) body.get("properties");
			if (path.endsWith("/Broken")) {
				status = 500;
				reply = "{\"userMessage\":\"EDS database down\"}";
			} else if (properties.toString().contains("\"value\":5000")) {
				reply = "{\"properties\":[{\"symbolicName\":\"Amount\",\"customValidationError\":\"Above the limit of 1000\"}]}";
			} else {
				reply = "{\"externalDataIdentifier\":\"ext-1\",\"properties\":[{\"symbolicName\":\"Vendor\",\"value\":\"ACME\"},"
						+ "{\"symbolicName\":\"Amount\",\"required\":true}]}";
			}
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	@Before
	public void configure() throws Exception {
		configure("{\"edsUrl\":\"http://localhost:" + eds.getAddress().getPort() + "/eds\",\"edsIsRequired\":false}");
	}

	/** The plug-in as the web app starts it, with this configuration saved by the configuration pane. */
	private void configure(String configuration) throws Exception {
		// The configuration is saved before applicationInit runs. calls is cleared afterwards, so
		// a test sees only the calls made after setup.
		PluginWeb web = new PluginWeb();
		web.callbacks(plugin).saveConfiguration(configuration);
		plugin.applicationInit(web.request, web.callbacks(plugin));
		calls.clear();
	}

	/**
	 * Runs the first registered request filter of the given type. An AssertionError naming the
	 * type means the plug-in does not register it.
	 */
	private JSONObject filter(Class<?> type, PluginWeb web, Object json) throws Exception {
		for (PluginRequestFilter filter : plugin.getRequestFilters())
			if (type.isInstance(filter))
				return filter.filter(web.callbacks(plugin), web.request, (com.ibm.json.java.JSONArtifact) json);
		throw new AssertionError(type);
	}

	/**
	 * One add-item entry with Vendor null and Amount set to the given number, for example 5000 to
	 * draw the validation error.
	 */
	private static JSONArray addItemRequest(Object amount) throws IOException {
		return JSONArray.parse("[{\"criterias\":[{\"name\":\"Vendor\",\"value\":null},{\"name\":\"Amount\",\"value\":" + amount
				+ ",\"label\":\"Amount due\"}],\"childComponentValues\":null}]");
	}

	@Test
	public void addingAnItemTakesTheValuesOfTheEdsServiceIntoTheRequest() throws Exception {
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "template_name", "Invoice", "desktop", "default");
		JSONArray request = addItemRequest(50);
		// The criteria are changed in place: Vendor takes ACME from the service, while Amount
		// keeps 50 because the service sent no value for it.
		assertNull(filter(AddItemFilter.class, web, request));
		JSONArray criteria = (JSONArray) ((JSONObject) request.get(0)).get("criterias");
		assertEquals("ACME", ((JSONObject) criteria.get(0)).get("value"));
		assertEquals(50L, ((Number) ((JSONObject) criteria.get(1)).get("value")).longValue());

		// First comes the class list for the repository, then the POST for Invoice. That POST
		// carries the mode, the criteria renamed to symbolicName, and a client context built from
		// the desktop and the locale.
		assertEquals("GET /eds/types?repositoryId=p8repo", calls.get(0));
		JSONObject sent = JSONObject.parse(calls.get(1).substring(calls.get(1).indexOf('{')));
		assertTrue(calls.get(1), calls.get(1).startsWith("POST /eds/type/Invoice "));
		assertEquals("p8repo", sent.get("repositoryId"));
		assertEquals("finalNewObject", sent.get("requestMode"));
		assertEquals("[{\"symbolicName\":\"Vendor\",\"value\":null},{\"symbolicName\":\"Amount\",\"value\":50}]", sent.get("properties").toString());
		JSONObject context = (JSONObject) sent.get("clientContext");
		assertEquals("addItem", context.get("action"));
		assertEquals("default", context.get("desktop"));
		assertEquals("en", context.get("locale"));
	}

	@Test
	public void theClassListIsAskedOnceAndTheExternalDataIdentifierGoesBackOnTheNextCall() throws Exception {
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "template_name", "Invoice");
		filter(AddItemFilter.class, web, addItemRequest(1));
		filter(AddItemFilter.class, web, addItemRequest(2));
		// The three calls are one class list and two POSTs, so the list is not asked for again.
		// The second POST carries ext-1 from the first reply, while the first POST carried null.
		assertEquals(3, calls.size());
		assertTrue(calls.get(2), calls.get(2).contains("\"externalDataIdentifier\":\"ext-1\""));
		assertTrue(calls.get(1), calls.get(1).contains("\"externalDataIdentifier\":null"));
	}

	@Test
	public void aClassTheServiceDoesNotHandleIsLeftAlone() throws Exception {
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "template_name", "Memo");
		JSONArray request = addItemRequest(5000);
		assertNull(filter(AddItemFilter.class, web, request));
		// Memo is not in the list, so only the GET happens and Vendor stays null. The same request
		// without a repositoryId also comes back null.
		assertEquals(1, calls.size());
		assertNull(((JSONObject) ((JSONArray) ((JSONObject) request.get(0)).get("criterias")).get(0)).get("value"));
		assertNull(filter(AddItemFilter.class, new PluginWeb("template_name", "Invoice"), request));
	}

	@Test
	public void aValidationErrorOfTheServiceStopsTheRequestAndMarksTheProperty() throws Exception {
		JSONArray request = addItemRequest(5000);
		JSONObject response = filter(AddItemFilter.class, new PluginWeb("repositoryId", "p8repo", "template_name", "Invoice"), request);
		// Amount 5000 draws the validation reply: one error, with the Amount criterion at index 1
		// marked with the service's message.
		assertEquals(1, ((JSONArray) response.get("errors")).size());
		JSONObject amount = (JSONObject) ((JSONArray) response.get("criterias")).get(1);
		assertEquals("Above the limit of 1000", amount.get("customValidationError"));
	}

	@Test
	public void aFailingServiceGivesAnErrorResponseOrFailsTheRequestWhenRequired() throws Exception {
		JSONObject response = filter(AddItemFilter.class, new PluginWeb("repositoryId", "p8repo", "template_name", "Broken"), addItemRequest(1));
		// Status 500 for Broken gives an error response even though edsIsRequired is false.
		assertEquals(1, ((JSONArray) response.get("errors")).size());

		// Port 1 is not the test server. With edsIsRequired unset the request goes on with null;
		// with edsIsRequired true it gets one error.
		configure("{\"edsUrl\":\"http://localhost:1/eds\",\"edsRequestTimeout\":\"2\"}");
		assertNull(filter(AddItemFilter.class, new PluginWeb("repositoryId", "p8repo", "template_name", "Invoice"), addItemRequest(1)));
		configure("{\"edsUrl\":\"http://localhost:1/eds\",\"edsIsRequired\":\"true\"}");
		response = filter(AddItemFilter.class, new PluginWeb("repositoryId", "p8repo", "template_name", "Invoice"), addItemRequest(1));
		assertEquals(1, ((JSONArray) response.get("errors")).size());
	}

	@Test
	public void completingAStepAsksTheServiceForTheStepOfTheWorkClassSheetAndService() throws Exception {
		// The class name is built from workclassName Claims, sheetName "Main Sheet", the first
		// stepName Review and EDS_Service "Look Up", joined by dots with spaces turned into
		// underscores. That gives Claims.Main_Sheet.Review.Look_Up, a listed class, and the empty
		// Vendor at index 4 then takes ACME.
		JSONArray step = JSONArray.parse("[{\"name\":\"workclassName\",\"value\":\"Claims\"},{\"name\":\"sheetName\",\"value\":\"Main Sheet\"},"
				+ "{\"name\":\"stepName\",\"value\":[\"Review\"]},{\"name\":\"EDS_Service\",\"value\":\"Look Up\"},{\"name\":\"Vendor\",\"value\":\"\"}]");
		assertNull(filter(DispatchItemFilter.class, new PluginWeb("repositoryId", "p8repo"), step));
		assertTrue(calls.get(1), calls.get(1).startsWith("POST /eds/type/Claims.Main_Sheet.Review.Look_Up "));
		assertTrue(calls.get(1), calls.get(1).contains("\"action\":\"completeStep\""));
		assertEquals("ACME", ((JSONObject) step.get(4)).get("value"));
	}

	@Test
	public void aCheckInWithoutJsonBodyTakesTheCriteriaParameter() throws Exception {
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "template_name", "Invoice", "docid", "{D1}", "criterias", "[{\"name\":\"Vendor\",\"value\":\"x\"}]");
		// With no JSON body, the criteria come from the criterias request parameter. docid makes
		// the mode finalExistingObject with objectId {D1}.
		assertNull(filter(CheckinFilter.class, web, null));
		assertTrue(calls.get(1), calls.get(1).contains("\"requestMode\":\"finalExistingObject\"") && calls.get(1).contains("\"objectId\":\"{D1}\"")
				&& calls.get(1).contains("\"action\":\"checkIn\"") && calls.get(1).contains("\"value\":\"x\""));
	}

	@Test
	public void theUpdateObjectTypeApiReturnsTheServicePropertiesForAHandledClassOnly() throws Exception {
		UpdateObjectTypeAPI api = (UpdateObjectTypeAPI) plugin.getPluginAPIs()[0];
		assertEquals("updateObjectType", api.getId());
		PluginWeb web = new PluginWeb("repositoryId", "p8repo");
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put("Vendor", null);
		Map<String, String> context = Collections.singletonMap("role", "clerk");
		// The arguments are, in order, the repositoryId, class, object id, mode, properties and
		// client context. The role=clerk entry reaches the POST, and the result lists the
		// service's properties with Vendor first.
		JSONArray result = (JSONArray) api.execute(web.callbacks(plugin), web.request, new Object[] { "p8repo", "Invoice", null, "initialNewObject", properties, context });
		assertEquals("ACME", ((JSONObject) result.get(0)).get("value"));
		assertTrue(calls.get(1), calls.get(1).contains("\"role\":\"clerk\"") && calls.get(1).contains("\"requestMode\":\"initialNewObject\""));
		// Memo is not listed, so the API returns null.
		assertNull(api.execute(web.callbacks(plugin), web.request, new Object[] { "p8repo", "Memo", null, "initialNewObject", properties, null }));
	}

	/** The service the start runs (stubs/plugin-hosts): the rules of its rules file, a choice list chosen by the master's value. */
	@Test
	public void theServiceOfTheStartAnswersTheRulesItHolds() throws Exception {
		// The plug-in is pointed at the sampleEDSService of ExternalDataService on its own PORT.
		// The assertions read the second, third and fourth returned properties for Company GLOBEX.
		ExternalDataService.start();
		configure("http://localhost:" + ExternalDataService.PORT + "/sampleEDSService");
		UpdateObjectTypeAPI api = (UpdateObjectTypeAPI) plugin.getPluginAPIs()[0];
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put("Company", "GLOBEX");
		properties.put("CustomerNumber", "12");
		PluginWeb web = new PluginWeb("repositoryId", "p8repo");
		JSONArray result = (JSONArray) api.execute(web.callbacks(plugin), web.request,
				new Object[] { "p8repo", "CustomerDossier", null, "initialNewObject", properties, Collections.emptyMap() });
		assertEquals("East", ((JSONObject) ((JSONArray) ((JSONObject) ((JSONObject) result.get(1)).get("choiceList")).get("choices")).get(0)).get("displayName"));
		assertEquals("Six digits, for example 012345", ((JSONObject) result.get(2)).get("customValidationError"));
		assertEquals("New", ((JSONObject) result.get(3)).get("value"));
	}

	@Test
	public void theUpdateObjectTypeApiSendsTheObjectIdOfAnExistingObject() throws Exception {
		UpdateObjectTypeAPI api = (UpdateObjectTypeAPI) plugin.getPluginAPIs()[0];
		PluginWeb web = new PluginWeb("repositoryId", "p8repo");
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put("Vendor", "x");
		// For an existing object, the id {D7} is sent as objectId in the POST.
		api.execute(web.callbacks(plugin), web.request, new Object[] { "p8repo", "Invoice", "{D7}", "initialExistingObject", properties, null });
		assertTrue(calls.get(1), calls.get(1).contains("\"objectId\":\"{D7}\""));
	}
}
