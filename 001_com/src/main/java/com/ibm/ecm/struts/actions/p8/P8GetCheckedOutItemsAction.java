package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * Get all checked out items belonging to a user.
 */
public class P8GetCheckedOutItemsAction extends P8BaseDocumentQueryAction
{

	/**
	 * Builds the where clause to find the checked out items
	 * 
	 * @param request
	 *            current HTTP request, never null
	 * 
	 * @return the where clause without the WHERE keyword
	 */
	protected String buildWhereClause(HttpServletRequest request)
	{
		String userId = request.getParameter("userid");
		P8Connection connection = getConnection(request);

		if (userId == null)
		{
			userId = connection.getUserId();
		}

		Logger.logInfo(this, "buildWhereClause", request, "userId: " + userId);

		// escape single quotes so the value stays inside the string literal
		String escapedUserId = userId == null ? null : userId.replace("'", "''");

		StringBuilder builder = new StringBuilder();
		builder.append("t.[");
		builder.append("LastModifier");
		builder.append("] = ");
		builder.append("'");
		builder.append(escapedUserId);
		builder.append("'");
		builder.append(" AND t.[");
		builder.append("IsReserved");
		builder.append("] = true");

		return builder.toString();
	}

	/*
	 * @see com.ibm.ecm.struts.actions.p8.P8BaseDocumentQueryAction#addMessages(com.ibm.ecm.mediator.p8.P8SearchResultsMediator)
	 */
	protected void addMessages(P8SearchResultsMediator mediator)
	{
		P8SearchResultsBean results = mediator.getSearchResultsBean();
		if (results != null)
		{
			mediator.addMessage("checkedOutItems.returned", results.size());
		}
	}
}
