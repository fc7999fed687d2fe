/*
 * Runs the portal plug-in's applicationInit against the web app's stored configuration and checks
 * what it adds. It must add a portal desktop and portlet menus derived from the default menus. The
 * configuration persists across tests, so the a_ test sees a first start-up and the b_ test sees
 * repeated ones. assertPortletMenus holds the checks both tests share, and ids() turns menu and
 * desktop lists into lists of ids that can be compared.
 */
package com.ibm.ecm.extension.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.extension.PluginWeb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The portal plug-in's start-up, run as the web app initializes a plug-in, on the web app's
 * configuration (its default menus are what the portlet menus are made from). The first test needs a
 * configuration without the portal desktop, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalPluginTest {
	private static final PortalPlugin plugin = new PortalPlugin();

	@BeforeClass
	public static void configure() throws Exception {
		PluginWeb.configure();
	}

	private static List<String> ids(Iterable<?> configs) {
		List<String> ids = new ArrayList<String>();
		for (Object config : configs)
			ids.add(config instanceof MenuConfig ? ((MenuConfig) config).getId() : ((DesktopConfig) config).getObjectId());
		return ids;
	}

	private static void start() throws Exception {
		PluginWeb web = new PluginWeb();
		// Calls the start-up hook directly with a fresh request.
		plugin.applicationInit(web.request, web.callbacks(plugin));
	}

	private static void assertPortletMenus() throws Exception {
		List<String> defaultItems = new ArrayList<String>(Arrays.asList(Config.getMenuConfig("navigator", "DefaultItemContextMenu").getItems()));
		// The portlet item menu must equal the default item context menu minus AddToFavorites, in
		// the same order; remove() also asserts that the entry was there.
		assertTrue(defaultItems.remove("AddToFavorites"));
		MenuConfig itemMenu = Config.getMenuConfig("navigator", "PortletItemContextMenu");
		assertEquals(defaultItems, Arrays.asList(itemMenu.getItems()));
		assertEquals(Config.getMenuConfig("navigator", "DefaultItemContextMenu").getType(), itemMenu.getType());
		assertEquals("The context menu of items in portlets.", itemMenu.getDescription());
		for (String id : new String[] { "PortletSearchTemplateContextMenu", "PortletFolderContextMenu" })
			for (String item : Config.getMenuConfig("navigator", id).getItems())
				assertFalse(item, item.matches("(?i)AddToFavorites|OpenSearch|OpenSearchNewTab|EditSearch"));
		// The new menu must also be listed in the application's menu list, not only stored.
		assertTrue(ids(Config.getApplicationConfig("navigator").getMenusList(new PluginWeb().request)).contains("PortletItemContextMenu"));
	}

	@Test
	public void a_theFirstStartUpAddsThePortalDesktopAndThePortletMenus() throws Exception {
		start();
		assertPortletMenus();
		ApplicationConfig application = Config.getApplicationConfig("navigator");
		assertTrue(ids(application.getDesktopList()).contains("portal"));
		DesktopConfig portal = Config.getDesktopConfig("navigator", "portal");
		assertEquals("Portal", portal.getName());
		assertEquals(plugin.getLayouts()[0].getLayoutClass(), portal.getLayout());
		// The desktop gets exactly these three features in this order, with browsePane as the
		// default.
		assertEquals(Arrays.asList("browsePane", "searchPane", "workPane"), Arrays.asList(portal.getFeatures()));
		assertEquals("browsePane", portal.getDefaultFeature());
	}

	@Test
	public void b_aStartUpKeepsAnExistingPortalDesktopAndAddsEachPortletMenuOnce() throws Exception {
		ApplicationConfig application = Config.getApplicationConfig("navigator");
		// If no portal desktop is listed, one is stored and listed under another name, so the
		// following start-ups meet an existing desktop.
		if (!ids(application.getDesktopList()).contains("portal")) {
			DesktopConfig portal = Config.getDesktopConfig("navigator", "portal");
			portal.setName("Portal of the administrator");
			portal.save();
			application.addValueToList("desktops", "portal");
			application.save();
		}
		int desktops = ids(application.getDesktopList()).size();
		start();
		assertPortletMenus();
		// The menu count after one start-up is the baseline; the second start-up must add no
		// duplicate menus.
		int menus = ids(Config.getApplicationConfig("navigator").getMenusList(new PluginWeb().request)).size();
		start();
		assertEquals(menus, ids(Config.getApplicationConfig("navigator").getMenusList(new PluginWeb().request)).size());
		// The desktop count taken before both start-ups must not grow, so an existing portal
		// desktop is neither duplicated nor added again.
		assertEquals(desktops, ids(Config.getApplicationConfig("navigator").getDesktopList()).size());
	}
}
