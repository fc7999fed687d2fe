package com.ibm.ecm.extension.ivs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONObject;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IVS-01..03: the video streaming services on repository p8repo of the content-engine stand-in, which
 * holds the IVS configuration object and the video information object of a video document; the channel
 * secret is the plug-in's configuration in Configuration.properties, encrypted.
 */
public class IVSPluginTest {
	private static final IVSPlugin plugin = new IVSPlugin();
	private static PluginWeb session;
	private static String videoId;

	@BeforeClass
	public static void setUp() throws Exception {
		PluginWeb.configure();
		session = new PluginWeb().logonP8("p8admin", "p8admin");
		PluginServiceCallbacks callbacks = session.callbacks(plugin);
		ObjectStore os = callbacks.getP8ObjectStore("p8repo");
		UserContext.get().pushSubject(callbacks.getP8Subject("p8repo"));
		try {
			// a video user1 may see but not play (no view-content right)
			Document video = Factory.Document.createInstance(os, "Document");
			video.getProperties().putValue("DocumentTitle", "loan-interview.mp4");
			AccessPermissionList permissions = Factory.AccessPermission.createList();
			AccessPermission read = Factory.AccessPermission.createInstance();
			read.set_GranteeName("user1");
			read.set_AccessType(AccessType.ALLOW);
			read.set_AccessMask(AccessRight.READ.getValue());
			permissions.add(read);
			video.set_Permissions(permissions);
			video.save(RefreshMode.REFRESH);
			videoId = video.get_Id().toString();
			CmAbstractPersistable configuration = Factory.CmAbstractPersistable.createInstance(os, "IVSConfiguration");
			configuration.getProperties().putValue("IVSConfigurationData",
					"{\"global\":{\"channelId\":\"ch1\",\"evsUrl\":\"https://video.example\",\"channelSecret\":\"set\"}}");
			configuration.save(RefreshMode.REFRESH);
			CmAbstractPersistable info = Factory.CmAbstractPersistable.createInstance(os, "IBMVideoInfo");
			info.getProperties().putValue("IVSSourceDocument", video);
			info.getProperties().putValue("IVSChannelID", "ch1");
			info.getProperties().putValue("IVSVideoID", "v43");
			info.getProperties().putValue("IVSVideoStatus", "complete");
			info.save(RefreshMode.REFRESH);
		} finally {
			UserContext.get().popSubject();
		}
	}

	private static PluginWeb call(String serviceId, String... params) throws Exception {
		PluginWeb web = new PluginWeb(params).in(session);
		web.params.put("repositoryId", "p8repo");
		for (PluginService service : plugin.getServices())
			if (service.getId().equals(serviceId))
				service.execute(web.callbacks(plugin), web.request, web.response);
		return web;
	}

	@Test
	public void thePlayerUrlAndTheHashLockOfAVideo() throws Exception {
		JSONObject data = (JSONObject) call("GetIVSUrlService", "documentId", videoId).json().get("data");
		assertEquals("https://video.example/embed/recorded/v43", data.get("url"));
		assertEquals("complete", data.get("videoStatus"));
		String location = call("CreateIVSHashlockService", "ustreamContentId", "v43").headers.get("Location");
		assertTrue(location, location.startsWith("https://video.example/embed/hashlock/pass?hash=") && !location.endsWith("=false"));
	}

	@Test
	public void theHashLockOfAVideoTheUserMayNotViewRedirectsWithoutHash() throws Exception {
		PluginWeb web = new PluginWeb("repositoryId", "p8repo", "ustreamContentId", "v43").in(new PluginWeb().logonP8("user1", "password1"));
		for (PluginService service : plugin.getServices())
			if (service.getId().equals("CreateIVSHashlockService"))
				service.execute(web.callbacks(plugin), web.request, web.response);
		assertEquals("https://video.example/embed/hashlock/pass?hash=false", web.headers.get("Location"));
	}

	@Test
	public void theConfigurationShowsNoSecretAndAnUpdateKeepsTheSecretWhenGivenItsPlaceholder() throws Exception {
		JSONObject data = (JSONObject) call("GetIVSConfigurationService").json().get("data");
		assertEquals("ch1", data.get("channelId"));
		assertEquals("dummy-secret", data.get("channelSecret"));

		assertEquals(Boolean.TRUE, call("UpdateIVSConfigurationService", "configString", "{\"channelId\":\" ch2 \",\"channelSecret\":\"dummy-secret\"}").json().get("success"));
		assertEquals("ch2", ((JSONObject) call("GetIVSConfigurationService").json().get("data")).get("channelId"));
		call("UpdateIVSConfigurationService", "configString", "{\"channelId\":\"ch1\",\"channelSecret\":\" \"}");
		data = (JSONObject) call("GetIVSConfigurationService").json().get("data");
		assertEquals("ch1", data.get("channelId"));
		assertEquals("dummy-secret", data.get("channelSecret"));
	}
}
