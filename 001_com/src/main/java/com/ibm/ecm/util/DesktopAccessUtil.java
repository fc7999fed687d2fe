/*
 * Decides whether a user with the given roles may open the desktop configured for this request.
 * When the desktop has access control disabled, everyone is allowed. Otherwise the check is
 * delegated to the access configuration found by the request's application parameter and the
 * desktop's object id. Configuration errors propagate to the caller.
 */
package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopAccessConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.exception.MissingValueException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;

public class DesktopAccessUtil
{
	public static boolean hasAccessToDesktop(HttpServletRequest request, String username, String[] roles)
		throws ConfigurationException, MissingValueException
	{
		boolean ok = false;
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
		boolean accessControlEnabled = desktopConfig.isAccessControlEnabled();
		if (!accessControlEnabled)
		{
			ok = true;
		}
		else 
		{
			// get application name
			String applicationName = request.getParameter("application");
			// The application name comes straight from the request parameter, so without that
			// parameter the lookup receives null.
			DesktopAccessConfig desktopAccessConfig = configInterface.getDesktopAccessConfig(applicationName, desktopConfig.getObjectId());
			ok = desktopAccessConfig.hasAccess(username, roles);
		}
		
		return ok;
	}
}
