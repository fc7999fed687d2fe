/*
 * Builds the admin access lists for one desktop. It loads the application, desktop and desktop
 * admin access configs and picks a P8 connection for the desktop's default repository. While that
 * connection's subject is pushed on the UserContext, it resolves the configured group, user and
 * deny user names into UserGroupConfig entries that carry display and short names. getGroups and
 * getUsers run the same loop and differ only in which argument of retrieveUsersAndGroups receives
 * the names. The mediator is written as JSON whether or not a connection was found.
 */
package com.ibm.ecm.struts.actions;

import com.filenet.api.security.Group;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.security.User;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopAdminAccessConfig;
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

public class GetDesktopAdminAccessAction extends BaseAction implements Constants, ParamConstants {

	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
	  final String METHOD_NAME = "executeAction";
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		String sApplicationId = request.getParameter("application");
    // An absent or empty application parameter falls back to "navigator".
    sApplicationId = (sApplicationId != null && sApplicationId.length() != 0 ? sApplicationId : "navigator");
    String sServerType = request.getParameter("serverType");
		String sDesktopId = request.getParameter("id");
		
		Logger.logEntry(this, METHOD_NAME, request);
		
		ApplicationConfig appConfig = configInterface.getApplicationConfig(sApplicationId);
		DesktopConfig desktopConfig = configInterface.getDesktopConfig(appConfig.getObjectId(), sDesktopId);
		DesktopAdminAccessConfig desktopAdminAccessConfig = configInterface.getDesktopAdminAccessConfig(appConfig.getObjectId(), sDesktopId);
		DesktopAccessMediator mediator = (DesktopAccessMediator)getMediator(request);
		
		String repositoryId = desktopConfig.getDefaultRepositoryId();
		
		{
        // Only a missing serverType or "p8" leads to the lookup; with any other value the mediator
        // gets no groups or users from this action.
        if( (sServerType == null) || sServerType.equals("p8") )
    		{
              // Try the admin connection first, then fall back to the regular connection
        	P8Connection p8Connection = P8Util.getConnection(request, repositoryId + "_CIWEBADMIN");
    			Logger.logDebug(this, METHOD_NAME, request, "admin connection = " + p8Connection);
              if (p8Connection == null)
              {
    			p8Connection = P8Util.getConnection(request, repositoryId);
    			Logger.logDebug(this, METHOD_NAME, request, "P8 connection = " + p8Connection);
    		}
    		if (p8Connection != null)
    		{
    			try {
			    			// The lookups below run with this connection's subject pushed. The
			    			// finally block pops it, so the thread's stack stays balanced even
			    			// when a lookup throws.
			    			UserContext.get().pushSubject(p8Connection.getSubject());
    				mediator.setGroups(getGroups(request, appConfig, desktopAdminAccessConfig, p8Connection, desktopAdminAccessConfig.getGroupNames()));
    				mediator.setUsers(getUsers(request, appConfig, desktopAdminAccessConfig, p8Connection, desktopAdminAccessConfig.getUserNames()));
    				mediator.setDenyUsers(getUsers(request, appConfig, desktopAdminAccessConfig, p8Connection, desktopAdminAccessConfig.getDenyUserNames()));
    			} finally {
			    			UserContext.get().popSubject();
    			}
    		}
    	}
		}
		writeJSONMediator(request, response);
	}
	
	/**
	 * Resolves group names through the connection and returns one UserGroupConfig for each
	 * principal returned. The list is empty when no names are given or the result is null.
	 */
	private List<UserGroupConfig> getGroups(HttpServletRequest request, ApplicationConfig appConfig, DesktopAdminAccessConfig desktopAdminAccessConfig, P8Connection p8Conection, String[] groupNames) throws Exception {
		List<UserGroupConfig> groupConfigs = new ArrayList<UserGroupConfig>();
		if (groupNames != null && groupNames.length > 0)
		{
			List<SecurityPrincipal> result = p8Conection.retrieveUsersAndGroups(null, groupNames, true);
			if (result != null)
			{
        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
				for (int groupIndex = 0; groupIndex < result.size(); groupIndex++) 
				{
					SecurityPrincipal p8Group = result.get(groupIndex);
					
					// Each result entry is paired by index with the name at the same position in
					// groupNames, so the two are read in the same order.
					UserGroupConfig userGroupConfig = configInterface.getUserGroupConfig(appConfig.getObjectId(), groupNames[groupIndex]);
					if (p8Group instanceof User)
					{
						User user = (User)p8Group;
						try {
							userGroupConfig.setDisplayName(user.get_DisplayName());
							userGroupConfig.setShortName(user.get_ShortName());
						} catch (Exception e) {
							// Unable to get display name, just set it to the name
							userGroupConfig.setDisplayName(groupNames[groupIndex]);
							userGroupConfig.setShortName(groupNames[groupIndex]);
						}
					}
					else if (p8Group instanceof Group)
					{
						Group group = (Group)p8Group;
						try {
							userGroupConfig.setDisplayName(group.get_DisplayName());
							userGroupConfig.setShortName(group.get_ShortName());
						} catch (Exception e) {
							// Unable to get display name, just set it to the name
							userGroupConfig.setDisplayName(groupNames[groupIndex]);
							userGroupConfig.setShortName(groupNames[groupIndex]);
						}
					}
          // The config is removed from the config cache after its names are set, and it is still
          // added to the returned list.
          configInterface.removeConfigurationFromCache(userGroupConfig);
					groupConfigs.add(userGroupConfig);
				}
			}
		}
		
		return groupConfigs; 
 }
	
	/**
	 * Does the same as getGroups, but passes the names as the user argument of
	 * retrieveUsersAndGroups; it serves both the allowed and the denied user lists.
	 */
	private List<UserGroupConfig> getUsers(HttpServletRequest request, ApplicationConfig appConfig, DesktopAdminAccessConfig desktopAdminAccessConfig, P8Connection p8Conection, String[] userNames) throws Exception {
		List<UserGroupConfig> userConfigs = new ArrayList<UserGroupConfig>();
		if (userNames != null && userNames.length > 0)
		{
			List<SecurityPrincipal> result = p8Conection.retrieveUsersAndGroups(userNames, null, true);
			if (result != null)
			{
			  ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
				for (int userIndex = 0; userIndex < result.size(); userIndex++) 
				{
					SecurityPrincipal p8User = result.get(userIndex);
					
					// Pairs the result entry with the user name at the same index.
					UserGroupConfig userGroupConfig = configInterface.getUserGroupConfig(appConfig.getObjectId(), userNames[userIndex]);
					if (p8User instanceof User)
					{
						User user = (User)p8User;
						try {
							userGroupConfig.setDisplayName(user.get_DisplayName());
							userGroupConfig.setShortName(user.get_ShortName());
						} catch (Exception e) {
							// Unable to get display name, just set it to the name
							userGroupConfig.setDisplayName(userNames[userIndex]);
							userGroupConfig.setShortName(userNames[userIndex]);
						}
					}
					else if (p8User instanceof Group)
					{
						Group group = (Group)p8User;
						try {
							userGroupConfig.setDisplayName(group.get_DisplayName());
							userGroupConfig.setShortName(group.get_ShortName());
						} catch (Exception e) {
							// Unable to get display name, just set it to the name
							userGroupConfig.setDisplayName(userNames[userIndex]);
							userGroupConfig.setShortName(userNames[userIndex]);
						}
					}
          configInterface.removeConfigurationFromCache(userGroupConfig);
					userConfigs.add(userGroupConfig);
				}
			}
		}
		
		return userConfigs;
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is stored as the "mediator" request attribute as well as being returned.
		DesktopAccessMediator mediator = new DesktopAccessMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
	}
}
