package com.ibm.ecm.extension.iccViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginWeb;

import org.junit.BeforeClass;
import org.junit.Test;

/** The viewer's service (configuration pane APIs and openViewer), called as the web app calls it. */
public class ICCViewerPluginTest {
	private static final ICCViewerPlugin plugin = new ICCViewerPlugin();
	private static final String P8_DOC = "/navigator/jaxrs/p8/getDocument?docid=Document%2COS1%2C%7BA1B2%7D&objectStoreName=OS1&repositoryId=p8repo";

	@BeforeClass
	public static void configure() throws Exception {
		PluginWeb.configure();
	}

	private static PluginWeb call(String... params) throws Exception {
		PluginService service = plugin.getServices()[0];
		assertEquals("ICCViewerService", service.getId());
		PluginWeb web = new PluginWeb(params);
		service.execute(web.callbacks(plugin), web.request, web.response);
		return web;
	}

	@Test
	public void theViewerPostsTheArchivedItemToViewItemWithTheConfiguredAccount() throws Exception {
		String configuration = "{\"iccURL\":\"https://icc.example/AFUWeb\",\"iccConnector\":\"P8Connector\",\"iccUser\":\"svc\",\"iccPassword\":\"p<w\"}";
		call("api", "setConfiguration", "configuration", configuration);
		assertEquals(configuration, call("api", "getConfiguration").out.toString());

		assertTrue(plugin.getViewers()[0].getLaunchUrlPattern().contains("plugin=ICCViewerPlugin&action=ICCViewerService&api=openViewer"));
		PluginWeb web = call("api", "openViewer", "serverType", "p8", "docUrl", P8_DOC);
		String html = web.out.toString();
		assertEquals("text/html", web.contentType);
		assertTrue(html, html.startsWith("<form id=\"_iccViewerForm\" action=\"https://icc.example/AFUWeb/ViewItem.do\" method=\"POST\">"));
		for (String field : new String[] { "userid\" value=\"svc", "pwd\" value=\"p&lt;w", "ICCConnector\" value=\"P8Connector",
				"p8ObjectStore\" value=\"OS1", "reposID\" value=\"{A1B2}" })
			assertTrue(html, html.contains("<input type=\"hidden\" name=\"" + field + "\">"));
	}

	@Test
	public void aCmItemIsPostedByItsDocidWithoutConnectorOrAccount() throws Exception {
		call("api", "setConfiguration", "configuration", "{\"iccURL\":\"http://icc\"}");
		String html = call("api", "openViewer", "serverType", "CM", "docUrl", "/x?docid=A1001001A%20B&repositoryId=cmrepo").out.toString();
		assertTrue(html, html.contains("name=\"reposID\" value=\"A1001001A B\""));
		assertTrue(html, html.contains("name=\"userid\" value=\"\""));
		assertTrue(html, !html.contains("ICCConnector") && !html.contains("p8ObjectStore"));
	}

	@Test
	public void anUnconfiguredViewerOrAnotherServerTypeFails() throws Exception {
		call("api", "setConfiguration", "configuration", "{\"iccUser\":\"svc\"}");
		expectFailure("The ICC Viewer has not been configured.", "serverType", "p8");
		call("api", "setConfiguration", "configuration", "{\"iccURL\":\"http://icc\"}");
		expectFailure("Unsupported server type: od", "serverType", "od");
	}

	private static void expectFailure(String message, String... params) throws Exception {
		try {
			call("api", "openViewer", params[0], params[1], "docUrl", P8_DOC);
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}
}
