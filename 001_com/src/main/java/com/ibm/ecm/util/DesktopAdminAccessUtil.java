package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopAdminAccessConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.exception.MissingValueException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;

public class DesktopAdminAccessUtil
{
	/**
	 * indicates whether or not the provided user or one of the provided groups has access to the
	 * desktop admin functionality.
	 *
	 * @param request the request identifying the desktop and application
	 * @param userName the name of the user who is requesting the desktop admin functionality. can
	 *            be null.
	 * @param groups the names of the groups that the user who is requesting the desktop admin
	 *            functionality belongs to. can be null or an empty array.
	 * @return true if admin access is allowed, false otherwise
	 * @throws ConfigurationException
	 * @throws MissingValueException
	 */
	public static boolean hasAdminAccessToDesktop(HttpServletRequest request, String userName,
			String[] groups) throws ConfigurationException, MissingValueException
	{
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(request);
		// Admin access is looked up per application, taken from the "application" request
		// parameter, and per desktop object id. A missing parameter passes null as the application
		// name.
		String appName = request.getParameter("application");
		DesktopAdminAccessConfig adminAccessConfig = configInterface
				.getDesktopAdminAccessConfig(appName, desktopConfig.getObjectId());
		return adminAccessConfig.hasAccess(userName, groups);
	}
}
