/*
 * Drives the viewer plug-in's single service the way the web app does, choosing the operation with
 * the api parameter. setConfiguration and getConfiguration store and read a JSON configuration.
 * openViewer answers with an HTML form that posts an archived item to ViewItem.do under the
 * configured URL. The configuration persists between tests, so each test first saves the one it
 * needs through adminCall, whose session carries an administrator's container logon. Plain call()
 * has no logon, and expectFailure checks the exception messages of openViewer.
 */
package com.ibm.ecm.extension.iccViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.ecm.struts.actions.authentication.ContainerLogonAction;
import com.ibm.ecm.util.ContainerConnection;
import com.ibm.json.java.JSONObject;
import com.sun.security.auth.UserPrincipal;

import java.util.Hashtable;

import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The viewer's service (configuration pane APIs and openViewer), called as the web app calls it. */
public class ICCViewerPluginTest {
	private static final ICCViewerPlugin plugin = new ICCViewerPlugin();
	/**
	 * The URL-encoded docid holds the class, object store and id separated by commas; openViewer
	 * is expected to take OS1 and {A1B2} from it.
	 */
	private static final String P8_DOC = "/navigator/jaxrs/p8/getDocument?docid=Document%2COS1%2C%7BA1B2%7D&objectStoreName=OS1&repositoryId=p8repo";

	@BeforeClass
	public static void configure() throws Exception {
		PluginWeb.configure();
	}

	private static PluginWeb call(String... params) throws Exception {
		return call(new PluginWeb(params));
	}

	/** A call in a session that the administrator p8admin logged on to through the container. */
	private static PluginWeb adminCall(String... params) throws Exception {
		PluginWeb web = new PluginWeb(params);
		web.params.put("desktop", "default");
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal("p8admin"));
		// Connections are keyed by user id and grouped per desktop under the CONTAINERS session
		// key; the desktop parameter selects default, so the service finds the p8admin connection.
		Hashtable<String, Object> connections = new Hashtable<String, Object>();
		connections.put("p8admin", new ContainerConnection(web.request, "p8admin", subject, false, "jetty"));
		Hashtable<String, Object> desktops = new Hashtable<String, Object>();
		desktops.put("default", connections);
		web.session.put(ContainerLogonAction.CONTAINERS, desktops);
		return call(web);
	}

	private static PluginWeb call(PluginWeb web) throws Exception {
		PluginService service = plugin.getServices()[0];
		// Checked on every call so that all tests fail early if the first service is no longer
		// this one.
		assertEquals("ICCViewerService", service.getId());
		service.execute(web.callbacks(plugin), web.request, web.response);
		return web;
	}

	@Test
	public void theViewerPostsTheArchivedItemToViewItemWithTheConfiguredAccount() throws Exception {
		// The password contains a < so the form can be checked for HTML escaping of field values.
		String configuration = "{\"iccURL\":\"https://icc.example/AFUWeb\",\"iccConnector\":\"P8Connector\",\"iccUser\":\"svc\",\"iccPassword\":\"p<w\"}";
		adminCall("api", "setConfiguration", "configuration", configuration);
		// An administrator reads the configuration back exactly as it was saved, password
		// included.
		assertEquals(configuration, adminCall("api", "getConfiguration").out.toString());

		assertTrue(plugin.getViewers()[0].getLaunchUrlPattern().contains("plugin=ICCViewerPlugin&action=ICCViewerService&api=openViewer"));
		PluginWeb web = call("api", "openViewer", "serverType", "p8", "docUrl", P8_DOC);
		String html = web.out.toString();
		assertEquals("text/html", web.contentType);
		assertTrue(html, html.startsWith("<form id=\"_iccViewerForm\" action=\"https://icc.example/AFUWeb/ViewItem.do\" method=\"POST\">"));
		// Each entry closes the name attribute and opens value, so contains() matches a whole
		// hidden input; the password must appear escaped as p&lt;w.
		for (String field : new String[] { "userid\" value=\"svc", "pwd\" value=\"p&lt;w", "ICCConnector\" value=\"P8Connector",
				"p8ObjectStore\" value=\"OS1", "reposID\" value=\"{A1B2}" })
			assertTrue(html, html.contains("<input type=\"hidden\" name=\"" + field + "\">"));
	}

	@Test
	public void aCmItemIsPostedByItsDocidWithoutConnectorOrAccount() throws Exception {
		adminCall("api", "setConfiguration", "configuration", "{\"iccURL\":\"http://icc\"}");
		// For serverType CM the docid is URL-decoded, with %20 becoming a space, and used whole as
		// reposID.
		String html = call("api", "openViewer", "serverType", "CM", "docUrl", "/x?docid=A1001001A%20B&repositoryId=cmrepo").out.toString();
		assertTrue(html, html.contains("name=\"reposID\" value=\"A1001001A B\""));
		// With no account configured, the userid field is still present, with an empty value.
		assertTrue(html, html.contains("name=\"userid\" value=\"\""));
		assertTrue(html, !html.contains("ICCConnector") && !html.contains("p8ObjectStore"));
	}

	@Test
	public void anUnconfiguredViewerOrAnotherServerTypeFails() throws Exception {
		adminCall("api", "setConfiguration", "configuration", "{\"iccUser\":\"svc\"}");
		// Without iccURL the viewer counts as unconfigured, even though a user is set.
		expectFailure("The ICC Viewer has not been configured.", "serverType", "p8");
		adminCall("api", "setConfiguration", "configuration", "{\"iccURL\":\"http://icc\"}");
		// With a URL configured, the server type od is refused with a message naming it.
		expectFailure("Unsupported server type: od", "serverType", "od");
	}

	@Test
	public void onlyTheAdministratorChangesTheConfiguration() throws Exception {
		adminCall("api", "setConfiguration", "configuration", "{\"iccURL\":\"http://icc\"}");
		try {
			// Without the container logon the save throws, and the getConfiguration below confirms
			// the stored value is unchanged.
			call("api", "setConfiguration", "configuration", "{\"iccURL\":\"http://elsewhere\"}");
			fail();
		} catch (Exception e) {
			assertEquals("You do not have administrator access to the application.", e.getMessage());
		}
		assertEquals("{\"iccURL\":\"http://icc\"}", adminCall("api", "getConfiguration").out.toString());
	}

	@Test
	public void aPlainUserGetsTheConfigurationWithoutTheServiceAccountPassword() throws Exception {
		adminCall("api", "setConfiguration", "configuration", "{\"iccURL\":\"http://icc\",\"iccUser\":\"svc\",\"iccPassword\":\"pw\"}");
		JSONObject configuration = JSONObject.parse(call("api", "getConfiguration").out.toString());
		assertEquals("http://icc", configuration.get("iccURL"));
		assertEquals("svc", configuration.get("iccUser"));
		// A caller without administrator access gets every field except iccPassword.
		assertTrue(configuration.toString(), !configuration.containsKey("iccPassword"));
	}

	private static void expectFailure(String message, String... params) throws Exception {
		try {
			// Always opens the P8 document; params supplies only the serverType pair.
			call("api", "openViewer", params[0], params[1], "docUrl", P8_DOC);
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
