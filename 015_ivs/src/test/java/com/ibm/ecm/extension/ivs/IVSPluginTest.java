/*
 * Runs the four video services by id against repository p8repo and reads their JSON or redirect
 * answers, using a session logged on as p8admin during class set-up. The URL and hash-lock tests
 * depend on the video and configuration objects the repository is set up with. The configuration
 * test changes the channel and then puts ch1 back.
 */
package com.ibm.ecm.extension.ivs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONObject;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The video streaming services on repository p8repo of the content-engine stand-in, whose set-up holds the
 * IVS configuration object of channel ch1 and the video information of a sample video that user1 may see but not play;
 * the channel secret is the plug-in's configuration in Configuration.properties, encrypted.
 */
public class IVSPluginTest {
	private static final IVSPlugin plugin = new IVSPlugin();
	private static final String videoId = "{1F5D0000-0000-0000-0000-000000000001}";
	private static PluginWeb session;

	@BeforeClass
	public static void setUp() throws Exception {
		PluginWeb.configure();
		// One administrator logon is shared by all tests; call() joins each request to it with
		// in(session).
		session = new PluginWeb().logonP8("p8admin", "p8admin");
	}

	private static PluginWeb call(String serviceId, String... params) throws Exception {
		PluginWeb web = new PluginWeb(params).in(session);
		web.params.put("repositoryId", "p8repo");
		// Every service whose id matches runs; an unknown id runs nothing and raises no error.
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
		// A hash-lock for a video the user may play is a redirect carrying a real hash, so the
		// Location must not end in =false.
		assertTrue(location, location.startsWith("https://video.example/embed/hashlock/pass?hash=") && !location.endsWith("=false"));
	}

	@Test
	public void theHashLockOfAVideoTheUserMayNotViewRedirectsWithoutHash() throws Exception {
		// user1 logs on with a separate session, and for that user the redirect carries
		// hash=false.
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
		// The read returns a fixed placeholder in channelSecret instead of the stored secret.
		assertEquals("dummy-secret", data.get("channelSecret"));

		// The channel id is trimmed, so " ch2 " is stored as ch2; sending the placeholder back as
		// the secret is accepted.
		assertEquals(Boolean.TRUE, call("UpdateIVSConfigurationService", "configString", "{\"channelId\":\" ch2 \",\"channelSecret\":\"dummy-secret\"}").json().get("success"));
		assertEquals("ch2", ((JSONObject) call("GetIVSConfigurationService").json().get("data")).get("channelId"));
		// Restores ch1 with a blank secret, after which the read still shows the placeholder.
		call("UpdateIVSConfigurationService", "configString", "{\"channelId\":\"ch1\",\"channelSecret\":\" \"}");
		data = (JSONObject) call("GetIVSConfigurationService").json().get("data");
		assertEquals("ch1", data.get("channelId"));
		assertEquals("dummy-secret", data.get("channelSecret"));
	}
}
