/*
 * Searches a Content Engine directory realm for users or groups and returns the result set as JSON
 * through a P8FindUsersGroupsMediator. validateRequest checks that six search parameters are
 * present and not blank. executeAction turns the numeric codes for search type, sort order and
 * search attribute into API enums, picks a realm by directory name, and calls findUsers or
 * findGroups depending on the action path. The mediator is stored on the request and collects the
 * result set, page size, messages and errors. Any Throwable raised inside the search block becomes
 * a general error message, and the JSON is still written.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.RealmSet;
import com.filenet.api.constants.PrincipalSearchAttribute;
import com.filenet.api.constants.PrincipalSearchSortType;
import com.filenet.api.constants.PrincipalSearchType;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.filenet.api.security.Realm;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8FindUsersGroupsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieve users and groups from a P8 repository
 */
public class P8FindUsersGroupsAction extends P8BaseAction implements Constants
{

	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String classMethod = "executeAction";
		Logger.logEntry(this, classMethod, request);
		// Set before any parameter is read so the search string is decoded as UTF-8; setting it
		// after parameters have been read has no effect.
		request.setCharacterEncoding("UTF-8");

		getResources(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, classMethod, request, "serverName = "
				+ serverName);

		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		P8FindUsersGroupsMediator findUsersGroupsMediator = (P8FindUsersGroupsMediator) getMediator(request);
		try
		{

			// With no CE connection nothing is searched, and the mediator is written with no
			// result set, no message and no error.
			if (ceConnection != null)
			{
				String searchType = request.getParameter("searchType");
				PrincipalSearchType type = getSearchType(searchType);

				String name = request.getParameter("searchString");		
				// Search type code 1 (CUSTOM) passes the search string exactly as sent; every
				// other type first goes through LDAP sanitizing.
				if(type != PrincipalSearchType.CUSTOM)
					name = P8Util.sanitizeLDAPSearchString(request.getParameter("searchString"));
				
				String directoryName = request.getParameter("directoryName");
				String sortType = request.getParameter("sortType");
				String maxResult = request.getParameter("maxResult");
				String searchAttribute = request.getParameter("searchAttribute");

				// If no realm name matches, the last realm listed is used. If the network has no
				// realms the result is null, and the find call then throws inside the try.
				Realm selectedDomain = getRealm(ceConnection, directoryName);

				PrincipalSearchSortType sortTypeEnum = getSortType(sortType);
				PrincipalSearchAttribute searchAttributeEnum = getSearchAttribute(searchAttribute);

				Object userGroupSet = null;

				// The same action serves two paths: a path ending in "/findUsers" searches users,
				// and any other path searches groups.
				boolean isFindUsers = getActionPath().endsWith("/findUsers");

				if (isFindUsers)
				{
					long startTime = System.currentTimeMillis();
					// Integer.valueOf throws NumberFormatException for a non-numeric maxResult,
					// which the catch below reports as a general error.
					userGroupSet = selectedDomain.findUsers(name, type,
							searchAttributeEnum, sortTypeEnum, Integer
									.valueOf(maxResult), null);
					long endTime = System.currentTimeMillis();
					if (Logger.isDebugLogged())
					{
						Logger.logDebug(this, classMethod,
								request, "findUsers time for [" + name + "]  "
										+ type.toString() + ":  "
										+ (endTime - startTime));
					}
				}
				else
				// find groups
				{
					userGroupSet = selectedDomain.findGroups(name, type,
							searchAttributeEnum, sortTypeEnum, Integer
									.valueOf(maxResult), null);
				}
				findUsersGroupsMediator
						.setUserGroupSet((IndependentObjectSet) userGroupSet);
				// maxResult sets both the search limit and the page size. For example, "50"
				// returns at most 50 principals and a page size of 50.
				findUsersGroupsMediator.setPageSize(Integer
						.parseInt(maxResult));
				Logger.logDebug(this, classMethod, request,
						"Users or groups were retrieved");
				findUsersGroupsMediator
						.addMessage(isFindUsers ? "users.retrieve.successful"
								: "groups.retrieve.successful");
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable means both exceptions and errors still produce a JSON response
			// that carries the error text.
			Logger.logError(this, classMethod, request, e);
			findUsersGroupsMediator.addError("error.exception.general", e
					.getMessage());
		}
		// Runs on success, on a caught failure and when there is no CE connection.
		writeJSONMediator(request, response);
		Logger.logExit(this, classMethod, request);
	}

	/**
	 * Get a realm for a given domain name. Used for retrieving users or groups.
	 * If no realm matches, the last realm iterated is returned.
	 * 
	 * @param connection
	 *            CE connection, never null
	 * @param domainName
	 *            domain name for the realm
	 * @return the realm
	 */
	private Realm getRealm(Connection connection, String domainName)
	{
		// The realm list is fetched from the entire network on every call. Names are compared with
		// case-sensitive equals, so "Domain" does not match "domain".
		Realm selectRealm = null;

		RealmSet realms = Factory.EntireNetwork.fetchInstance(connection, null)
				.get_AllRealms();

		for (Iterator iter = realms.iterator(); iter.hasNext();)
		{
			selectRealm = (Realm) iter.next();
			if (selectRealm.get_Name().equals(domainName))
				break;
		}
		return selectRealm;
	}

	/**
	 * Convert the int representation of the search type into a search type Enum
	 * 
	 * @param searchType
	 *            the integer version of the enum
	 * 
	 * @return the PrincipalSearchType enum
	 */
	private PrincipalSearchType getSearchType(String searchType)
	{

		// A non-numeric value throws NumberFormatException up to the caller's catch. For example,
		// "4" gives CONTAINS and "9" falls to the default, PREFIX_MATCH.
		int searchTypeInt = Integer.parseInt(searchType);

		switch (searchTypeInt)
		{
			case 0:
				return PrincipalSearchType.NONE;

			case 1:
				return PrincipalSearchType.CUSTOM;

			case 2:
				return PrincipalSearchType.PREFIX_MATCH;

			case 3:
				return PrincipalSearchType.SUFFIX_MATCH;

			case 4:
				return PrincipalSearchType.CONTAINS;

			case 5:
				return PrincipalSearchType.EXACT;

			// Unknown value: fall back to prefix matching
			default:
				return PrincipalSearchType.PREFIX_MATCH;
		}
	}

	/**
	 * Convert the int representation of the sort type into a sort type Enum
	 * 
	 * @param sortType
	 *            the integer version of the enum
	 * @return PrincipalSearchSortType
	 */
	private PrincipalSearchSortType getSortType(String sortType)
	{
		// "1" gives ASCENDING and "2" gives DESCENDING; any other number, such as "0", gives NONE.
		// Non-numeric text throws NumberFormatException.
		int sortTypeInt = Integer.parseInt(sortType);

		switch (sortTypeInt)
		{
			case 1:
				return PrincipalSearchSortType.ASCENDING;

			case 2:
				return PrincipalSearchSortType.DESCENDING;

			default:
				return PrincipalSearchSortType.NONE;
		}
	}

	/**
	 * Convert the int representation of the search attribute into a
	 * PrincipalSearchAttribute enum
	 * 
	 * @param searchAttribute
	 *            the integer version of the enum
	 * @return PrincipalSearchAttribute
	 */
	private PrincipalSearchAttribute getSearchAttribute(String searchAttribute)
	{

		// A missing parameter is treated like code 2 (DISPLAY_NAME), but an unknown number such as
		// "0" gives NONE instead.
		if (searchAttribute == null)
		{
			return PrincipalSearchAttribute.DISPLAY_NAME;
		}

		int searchAttributeInt = Integer.parseInt(searchAttribute);

		switch (searchAttributeInt)
		{
			case 1:
				return PrincipalSearchAttribute.SHORT_NAME;

			case 2:
				return PrincipalSearchAttribute.DISPLAY_NAME;

			default:
				return PrincipalSearchAttribute.NONE;
		}
	}

	/**
	 * Every blank parameter is reported, not just the first. searchAttribute is not checked
	 * because getSearchAttribute handles null, and numeric format is not checked here. The return
	 * value follows the request's error flag, which each failed check sets.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{

		String classMethod = "validateRequest";

		Logger.logEntry(this, classMethod, request);
		getResources(request);

		BaseMediator mediator = getMediator(request);
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, classMethod, request,
				"Request Parameter: repositoryId = " + serverName);
		if ((serverName == null) || (serverName.trim().length() == 0))
		{
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		String name = request.getParameter("searchString");
		Logger.logDebug(this, classMethod, request,
				"Request Parameter: searchString" + " = " + name);
		if ((name == null) || (name.trim().length() == 0))
		{
			mediator.addError("error.parm.null", "searchString");
			setRequestHasErrors(request, true);
		}

		String directoryName = request.getParameter("directoryName");
		Logger.logDebug(this, classMethod, request,
				"Request Parameter: directoryName" + " = " + directoryName);
		if ((directoryName == null) || (directoryName.trim().length() == 0))
		{
			mediator.addError("error.parm.null", "directoryName");
			setRequestHasErrors(request, true);
		}

		String searchType = request.getParameter("searchType");
		Logger.logDebug(this, classMethod, request,
				"Request Parameter: searchType" + " = " + searchType);
		if ((searchType == null) || (searchType.trim().length() == 0))
		{
			mediator.addError("error.parm.null", "searchType");
			setRequestHasErrors(request, true);
		}

		String sortType = request.getParameter("sortType");
		Logger.logDebug(this, classMethod, request,
				"Request Parameter: sortType" + " = " + sortType);
		if ((sortType == null) || (sortType.trim().length() == 0))
		{
			mediator.addError("error.parm.null", "sortType");
			setRequestHasErrors(request, true);
		}

		String maxResult = request.getParameter("maxResult");
		Logger.logDebug(this, classMethod, request,
				"Request Parameter: maxResult" + " = " + maxResult);
		if ((maxResult == null) || (maxResult.trim().length() == 0))
		{
			mediator.addError("error.parm.null", "maxResult");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, classMethod, request);
		return !getRequestHasErrors(request);
	}

	/**
	 * Also stored under the "mediator" request attribute.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8FindUsersGroupsMediator userGroupListMediator = new P8FindUsersGroupsMediator(
				request, getResources(request), request.getLocale());
		request.setAttribute("mediator", userGroupListMediator);
		return userGroupListMediator;
	}

	/**
	 * Only the repository id is logged for failure diagnosis.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object form, String classMethod)
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, classMethod, request,
				"serverName = " + serverName);
	}
}
