/*
 * Serves two LDAP requests, chosen by the action parameter. "verify" tests a connection with the
 * given URL, bind user and password; any other value searches groups for searchString.
 * validateRequest requires a non-blank searchString only for searches. executeBaseAction then puts
 * either a verification error or the search result on the mediator and writes it as JSON. logFDC
 * records only the desktop parameter.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.LdapFindUsersGroupsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.LdapUtil;

import java.util.Vector;

import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Action that searches LDAP groups for the search value entered by the user,
 * or verifies an LDAP connection.
 * 
 */
public class LdapAction extends BaseAction
{
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		final String METHOD_NAME = "validateRequest";
		Logger.logEntry(this, METHOD_NAME, request);

	    getResources(request);
	    BaseMediator baseMediator = getMediator(request);
        String action = request.getParameter("action");
        // Verify requests skip this check, so a request without searchString is valid only when
        // action is "verify".
        if(action == null || !action.equals("verify")){
	        // check for valid search string
	        String searchString = request.getParameter("searchString");
	        Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: searchString = " + searchString);
	        // A string of only spaces counts as missing, since "  " trims to length 0.
	        if (searchString == null || searchString.trim().length() == 0)
	        {
	        	baseMediator.addError("error.parm.null", "searchString");
	        	setRequestHasErrors(request, true);
	        }
        }
		Logger.logExit(this, METHOD_NAME, request);

    // Reads the request's error flag, which the blank-search branch above sets.
    return (!getRequestHasErrors(request));
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		LdapFindUsersGroupsMediator userGroupListMediator = new LdapFindUsersGroupsMediator(request, getResources(request), request.getLocale());
	    request.setAttribute("mediator", userGroupListMediator);
	    return userGroupListMediator;
	}

  @Override
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
  {
    String desktopName = request.getParameter("desktop");
    Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
  }

	@Override
	protected void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String METHOD_NAME = "executeBaseAction";
    	Logger.logEntry(this, METHOD_NAME, request);
		LdapFindUsersGroupsMediator ldapFindUserGroupMediator = (LdapFindUsersGroupsMediator)getMediator(request);
		String actionname = request.getParameter("action");
		if(actionname !=null && actionname.equals("verify")){
			if (actionname !=null && actionname.equals("verify"))
			{
				String ldapUrl = request.getParameter("ldapUrl");
				String userId = request.getParameter("ldapBindUser"); 
				String password = request.getParameter("ldapPassword");
				  try{
					  // A failed connection only adds the not_valid message key; the exception
					  // text goes to the log, not to the client.
					  LdapUtil.connectVerify(ldapUrl,userId,password);
				  }catch (Exception e)
				  {
					  Logger.logError(this, METHOD_NAME, request, e);
					  ldapFindUserGroupMediator.addError("ldap_admin_groups.error.not_valid");
					  e.printStackTrace();
				  }
			 }
		}else{//LDAP Search
			String searchString = request.getParameter("searchString");
			Vector<SearchResult> searchResult = LdapUtil.searchGroups(searchString);
			// The result is assigned straight to the mediator's field and is serialized by
			// writeJSONMediator.
			ldapFindUserGroupMediator.searchResult=searchResult;
		}
		// Reached on both branches, so a successful verify returns a mediator with no errors.
		writeJSONMediator(request, response);
		
		Logger.logExit(this, METHOD_NAME, request);
    }
	
	
}
