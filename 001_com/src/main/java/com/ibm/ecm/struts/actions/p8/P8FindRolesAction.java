package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8FindRolesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieve roles based on search string
 * 
 * <p>
 * Required request parameters:
 * 
 * <ul>
 * <li>repositoryId: ID of the repository to search for roles</li>
 * <li>maxResult: Maximum number of results</li>
 * </ul>
 * 
 * <p>
 * If no exception occurs, then a success message is added. An exception will
 * result in an error message being added.
 * 
 */

public class P8FindRolesAction extends P8BaseAction implements Constants {

	// default maximum number of entries to return
	private static final int DEFAULT_MAXIMUM_RESULT_COUNT = 500;

	/**
	 * Runs two queries, one for static roles including their members and one for dynamic roles,
	 * each matching DisplayName by prefix, limited to maxCount and sorted by DisplayName. With no
	 * CE connection nothing is searched and no success message is added, but the mediator is still
	 * written.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction"; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);

		// The encoding must be set before the first getParameter call; after that the container
		// has already decoded the parameters with its default.
		request.setCharacterEncoding("UTF-8");
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,
				"serverName = " + serverName); //$NON-NLS-1$

		// get the connection to the repository
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();

		P8FindRolesMediator findRolesMediator = (P8FindRolesMediator) getMediator(request);

		try {
			if (ceConnection != null) {
				ObjectStore store = connection.getObjectStore();
				// search string as given by user
				String searchString = request.getParameter("searchString");
				// quotes are doubled so the value stays inside the SQL string literal
				String escapedSearchString = searchString == null ? null : searchString.replace("'", "''");
				// maximum number of items to return
				String max = request.getParameter("maxResult");

				// handle the maximum result count
				int maxCount = DEFAULT_MAXIMUM_RESULT_COUNT;
				if (max != null && !max.isEmpty()) {
					// A non-numeric maxResult throws NumberFormatException here, which the catch
					// below reports as a general error. After clamping, "1000" and "-5" both
					// become 500, while "0" is kept.
					maxCount = Integer.parseInt(max);
				}
				// Ensure max count falls in a certain range.
				// in case of invalid value it defaults to 500
				if (maxCount < 0 || maxCount > DEFAULT_MAXIMUM_RESULT_COUNT)
					maxCount = DEFAULT_MAXIMUM_RESULT_COUNT;

				// The search string is used as a prefix, so "adm" matches every DisplayName
				// starting with "adm".
				String staticRolesSQLString = "Select TOP " + maxCount
						+ " Id, DisplayName, DescriptiveText, RoleMembers "
						+ "FROM CmStaticRole WHERE DisplayName LIKE " + "'" + escapedSearchString + "%"
						+ "' ORDER BY DisplayName";

				SearchSQL staticRolesSearchSQL = new SearchSQL(
						staticRolesSQLString);
				SearchScope staticRolesScope = new SearchScope(store);
				// Null page size and filter with continuable false: the rows come back in one
				// non-paged result.
				RepositoryRowSet staticRolesRowSet = staticRolesScope.fetchRows(
						staticRolesSearchSQL, null, null, new Boolean(false));

				String dynamicRolesSQLString = "Select TOP " + maxCount
						+ " Id, DisplayName, DescriptiveText "
						+ "FROM CmDynamicRole WHERE DisplayName LIKE " + "'" + escapedSearchString + "%"
						+ "' ORDER BY DisplayName";

				SearchSQL dynamicRolesSearchSQL = new SearchSQL(
						dynamicRolesSQLString);
				SearchScope dynamicRolesScope = new SearchScope(store);
				RepositoryRowSet dynamicRolesRowSet = dynamicRolesScope.fetchRows(
						dynamicRolesSearchSQL, null, null, new Boolean(false));

				findRolesMediator.setRowSets(staticRolesRowSet, dynamicRolesRowSet);
				// Page size follows the clamped count, so it is never above 500.
				findRolesMediator.setPageSize(maxCount);
				findRolesMediator.addMessage("roles.retrieve.successful");
			}

		} catch (Throwable e) {
			Logger.logError(this, methodName, request, e);
			findRolesMediator.addError("error.exception.general", e.getMessage());
		}
		// write the mediator to the output stream
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Requires non-blank repositoryId, searchString, directoryName, searchType, sortType and
	 * maxResult. Each missing one adds its own error, so all problems are reported together.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// get the mediator
		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: repositoryId = " + serverName); //$NON-NLS-1$
		if (serverName == null || serverName.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		String searchString = request.getParameter("searchString");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: searchString = " + searchString); //$NON-NLS-1$
		if (searchString == null || searchString.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "searchString"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		String directoryName = request.getParameter("directoryName");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: directoryName = " + directoryName); //$NON-NLS-1$
		if (directoryName == null || directoryName.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "directoryName"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		String searchType = request.getParameter("searchType");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: searchType = " + searchType); //$NON-NLS-1$
		if (searchType == null || searchType.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "searchType"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		String sortType = request.getParameter("sortType");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: sortType = " + sortType); //$NON-NLS-1$
		if (sortType == null || sortType.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "sortType"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		String max = request.getParameter("maxResult");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: maxResult = " + max); //$NON-NLS-1$
		if (max == null || max.trim().length() == 0) {
			baseMediator.addError("error.parm.null", "maxResult"); //$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// return an indication of success or failure
		return !getRequestHasErrors(request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// create a new mediator
		P8FindRolesMediator RolesListMediator = new P8FindRolesMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", RolesListMediator); //$NON-NLS-1$

		return RolesListMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
	}
}
