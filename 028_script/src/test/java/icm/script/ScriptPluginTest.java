package icm.script;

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

/** The web app loads the script plug-in (admin "load plug-in" from its class folder) and hands its script and module to the client. */
public class ScriptPluginTest {

	@Test
	public void theWebAppLoadsThePluginUnderItsConfiguredIdWithItsScript() throws Exception {
		PluginWeb.configure();
		PluginWeb web = new PluginWeb("className", ScriptPlugin.class.getName());
		Plugin plugin = PluginUtil.loadNewPlugin(web.request, new File("target/classes").getAbsolutePath());
		assertEquals("ScriptPlugin", plugin.getId());
		assertTrue(Arrays.asList(PluginUtil.getPlugins(web.request)).contains(plugin));

		PluginsMediator mediator = new PluginsMediator(web.request, null, Locale.ENGLISH);
		mediator.setPlugin(plugin);
		JSONObject json = mediator.toJSONObject();
		assertEquals("ScriptPlugin.js", json.get("script"));
		assertEquals("icmscript", json.get("dojoModule"));
	}
}
