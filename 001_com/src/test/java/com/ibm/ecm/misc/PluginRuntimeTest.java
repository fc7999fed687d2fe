/*
 * Tests the plug-in runtime over HTTP through WebApp clients. The class-level setup logs an
 * administrator on, installs ApiTestPlugin and adds a repository configuration "apitestrepo" of
 * type apitest. The teardown deletes that configuration and then uninstalls the plug-in, reversing
 * the setup order. Tests call plug-in services by three routes, fetch its web resources, run a
 * repository-type action, and check the cancel and logoff hooks. The admin client is shared by all
 * tests, and tests that need an ordinary user log on a fresh client.
 */
package com.ibm.ecm.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecm.WebApp;
import com.ibm.ecm.api.ApiTestPlugin;
import com.ibm.ecm.extension.Plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in runtime with the test plug-in (ApiTestPlugin) and a repository
 * "apitestrepo" of its repository type.
 */
public class PluginRuntimeTest {
	/**
	 * Path of the plug-in's script as served by getResource; one test requests it directly and
	 * another adds the ".jgz" suffix to get the precompressed copy.
	 */
	static final String SCRIPT = "../plugin/ApiTestPlugin/getResource/ApiTestPlugin.js";
	/**
	 * Shared across all tests and the teardown. Headers set on it persist between requests, so a
	 * test that sets one must clear it afterwards.
	 */
	static WebApp.Client admin;

	@BeforeClass
	public static void install() throws Exception {
		admin = WebApp.client();
		admin.post("logon", "desktop", "default", "userid", "p8admin", "password", "p8admin");
		ApiTestPlugin.install(admin);
		admin.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "add", "configuration", "RepositoryConfig",
				"id", "apitestrepo", "json_post", "{\"name\":\"API test repository\",\"type\":\"apitest\",\"useSSO\":true}");
	}

	@AfterClass
	public static void uninstall() throws Exception {
		// Undoes install in reverse order: the repository configuration goes first, then the
		// plug-in that provides its type.
		admin.post("admin/configuration", "application", "navigator", "desktop", "default", "action", "delete", "configuration", "RepositoryConfig",
				"id", "apitestrepo");
		ApiTestPlugin.uninstall(admin);
	}

	/** A logged-on user of the default desktop. */
	static WebApp.Client user() throws Exception {
		// A new client per call, so the user's session is separate from the admin session.
		WebApp.Client user = WebApp.client();
		user.post("logon", "desktop", "default", "userid", "user1", "password", "password1");
		return user;
	}

	@Test
	public void invokesAServiceOfThePlugin() throws Exception {
		WebApp.Client user = user();
		WebApp.Reply reply = user.get("plugin", "desktop", "default", "plugin", "ApiTestPlugin", "action", "apiEcho", "repositoryId", "p8repo", "text",
				"misc01");
		// The raw reply body is the assertion message, so a failure shows what the server
		// answered.
		assertEquals(reply.body, "misc01", reply.json().get("text"));
		assertEquals("user1", reply.json().get("user"));
		// The same service through the plugin/<plugin>/<service> path and through the legacy
		// plugin.do path must give a byte-identical body.
		assertEquals(reply.body, user.post("plugin/ApiTestPlugin/apiEcho", "desktop", "default", "repositoryId", "p8repo", "text", "misc01").body);
		assertEquals(reply.body, user.get("../plugin.do", "desktop", "default", "plugin", "ApiTestPlugin", "action", "apiEcho", "repositoryId", "p8repo",
				"text", "misc01").body);
	}

	@Test
	public void aPluginLoadedFromAStreamLoadsItsClassAgainAndFindsNoOther() throws Exception {
		// Builds an in-memory jar holding only the ApiTestPlugin class file, with a manifest whose
		// Plugin-Class names that class.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Plugin-Class", ApiTestPlugin.class.getName());
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		JarOutputStream out = new JarOutputStream(jar, manifest);
		// Entry name derived from the class name, e.g. com.ibm.ecm.api.ApiTestPlugin becomes
		// com/ibm/ecm/api/ApiTestPlugin.class.
		String entry = ApiTestPlugin.class.getName().replace('.', '/') + ".class";
		out.putNextEntry(new JarEntry(entry));
		out.write(IOUtils.toByteArray(ApiTestPlugin.class.getClassLoader().getResourceAsStream(entry)));
		out.close();
		Plugin plugin = Plugin.getPluginViaStream(new ByteArrayInputStream(jar.toByteArray()));
		// Asking the plug-in's own loader for the class by name must return the very class of the
		// loaded instance.
		assertEquals(plugin.getClass(), plugin.getClass().getClassLoader().loadClass(ApiTestPlugin.class.getName()));
		try {
			// A class that is not in the jar must raise ClassNotFoundException; if it loads,
			// fail() ends the test.
			plugin.getClass().getClassLoader().loadClass("com.example.NoSuchClass");
			fail();
		} catch (ClassNotFoundException e) {
		}
	}

	@Test
	public void fetchesAResourceOfThePlugin() throws Exception {
		WebApp.Reply script = admin.get(SCRIPT);
		assertTrue(script.body, script.body.contains("return \"ApiTestPlugin\""));
		assertEquals("text/javascript", script.header("Content-Type"));
		assertEquals("private, max-age=86400", script.header("Cache-Control"));
		// A conditional request carrying the first reply's Last-Modified must get 304 Not
		// Modified.
		assertEquals(304, admin.header("If-Modified-Since", script.header("Last-Modified")).get(SCRIPT).status);
		// Clears the persistent header so later admin requests are unconditional again.
		admin.header("If-Modified-Since", null);
		assertEquals(script.body, admin.get("plugin", "desktop", "default", "plugin", "ApiTestPlugin", "action", "getResource", "resource",
				"ApiTestPlugin.js").body);
	}

	@Test
	public void aResourceOutsideTheWebContentIsNotServed() throws Exception {
		// A resource name that climbs out of the web content with "../" gets an empty body.
		assertEquals("", admin.get("plugin", "desktop", "default", "plugin", "ApiTestPlugin", "action", "getResource", "resource",
				"../ApiTestPlugin.class").body);
	}

	@Test
	public void aFailingServiceAnswers599() throws Exception {
		WebApp.Reply reply = admin.get("plugin", "desktop", "default", "plugin", "ApiTestPlugin", "action", "apiFail");
		assertEquals(599, reply.status);
		assertTrue(reply.body, reply.body.contains("apiFail failed"));
	}

	@Test
	public void runsAnActionOfThePluginsRepositoryType() throws Exception {
		WebApp.Reply reply = user().get("pluginRepository", "application", "navigator", "desktop", "default", "repositoryType", "apitest", "action",
				"echo", "repositoryId", "apitestrepo", "respositoryId", "apitestrepo");
		assertEquals(reply.body, "echo", reply.json().get("action"));
		assertEquals("API test repository", reply.json().get("repository"));
	}

	@Test
	public void cancelsARunningRequestOfTheSession() throws Exception {
		WebApp.Client user = WebApp.client();
		WebApp.Reply logon = user.post("logon", "desktop", "default", "userid", "user1", "password", "password1");
		// Extracts the session cookie from Set-Cookie; the pattern stops at ";" or ",", so
		// "JSESSIONID=abc; Path=/" yields "JSESSIONID=abc".
		Matcher session = Pattern.compile("JSESSIONID=[^;,]+").matcher(logon.header("Set-Cookie"));
		session.find();
		// A second client joins the same session by sending the cookie and security token.
		// Navigator-seqId tags its requests with misc08, the id the cancel call names.
		final WebApp.Client sameSession = WebApp.client().header("Cookie", session.group())
				.header("security_token", (String) logon.json().get("security_token")).header("Navigator-seqId", "misc08");
		FutureTask<WebApp.Reply> waiting = new FutureTask<WebApp.Reply>(new Callable<WebApp.Reply>() {
			public WebApp.Reply call() throws Exception {
				return sameSession.get("plugin", "desktop", "default", "plugin", "ApiTestPlugin", "action", "apiWait");
			}
		});
		// Runs apiWait on another thread so this thread is free to cancel it.
		new Thread(waiting).start();
		long count = 0;
		// Polls up to 100 times, 50 ms apart (about 5 s), until cancel reports a non-zero count.
		// The waiting request may not be registered yet on the first tries.
		for (int i = 0; i < 100 && count == 0; i++) {
			Thread.sleep(50);
			count = (Long) user.get("cancel", "desktop", "default", "seqId", "misc08").json().get("count");
		}
		// Exactly one running request with that seqId was cancelled.
		assertEquals(1, count);
		// waiting.get() blocks until apiWait returns; its reply must report that it saw the
		// cancellation.
		assertEquals(Boolean.TRUE, waiting.get().json().get("cancelled"));
	}

	@Test
	public void servesThePrecompressedScriptOfThePlugin() throws Exception {
		WebApp.Reply reply = admin.get(SCRIPT + ".jgz");
		assertEquals(200, reply.status);
		assertEquals("gzip", reply.header("Content-Encoding"));
		assertEquals("application/x-javascript; charset=UTF-8", reply.header("Content-Type"));
	}

	@Test
	public void logsOffThePluginRepositoryWhenTheSessionEnds() throws Exception {
		WebApp.Client user = user();
		user.get("pluginRepository", "application", "navigator", "desktop", "default", "repositoryType", "apitest", "action", "echo", "repositoryId",
				"apitestrepo", "respositoryId", "apitestrepo");
		// Cleared after the echo call, so only entries added by the logoff are counted. The
		// expected single entry is the repository type apitest.
		ApiTestPlugin.LOGGED_OFF.clear();
		user.post("logoff", "desktop", "default");
		assertEquals("[apitest]", ApiTestPlugin.LOGGED_OFF.toString());
	}
}
