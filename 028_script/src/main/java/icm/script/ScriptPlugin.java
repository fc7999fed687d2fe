/*
 * Describes a plugin through fixed strings: its id, display name, version, and the Dojo module and
 * script file used on the client side.
 */
package icm.script;

import com.ibm.ecm.extension.Plugin;

import java.util.Locale;

/**
 * Javascript Plugin
 * Extends base Plugin class
 *
 */
public class ScriptPlugin extends Plugin 
{
	@Override
	public String getId() 
	{
		return "ScriptPlugin";
	}
	/**
	 * The name ignores the locale and matches the id.
	 */
	@Override
	public String getName(Locale locale) 
	{
		return "ScriptPlugin";
	}
	@Override
	public String getVersion() 
	{
		return "0.1";
	}
	@Override
	public String getDojoModule() 
	{
		return "icmscript";
	}
	@Override
	public String getScript() 
	{
		return "ScriptPlugin.js";
	}


}
