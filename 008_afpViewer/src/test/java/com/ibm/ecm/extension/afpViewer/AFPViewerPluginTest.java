/*
 * Calls the AFP viewer plug-in's service as its launch URL does, through a PluginWeb that collects
 * the status, content type and output. open builds a new plug-in, checks that its first viewer's
 * launch URL names the AFPViewerService openViewer api, and runs that service with the given
 * docUrl and the request token tok1. The tests then check the self-submitting HTML form built from
 * docUrl, the 400 answer for document URLs that are not local, and the empty output for any other
 * api.
 */
package com.ibm.ecm.extension.afpViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginWeb;

import org.junit.Test;

/** The viewer's service, called as the viewer's launch URL calls it (api=openViewer&docUrl=...). */
public class AFPViewerPluginTest {

	private static PluginWeb open(String docUrl) throws Exception {
		AFPViewerPlugin plugin = new AFPViewerPlugin();
		assertTrue(plugin.getViewers()[0].getLaunchUrlPattern().contains("plugin=AFPViewerPlugin&action=AFPViewerService&api=openViewer"));
		PluginService service = plugin.getServices()[0];
		assertEquals("AFPViewerService", service.getId());
		// The request's security_token is tok1. The form carries it in place of the token inside
		// docUrl.
		PluginWeb web = new PluginWeb("api", "openViewer", "docUrl", docUrl, "security_token", "tok1");
		service.execute(web.callbacks(plugin), web.request, web.response);
		return web;
	}

	@Test
	public void theViewerPostsTheDocumentParametersWithTheTransformToTheDocumentUrl() throws Exception {
		// The docUrl's path becomes the form action, and each query parameter becomes a hidden
		// input. a%26b is decoded to a&b and then HTML-escaped as a&amp;b, and transform=plugin is
		// added.
		PluginWeb web = open("/navigator/jaxrs/od/getDocument?docid=a%26b&repositoryId=odrepo&security_token=old");
		String html = web.out.toString();
		assertEquals("text/html", web.contentType);
		assertTrue(html, html.startsWith("<form id=\"_afpViewerForm\" action=\"/navigator/jaxrs/od/getDocument\" method=\"POST\">"));
		assertTrue(html, html.contains("<input type=\"hidden\" name=\"docid\" value=\"a&amp;b\">"));
		assertTrue(html, html.contains("<input type=\"hidden\" name=\"repositoryId\" value=\"odrepo\">"));
		assertTrue(html, html.contains("<input type=\"hidden\" name=\"transform\" value=\"plugin\">"));
		assertTrue(html, html.contains("<input type=\"hidden\" name=\"security_token\" value=\"tok1\">"));
		assertTrue(html, html.endsWith("form.submit(); }</script>"));
	}

	@Test
	public void aDocumentUrlOfAnotherServerOrSchemeIsRefusedAndThisHostIsAcceptedInAnyCase() throws Exception {
		// Another host, a scheme-relative URL, a javascript scheme or a host with a space each
		// give 400 and no output.
		for (String url : new String[] { "http://evil.example/x?docid=1", "//evil.example/x", "javascript:alert(1)", "http://bad host/" }) {
			PluginWeb web = open(url);
			assertEquals(url, 400, web.status);
			assertEquals(url, "", web.out.toString());
		}
		// A scheme and host in upper or mixed case are still taken as local. The action keeps the
		// case as given, and %22%3E is decoded to "> and then escaped.
		PluginWeb web = open("HTTPS://LocalHost:9443/navigator/x?p=%22%3E");
		assertEquals(200, web.status);
		assertTrue(web.out.toString(), web.out.toString().contains("action=\"HTTPS://LocalHost:9443/navigator/x\""));
		assertTrue(web.out.toString(), web.out.toString().contains("name=\"p\" value=\"&quot;&gt;\""));
	}

	@Test
	public void anotherApiWritesNothing() throws Exception {
		AFPViewerPlugin plugin = new AFPViewerPlugin();
		// Only the openViewer api writes output. Here nothing is written and no content type is
		// set.
		PluginWeb web = new PluginWeb("api", "getConfiguration", "docUrl", "/x");
		plugin.getServices()[0].execute(web.callbacks(plugin), web.request, web.response);
		assertEquals("", web.out.toString());
		assertEquals(null, web.contentType);
	}
}
