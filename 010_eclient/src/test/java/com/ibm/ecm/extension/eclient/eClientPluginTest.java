package com.ibm.ecm.extension.eclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.ecm.mediator.PluginsMediator;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/** The web app loads the eClient plug-in (admin "load plug-in" from its class folder) and hands its configuration pane and script module to the client. */
public class eClientPluginTest {

	@Test
	public void theWebAppLoadsThePluginUnderItsConfiguredIdWithItsPaneAndModule() throws Exception {
		PluginWeb.configure();
		PluginWeb web = new PluginWeb("className", eClientPlugin.class.getName());
		Plugin plugin = PluginUtil.loadNewPlugin(web.request, new File("target/classes").getAbsolutePath());
		assertEquals("eClientPlugin", plugin.getId());
		assertTrue(Arrays.asList(PluginUtil.getPlugins(web.request)).contains(plugin));

		PluginsMediator mediator = new PluginsMediator(web.request, null, Locale.ENGLISH);
		mediator.setPlugin(plugin);
		JSONObject json = mediator.toJSONObject();
		assertEquals("ecPlugin.ConfigurationPane", json.get("configClass"));
		assertEquals("ecPlugin", json.get("dojoModule"));
		assertEquals("2.0.3", json.get("version"));
	}
}
