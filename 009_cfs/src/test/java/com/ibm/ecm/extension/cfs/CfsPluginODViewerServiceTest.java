package com.ibm.ecm.extension.cfs;

import static org.junit.Assert.assertEquals;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginWeb;

import org.junit.Test;

/**
 * CFS-01: the OD viewer service on a document of repository p8repo (the content-engine stand-in). The
 * stand-in has no fixed storage areas on an OD server, so only documents held by the content engine
 * itself can be asked for: the service must refuse them.
 */
public class CfsPluginODViewerServiceTest {

	@Test
	public void aDocumentThatIsNotFederatedFromOdIsRefused() throws Exception {
		PluginWeb.configure();
		CfsPlugin plugin = new CfsPlugin();
		PluginWeb session = new PluginWeb().logonP8("p8admin", "p8admin");
		PluginServiceCallbacks callbacks = session.callbacks(plugin);
		callbacks.saveConfiguration("{\"user\":\"oduser\",\"password\":\"odpw\"}");
		UserContext.get().pushSubject(callbacks.getP8Subject("p8repo"));
		Document document;
		try {
			document = Factory.Document.createInstance(callbacks.getP8ObjectStore("p8repo"), "Document");
			document.getProperties().putValue("DocumentTitle", "statement");
			document.save(RefreshMode.REFRESH);
		} finally {
			UserContext.get().popSubject();
		}

		PluginService service = plugin.getServices()[0];
		assertEquals("cfsPluginODViewerService", service.getId());
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "docid", "Document,OS1," + document.get_Id(), "vsId", document.get_VersionSeries().get_Id().toString(),
				"version", "current").in(session);
		service.execute(web.callbacks(plugin), web.request, web.response);
		assertEquals("{\"errorMessage\":\"Unable to open Non Federated Content Manager OnDemand content.\"}", web.out.toString());
	}
}
