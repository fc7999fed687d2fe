package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;

/**
 * 
 * This is a CMIS query containing various parts of a SQL query to execute.
 * 
 */
public class CMISQuery {

	//Initial String Buffer Size for StringBuffer used by SQL
	private static final int STRING_BUFFER_SIZE = 400;

	private static final int DEFAULT_PAGE_SIZE = 100;
	
	private Collection<String> subProperties;

	//set of properties to retrieve (replaces "select *")
	private Collection<String> requestedProperties;
	
	private String fromClause;
	
	private String whereClause;
	
	private String orderByClause;
	
	private CMISConnection session;

	private int pageSize = DEFAULT_PAGE_SIZE;
	
	//wraps each selected property in square brackets
	private boolean addBracketsAroundSelectProperties = false;
	
	public void setAddBracketsAroundSelectProperties(boolean value){
		this.addBracketsAroundSelectProperties = value;
	}
	
	/**
	 * 
	 * @return the session
	 */
	public CMISConnection getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(CMISConnection session) {
		this.session = session;
	}

	/**
	 * @return the pageSize
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return the from clause
	 */
	public String getFromClause() {
		return fromClause;
	}

	/**
	 * @param fromClause the from clause to set
	 */
	public void setFromClause(String fromClause) {
		this.fromClause = fromClause;
	}

	/**
	 * Sets the order by clause for this query.
	 * 
	 * @param orderByClause The orderBy clause using OpenCMIS format
	 */
	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	/**
	 * Returns the order by clause in OpenCMIS format.
	 * 
	 * @return orderByClause The orderBy clause using OpenCMIS format
	 */
	public String getOrderByClause() {
		return orderByClause;
	}
	
	public Collection<String> getRequestedProperties() {
		return requestedProperties;
	}
	
	public void setRequestedProperties(String... props){
		requestedProperties = new HashSet<String>();
		requestedProperties.addAll(new HashSet<String>(Arrays.asList(props)));
	}
	
	public void setRequestedProperties(Collection<String> props){
		requestedProperties = props;
	}

	/**
	 * 
	 * @return the subProperties
	 */
	public Collection<String> getSubProperties() {
		return subProperties;
	}

	/**
	 * @param subProperties the subProperties to set
	 */
	public void setSubProperties(Collection<String> subProperties) {
		this.subProperties = subProperties;
	}

	/**
	 * @return the sql where clause
	 */
	public String getWhereClause() {
		return whereClause;
	}

	/**
	 * @param whereClause the sql where clause to set
	 */
	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}
	
	/**
	 * Generates the CMIS sql statement
	 * @return a CMIS sql query statement
	 */
	public String generateSQL(){

		StringBuilder sql = new StringBuilder(STRING_BUFFER_SIZE);
		
		sql.append("SELECT ");
		if (requestedProperties==null || requestedProperties.size() == 0){
			sql.append("*");
		}else{
			for (Iterator<String> iterator = requestedProperties.iterator(); iterator.hasNext();) {
				String prop = iterator.next();
				if(addBracketsAroundSelectProperties){
					sql.append('[');
				}
				sql.append(prop);
				if(addBracketsAroundSelectProperties){
					sql.append(']');
				}
				if(iterator.hasNext())
					sql.append(", ");
			}
		}
		sql.append(" FROM ");
		sql.append(fromClause);
		if (whereClause != null && whereClause.length() != 0){
            sql.append(" WHERE ");
            sql.append(whereClause);
        }
		
		if (orderByClause != null && orderByClause.length() != 0){
            sql.append(" ORDER BY ");
            sql.append(orderByClause);
        }
		
		String sqlString = sql.toString();
		
        return sqlString;
    }
	
	public static ItemIterable<CmisObject> executeQueryAsObjectsIterator(HttpServletRequest request, 
			CMISConnection connection,String sql, int skipCount, int pageSize, String typeId, boolean retrieveAllVersions){
		String methodName = "executeQueryAsObjectsIterator";
		Logger.logInfo(CMISQuery.class, methodName, request, sql);

		//extract the where clause and the order by clause
		String whereClause = CMISQueryUtil.getWhereClauseFromSQL(sql);
		String orderByClause = CMISQueryUtil.getOrderByClauseFromSQL(sql);

		Session session = connection.getCMISSession();
		
		//operation context without filter, allowable actions, relationships or renditions,
		//sorted by the order by clause and paged by pageSize
		OperationContext context = session.createOperationContext(null, false, true, false, IncludeRelationships.NONE, null, false, orderByClause, true, pageSize);
		
		ItemIterable<CmisObject> resultsObjectSet = session.queryObjects(typeId, whereClause, retrieveAllVersions, context);
		
		ItemIterable<CmisObject> page =resultsObjectSet.skipTo(skipCount).getPage();

		return page;

	}

	@Override
	public String toString(){
		return '(' + generateSQL() + ')';
	}

}
