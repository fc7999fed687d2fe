/*
 * Drives the plug-in's first response filter the way a getDesktop request would. A PluginWeb
 * context supplies the callbacks, the configuration JSON is saved through them, and the filter
 * then edits the given desktop JSON in place. The tests check four things: the configured logout
 * URI lands under pluginSettings, keyed by the plug-in name; settings already there are kept; an
 * unparsable or empty configuration adds no pluginSettings; and the plug-in's first menu lists its
 * first action.
 */
package com.ibm.ecm.icn.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuItem;
import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginWeb;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SSO logout plug-in's getDesktop response filter, called as the web app calls it. */
public class SSOLogoutPluginTest {
	private final SSOLogoutPlugin plugin = new SSOLogoutPlugin();

	/**
	 * Runs once, before any test, ahead of the PluginWeb objects built in the desktop helper.
	 */
	@BeforeClass
	public static void configure() throws Exception {
		PluginWeb.configure();
	}

	/**
	 * Saves the configuration before filtering so the filter can see it. Returns the same desktop
	 * object it was given, so a caller can pass a prepared desktop and inspect it afterwards.
	 */
	private JSONObject desktop(String configuration, JSONObject desktop) throws Exception {
		PluginWeb web = new PluginWeb("desktop", "default");
		PluginServiceCallbacks callbacks = web.callbacks(plugin);
		callbacks.saveConfiguration(configuration);
		PluginResponseFilter filter = plugin.getResponseFilters()[0];
		// The helper relies on the first response filter being the one for /getDesktop.
		assertEquals("/getDesktop", filter.getFilteredServices()[0]);
		filter.filter("/getDesktop", callbacks, web.request, desktop);
		return desktop;
	}

	@Test
	public void theDesktopCarriesTheConfiguredLogoutUri() throws Exception {
		JSONObject desktop = desktop("{\"ssoLogoutUri\":\"https://idp.example/logout?x=1\"}", new JSONObject());
		JSONObject settings = (JSONObject) ((JSONObject) desktop.get("pluginSettings")).get("SSOLogoutPlugin");
		assertEquals("https://idp.example/logout?x=1", settings.get("ssoLogoutUri"));

		// the banner user menu the plug-in supplies carries the plug-in's logout action
		PluginMenu menu = plugin.getMenus()[0];
		assertEquals("BannerUserSessionContextMenu", menu.getMenuType());
		List<String> items = new ArrayList<String>();
		for (PluginMenuItem item : menu.getMenuItems())
			items.add(item.getActionId());
		assertTrue(items.contains(plugin.getActions()[0].getId()));
	}

	@Test
	public void otherPluginSettingsStayAndABrokenOrEmptyConfigurationAddsNothing() throws Exception {
		JSONObject desktop = JSONObject.parse("{\"pluginSettings\":{\"other\":{\"a\":1}}}");
		desktop("{\"ssoLogoutUri\":\"/logout\"}", desktop);
		JSONObject settings = (JSONObject) desktop.get("pluginSettings");
		// Two entries: the prepared "other" settings plus the plug-in's own.
		assertEquals(2, settings.size());
		assertEquals("/logout", ((JSONObject) settings.get("SSOLogoutPlugin")).get("ssoLogoutUri"));

		// Neither a broken nor an empty configuration creates a pluginSettings entry at all.
		assertNull(desktop("{broken", new JSONObject()).get("pluginSettings"));
		assertNull(desktop("", new JSONObject()).get("pluginSettings"));
	}
}
