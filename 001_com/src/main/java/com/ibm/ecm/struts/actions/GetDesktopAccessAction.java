package com.ibm.ecm.struts.actions;

import com.filenet.api.security.Group;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.security.User;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopAccessConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.UserGroupConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.DesktopAccessMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	Returns information about users and groups that are allowed desktop access for the specified desktop.
 *
 */
public class GetDesktopAccessAction extends BaseAction implements Constants,
		ParamConstants {

   private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Example Vendor DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example Vendor DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example Vendor DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Vendor 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet
	 * .http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// local variables
		final String methodName = "executeAction"; //$NON-NLS-1$

		// Resolves the allowed groups, allowed users and denied users of desktop id in the given
		// application. The lists are filled only for P8 (serverType absent or "p8") and only when
		// a connection is found; otherwise the mediator is written without them.
		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);

		String appName = request.getParameter("application"); //$NON-NLS-1$
		appName = (appName == null || appName.length() == 0) ? "navigator" //$NON-NLS-1$
				: appName;

		String serverType = request.getParameter("serverType"); //$NON-NLS-1$
		String id = request.getParameter("id"); //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);

		ApplicationConfig appConfig = configInterface
				.getApplicationConfig(appName);
		// Both lookups use the application's object id, not its name, together with the id
		// parameter.
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(
				appConfig.getObjectId(), id);
		DesktopAccessConfig desktopAccessConfig = configInterface.getDesktopAccessConfig(
				appConfig.getObjectId(), id);
		DesktopAccessMediator mediator = (DesktopAccessMediator) getMediator(request);

		String defaultRepositoryId = desktopConfig.getDefaultRepositoryId();

		// P8
		// get users and groups
		if (serverType == null || serverType.equals("p8")) { //$NON-NLS-1$
			// The connection key is the desktop's default repository id plus "_CIWEBADMIN"; for
			// example, os1 gives os1_CIWEBADMIN.
			P8Connection connection = P8Util.getConnection(request,
					defaultRepositoryId + "_CIWEBADMIN"); //$NON-NLS-1$
			if (connection != null) {
				try {
					// Directory lookups run under this connection's subject. The finally block
					// pops it so the thread's user context stays balanced even if a lookup throws.
					UserContext.get().pushSubject(connection.getSubject());
					mediator.setGroups(getGroups(request, appConfig, desktopAccessConfig, 
							connection, desktopAccessConfig.getGroups()));
					mediator.setUsers(getUsers(request, appConfig, desktopAccessConfig, 
							connection, desktopAccessConfig.getUsers()));
					// Denied users go through the same user lookup as allowed users.
					mediator.setDenyUsers(getUsers(request, appConfig, desktopAccessConfig, 
							connection, desktopAccessConfig.getDenyUsers()));
				} finally {
					UserContext.get().popSubject();
				}
			}
		}
		
		writeJSONMediator(request, response);
	}
	
	/**
	 * Helper method to get groups.
	 * This method will look up group display and short names, or use the
	 * given group name if the lookup fails.
	 * 
	 * @return the group configurations
	 * @throws Exception
	 */
	private List<UserGroupConfig> getGroups(HttpServletRequest request, ApplicationConfig appConfig, DesktopAccessConfig desktopAccessConfig,
			P8Connection connection, String[] groups) throws Exception {
		// Result i is paired with groups[i], so the lookup must return principals in input order
		// and no more of them than there are names. A null or empty array returns an empty list
		// without a lookup.
		List<UserGroupConfig> list = new ArrayList<UserGroupConfig>();
		if (groups != null && groups.length > 0) {
			List<SecurityPrincipal> usersAndGroups = connection.retrieveUsersAndGroups(null, groups, true);
			if (usersAndGroups != null) {
				ConfigInterface configInterface = GlobalConfigHelper
						.getConfigInterface(request);
				for (int i = 0; i < usersAndGroups.size(); i++) {
					SecurityPrincipal userOrGroup = usersAndGroups.get(i);
					UserGroupConfig config = configInterface.getUserGroupConfig(appConfig.getObjectId(), groups[i]);
					// A principal of any other type leaves the config with the names it already
					// had.
					if(userOrGroup instanceof User){
						User user = (User) userOrGroup;
						try {
							config.setDisplayName(user.get_DisplayName());
							config.setShortName(user.get_ShortName());
						}
						catch (Exception e) {
							// we could get an exception if user cannot be resolved
							config.setDisplayName(groups[i]);
							config.setShortName(groups[i]);
						}
					}else if(userOrGroup instanceof Group){
						Group group = (Group) userOrGroup;
						try{
							config.setDisplayName(group.get_DisplayName());
							config.setShortName(group.get_ShortName());
						}
						catch (Exception e) {
							// we could get an exception if group cannot be resolved
							config.setDisplayName(groups[i]);
							config.setShortName(groups[i]);
						}					
					}
					// The config is removed from the cache after its names are set; the list keeps
					// this modified instance.
					configInterface.removeConfigurationFromCache(config);
					list.add(config);
				}
			}
		}
		return list;
	}
	
	/**
	 * Helper method to get users.
	 * This method will look up user display and short names, or use the
	 * given user name if the lookup fails.
	 * 
	 * @return the user configurations
	 * @throws Exception
	 */
	private List<UserGroupConfig> getUsers(HttpServletRequest request, ApplicationConfig appConfig, DesktopAccessConfig desktopAccessConfig,
			P8Connection connection, String[] users) throws Exception {
		// Same rules as getGroups, with the names passed as users: result i belongs to users[i].
		List<UserGroupConfig> list = new ArrayList<UserGroupConfig>();
		if (users != null && users.length > 0) {
			List<SecurityPrincipal> usersAndGroups = connection.retrieveUsersAndGroups(users, null, true);
			if(usersAndGroups != null){
				ConfigInterface configInterface = GlobalConfigHelper
						.getConfigInterface(request);
				for (int i = 0; i < usersAndGroups.size(); i++) {
					SecurityPrincipal userOrGroup = usersAndGroups.get(i);
					UserGroupConfig config = configInterface.getUserGroupConfig(appConfig.getObjectId(), users[i]);
					if(userOrGroup instanceof User){
						User user = (User) userOrGroup;
						try {
							config.setDisplayName(user.get_DisplayName());
							config.setShortName(user.get_ShortName());
						}
						catch (Exception e) {
							// we could get an exception if user cannot be resolved
							config.setDisplayName(users[i]);
							config.setShortName(users[i]);
						}
					}else if(userOrGroup instanceof Group){
						Group group = (Group) userOrGroup;
						try{
							config.setDisplayName(group.get_DisplayName());
							config.setShortName(group.get_ShortName());
						}
						catch (Exception e) {
							// we could get an exception if group cannot be resolved
							config.setDisplayName(users[i]);
							config.setShortName(users[i]);
						}
					}
					configInterface.removeConfigurationFromCache(config);
					list.add(config);
				}
				
			}
		}
		return list;
	}

	/**
	 * Creates a mediator.<br />
	 * <br />
	 * 
	 * @return The mediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		DesktopAccessMediator mediator = new DesktopAccessMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator); //$NON-NLS-1$
		return mediator;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {	
	}
}
