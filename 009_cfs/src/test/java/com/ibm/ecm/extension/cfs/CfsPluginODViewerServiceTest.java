package com.ibm.ecm.extension.cfs;

import static org.junit.Assert.assertEquals;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONObject;

import org.junit.Test;

/**
 * The OD viewer service on documents of repository p8repo (the content-engine stand-in). Its object
 * store OS1 holds a document federated from the OD stand-in (server localhost): the service logs on to the last
 * repository on that server (odrepo, or one the web app's tests added) with the plug-in's user and answers with
 * the OD document; a document the content engine holds itself is refused.
 */
public class CfsPluginODViewerServiceTest {

	@Test
	public void theFederatedDocumentIsOpenedOnItsOdServerAndAnOwnDocumentIsRefused() throws Exception {
		PluginWeb.configure();
		CfsPlugin plugin = new CfsPlugin();
		PluginWeb session = new PluginWeb().logonP8("p8admin", "p8admin");
		PluginServiceCallbacks callbacks = session.callbacks(plugin);
		callbacks.saveConfiguration("{\"user\":\"oduser\",\"password\":\"odpw\"}");
		PluginService service = plugin.getServices()[0];
		assertEquals("cfsPluginODViewerService", service.getId());

		JSONObject answer = JSONObject.parse(view(plugin, service, session, "{C0D0F1ED-0000-0000-0000-000000000003}", null));
		assertEquals("od", ((JSONObject) answer.get("repository")).get("type"));
		JSONObject item = (JSONObject) answer.get("item");
		assertEquals(answer.toString(), "5001-1", item.get("id"));
		assertEquals("Statements", item.get("template"));
		assertEquals("5001", item.get("appGroupId"));
		assertEquals("application/line", item.get("mimetype"));

		UserContext.get().pushSubject(callbacks.getP8Subject("p8repo"));
		Document document;
		try {
			document = Factory.Document.createInstance(callbacks.getP8ObjectStore("p8repo"), "Document");
			document.getProperties().putValue("DocumentTitle", "statement");
			document.save(RefreshMode.REFRESH);
		} finally {
			UserContext.get().popSubject();
		}
		assertEquals("{\"errorMessage\":\"Unable to open Non Federated Content Manager OnDemand content.\"}",
				view(plugin, service, session, document.get_Id().toString(), document.get_VersionSeries().get_Id().toString()));
	}

	private static String view(CfsPlugin plugin, PluginService service, PluginWeb session, String id, String vsId) throws Exception {
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "docid", "Document,OS1," + id, "vsId", vsId, "version", vsId == null ? null : "current").in(session);
		service.execute(web.callbacks(plugin), web.request, web.response);
		return web.out.toString();
	}
}
