package com.ibm.ecm.protocol.icn.util;

/**
 * Help determine what type of connection is in use
 */
public final class ConnectionUtil
{
	/**
	 * Cached result of the WebSphere check
	 */
	private static Boolean websphere;
	
	/**
	 * Indicates if the WebSphere security classes are available
	 * @return true if running on WebSphere
	 */
	public static boolean isWebSphere()
	{
		// The lookup result is cached after the first call, so every later call returns the stored
		// value.
		if (websphere != null)
		{
			return websphere;
		}
		// Any Throwable, including linkage errors, is cached as not running on WebSphere.
		try
		{
			Class.forName("com.ibm.websphere.security.auth.WSSubject");
			websphere = true;
		}
		catch (Throwable t)
		{
			websphere = false;
		}
		return websphere;
	}
}
