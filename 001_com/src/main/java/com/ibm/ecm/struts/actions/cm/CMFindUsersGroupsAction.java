/*
 * Searches the repository for users or for user groups, depending on whether the action path ends
 * in /findUsers, and returns the matches as JSON through a CMFindUsersGroupsMediator.
 * validateRequest requires repositoryId, searchString and maxResult. createMediator builds the
 * mediator that executeAction later casts back and fills with the connection, the result
 * collection, the page size and, when it applies, an admin domain name. Datastore calls run while
 * holding the lock on the datastore object. The mediator is written out after that lock is
 * released, so any error added inside the block still reaches the response.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMFindUsersGroupsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKUserDefICM;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * This Action Class finds users and groups
 * </p>
 */
public class CMFindUsersGroupsAction extends CMBaseAction {
	// copyright notice
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// set the encoding for incoming text data so we process it correctly
		request.setCharacterEncoding("UTF-8");

		// get the resource object for this locale
		getResources(request);

		// specific parameters
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		// Stays false unless the parameter is present; Boolean.parseBoolean yields true only for
		// "true" in any letter case, so values such as "yes" or "1" leave it false.
		boolean queryAcrossDomains = false;

		String queryAcrossDomainsString = request.getParameter("queryAcrossDomains");
		if (queryAcrossDomainsString != null) {
			Logger.logDebug(this, methodName, request, "queryAcrossDomainsString = " + queryAcrossDomainsString);
			queryAcrossDomains = Boolean.parseBoolean(queryAcrossDomainsString);
		}

		// get the mediator for processing this request
		CMFindUsersGroupsMediator findUsersGroupsMediator = (CMFindUsersGroupsMediator) getMediator(request);
		// The cast on the line above holds because createMediator builds a
		// CMFindUsersGroupsMediator for this action.
		findUsersGroupsMediator.setConnection(getConnection(request));
		boolean excludeAdminAccounts = false;
		String excludeAdminAccountsString = request.getParameter("excludeAdminAccounts");
		if (excludeAdminAccountsString != null) {
			Logger.logDebug(this, methodName, request, "excludeAdminAccountsString = " + excludeAdminAccountsString);
			excludeAdminAccounts = Boolean.parseBoolean(excludeAdminAccountsString);
		}
		// excludeAdminAccounts follows the same parsing rule as queryAcrossDomains: false when the
		// parameter is absent or not "true".
		findUsersGroupsMediator.setExcludeICMAdmin(excludeAdminAccounts);

		// get the datastore and synchronize on it
		DKDatastoreICM dsICM = getDataStore(request);
		// Locking on the datastore makes requests that share this datastore use it one at a time.
		synchronized (dsICM) {
			try {
				String searchString = request.getParameter("searchString"); // search text
				String max = request.getParameter("maxResult"); // page size
				dkCollection dkCol = null; // result collection
				ArrayList al = new ArrayList();

				DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);
				// Any path that does not end in /findUsers runs the group search instead.
				boolean isFindUsers = getActionPath().endsWith("/findUsers");

				if (isFindUsers) { // searching for a user
					dkCol = userMgmt.listFilteredUserDefs(searchString,
							DKUserMgmtICM.DK_ICM_USER_RETRIEVAL_OPTION.DK_ICM_USER_RETRIEVAL_OPTION_ALL_ATTRIBUTES_ONLY);
				} else { // searching for a group
					dkCol = userMgmt.listFilteredUserGroupDefs(searchString,
							DKUserMgmtICM.DK_ICM_USER_GROUP_RETRIEVAL_OPTION.DK_ICM_USER_GROUP_RETRIEVAL_OPTION_ATTRIBUTES_ONLY);
				}
				findUsersGroupsMediator.setUserGroupCollection(dkCol);
				// validateRequest only rejects a blank maxResult, so a value such as "ten" throws
				// NumberFormatException here. The Throwable catch then turns it into a general
				// error message in the JSON response.
				findUsersGroupsMediator.setPageSize(Integer.parseInt(max));
				
				String adminDomain = getAdminDomain(request, dsICM);
				// The search is narrowed to the caller's admin domain only when cross-domain
				// querying was not requested and the user has a domain other than SuperDomain,
				// compared ignoring case. For example, a user in domain SALES with
				// queryAcrossDomains=false gets SALES set. A SuperDomain user, or any request with
				// queryAcrossDomains=true, sets no domain.
				if (!queryAcrossDomains && (adminDomain != null) && (!adminDomain.equalsIgnoreCase("SuperDomain"))) {
						findUsersGroupsMediator.setAdminDomainName(adminDomain);
				}

			    findUsersGroupsMediator.setUserGroupCollection(dkCol);

				Logger.logDebug(this, methodName, request, "Users or groups were retrieved");

				// add a success message to the mediator
				findUsersGroupsMediator.addMessage(isFindUsers ? "users.retrieve.successful"
						: "groups.retrieve.successful");
			} catch (Throwable e) {
				// Catching Throwable means even errors end as a message in the mediator, and the
				// JSON response is still written after the block.
				Logger.logError(this, methodName, request, e);
				// add the error to the mediator
				findUsersGroupsMediator.addError("error.exception.general", e.getMessage());
			}
		}

		// write mediator and render json data back to browser
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Returns the logged-in user's domain name. It returns null when admin domains are disabled,
	 * when no user definition is found, or when any exception occurs; exceptions are logged and
	 * not rethrown. In executeAction, a null result means no domain restriction.
	 */
	private String getAdminDomain(HttpServletRequest request, DKDatastoreICM dsICM) {
		String methodName = "getAdminDomain";
		Logger.logEntry(this, methodName, request);
		
		String domainName = null;
		try {
			if (dsICM.adminDomainEnabled()) {
				DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);						
				// The user name is upper-cased before the lookup. If it is null, the resulting
				// exception is caught below and the method returns null.
				String userId = dsICM.getUserName().toUpperCase();
				Logger.logDebug(this, methodName, request, "userId: " + userId);
				DKUserDefICM userDef = (DKUserDefICM)userMgmt.retrieveUserDef(userId);
				Logger.logDebug(this, methodName, request, "userDef: " + userDef);
				if (userDef != null) domainName = userDef.getDomainName();
				Logger.logDebug(this, methodName, request, "domainName: " + domainName);
			}
		} catch (DKException e) {
			Logger.logError(this, methodName, request, e);
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
		
		Logger.logExit(this, methodName, request);
		return domainName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		// Each missing parameter adds its own error without returning early, so every missing
		// parameter is reported in one response.
		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + serverName);
		if (serverName == null || serverName.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		String searchString = request.getParameter("searchString");
		Logger.logDebug(this, methodName, request, "Request Parameter: searchString = " + searchString);
		if (searchString == null || searchString.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "searchString");
			setRequestHasErrors(request, true);
		}

		String max = request.getParameter("maxResult");
		Logger.logDebug(this, methodName, request, "Request Parameter: maxResult = " + max);
		// Only emptiness is checked here; the numeric format is enforced later by Integer.parseInt
		// in executeAction.
		if (max == null || max.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "maxResult");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// if we have no errors, we are valid
		return !getRequestHasErrors(request);
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		CMFindUsersGroupsMediator findUsersGroupsMediator = new CMFindUsersGroupsMediator(request,
				getResources(request), request.getLocale());
		// The mediator is also stored under the request attribute "mediator" before it is
		// returned.
		request.setAttribute("mediator", findUsersGroupsMediator);
		return findUsersGroupsMediator;
	}

	/**
	 * For a service case, this logs only the repositoryId parameter.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		// log method parameters
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

	}
}
