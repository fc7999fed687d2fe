package com.ibm.ecm.util.cmis;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesBase;

public class CMISQueryUtil {

	public static CmisObject convertQueryResultToCmisObject(
			QueryResult queryResult, Session session,
			OperationContext operationContext) {

		String id = (String) queryResult
				.getPropertyValueById(EnumPropertiesBase.CMIS_OBJECT_ID.value());

		CmisObject cmisObject = null;
		if (operationContext == null) {
			cmisObject = session.getObject(id);
		} else {
			cmisObject = session.getObject(id, operationContext);
		}

		return cmisObject;
	}

	/**
	 * Convert QueryResultSet into List of CmisObjects.
	 * 
	 * @param queryResults
	 * @param session
	 * @param operationContext
	 * @return the converted objects
	 * @deprecated will currently load entire QueryResultSet into memory,
	 * consider using iterator over Result set instead if don't plan to put the
	 * query results set into memory
	 */
	@Deprecated
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<CmisObject> convertQueryResults(List queryResults,
			Session session, OperationContext operationContext) {
		List<CmisObject> objects = new ArrayList<CmisObject>();
		try {
			for (Object queryResult : queryResults) {
				QueryResult result = (QueryResult) queryResult;
				objects.add(convertQueryResultToCmisObject(result, session,
						operationContext));
			}
		} catch (ClassCastException e) {
			// the results are already CmisObjects
			for (Object queryResult : queryResults) {
				objects.add((CmisObject) queryResult);
			}
		}
		return objects;
	}
	
	public static String getFromClauseFromSQL(String sql) {
		String fromClause = "";

		Pattern pattern= Pattern.compile(".*\\s+FROM\\s+(\\S+)",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);
		//search and see if any string matches this pattern
		if(matcher.find()) {
			//extract the clause
			fromClause = matcher.group(1);
		}

		return fromClause.trim();
	}

	/**
	 * Extract the where clause from this sql query.
	 * 
	 * @param sql
	 * @return the where clause, or an empty string
	 */
	public static String getWhereClauseFromSQL(String sql) {

		// extract the where clause
		// default to an empty whereClause (if there's an order by clause but no where
		// clause)
		String whereClause = "";

		Pattern pattern = Pattern.compile(".*\\s+WHERE\\s+(.*)",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);

		// search and see if any string matches this pattern
		if (matcher.find()) {
			// extract the where clause
			whereClause = matcher.group(1);

			// Remove the ORDER BY part, if it exists.
			pattern = Pattern.compile("(.*)ORDER BY\\s+([^']+?)$",
					Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(matcher.group(1));

			// if the sql contained an order by clause
			if (matcher.find()) {
				whereClause = matcher.group(1);
			}
		}

		return whereClause.trim();
	}

	/**
	 * Extract the order by clause from the sql query.
	 * 
	 * @param sql
	 * @return the order by clause, or an empty string
	 */
	public static String getOrderByClauseFromSQL(String sql) {

		String orderByClause = "";

		// extract the orderBy clause
		Pattern pattern = Pattern.compile(".*\\s+ORDER BY\\s+([^']+?)$",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);

		// search and see if any string matches this pattern
		if (matcher.find()) {
			// extract the order-by
			orderByClause = matcher.group(1);
		}

		return orderByClause.trim();
	}

}
