package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.SearchCriteria;
import com.ibm.ecm.util.SearchCriterion;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.SearchTemplate.SearchFolder;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.Operator;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.SearchClause;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.SearchFieldOption;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.SearchInFolder;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.SearchInObjectStore;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.SelectProperty;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.SortOrder;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.Subclass;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.WhereClause;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.WhereClauseCondition;
import com.ibm.ecm.util.cmis.CMISSearchDefinition.WhereClauseContainer;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumBaseObjectTypeIds;

/**
 * CMIS search definition utility class. This class provides methods to convert 
 * search template and backwards list definition to search definition and generate 
 * search queries.
 */
final class CMISSearchUtil {
	
	private static final String TABLE_ALIAS = "t";
	
	/**
	 * Constructor
	 */
	private CMISSearchUtil() {
		
	}
	
	/**
	 * Create a map of SelectPropertyDefinitions sorted on sort level.
	 * 
	 * @param selectProps The list of properties in the select clause
	 * 
	 * @returns Map of sorted properties
	 */
	private static Map<String, CMISSearchDefinition.SelectProperty> getSortedProperties(List<CMISSearchDefinition.SelectProperty> selectProps) {
		if ( selectProps == null || selectProps.size() < 1 ) return null;
		
		// Keys are the sort level as text, so when two properties share a level only the last one
		// is kept. Properties with a level of 0 or below are not sorted and are left out.
		Map<String, CMISSearchDefinition.SelectProperty> sortProps = new TreeMap<String, CMISSearchDefinition.SelectProperty>();
		for ( CMISSearchDefinition.SelectProperty selectProp : selectProps ) {
			int sl = selectProp.getSortLevel();
			if ( sl > 0 ) {
				String sortLevel = String.format( "%010d", sl );
				sortProps.put( sortLevel, selectProp );
			}
		}
		
		return sortProps;
	}
	
	/**
	 * Convert a search definition to a document search query and folder search query.
     *  
	 * @param searchDefinition The search definition
	 * @return Queries The document and folder queries
	 */
	static Map<SearchTemplateBase.ObjectType, String> getQueries(
			HttpServletRequest request, 
			CMISSearchDefinition searchDefinition) {
		
		Map<SearchTemplateBase.ObjectType, String> queries = new HashMap<SearchTemplateBase.ObjectType, String>();		
		
		List<CMISSearchDefinition.SearchInFolder> folders = searchDefinition.getFolders();
		CMISSearchDefinition.SearchClause commonClause = searchDefinition.getSearchClause(SearchTemplateBase.ObjectType.common);
        SearchTemplateBase.VersionOption versioOption = searchDefinition.getVersionSelection();

		CMISSearchDefinition.SearchClause searchClause = searchDefinition.getSearchClause(SearchTemplateBase.ObjectType.document);
		
		// Only object types that have a search clause get an entry in the returned map. A
		// definition can yield a document query, a folder query, both or neither.
		if ( searchClause != null ) {
			queries.put(
					SearchTemplateBase.ObjectType.document, 
					getQuery( 
							request, 
							searchClause, 
							commonClause, 
							searchDefinition.getSourceSearchTemplate().getResultsDisplay().getColumns(),
							folders,
							versioOption ,
							searchDefinition)
			);
		}
		
		searchClause = searchDefinition.getSearchClause(SearchTemplateBase.ObjectType.folder);
		
		if ( searchClause != null ) {
			// The folder query gets the search definition so that a single folder subclass is
			// converted to its query name in FROM. getQuery adds no Contains clause to a folder
			// query.
			queries.put(
					SearchTemplateBase.ObjectType.folder, 
					getQuery( 
							request, 
							searchClause, 
							commonClause, 
							searchDefinition.getSourceSearchTemplate().getResultsDisplay().getColumns(),
							folders,
							null, //Versioning does not apply to folders.
							searchDefinition) //Search definition used for the class query name only.
			);
		}
		
		return queries;
	}
	
	/**
	 * This method will convert a CMIS Class identifier to the Query name.
	 * CMIS Class identifiers are different from the CMIS Query Name.
	 * @param classID The CMIS Class identifier.
	 * @param cmisSearchDefinition The CMIS Search Definition
	 * @return The CMIS Query name
	 */
	private static String convertClassIdToQueryName(String classID, CMISSearchDefinition cmisSearchDefinition){
		String retVal = classID;
		//if classID is either the base document or the base folder type, just return the classID
		if (classID.equalsIgnoreCase(BaseTypeId.CMIS_DOCUMENT.value()) || classID.equalsIgnoreCase(BaseTypeId.CMIS_FOLDER.value())){
			return retVal;
		}
		// Any failure leaves the class id as the result, whether the type is unknown, there is no
		// session or the definition is null. Only the first session is asked for the type
		// definition.
		try{
			TypeDefinition subclassType;
			if(cmisSearchDefinition.getSourceSearchTemplate() != null){
				
				java.util.List<Session> tempSessionList = cmisSearchDefinition.getSourceSearchTemplate().getSessions();
				if (!(tempSessionList.isEmpty())){
					Session s = tempSessionList.get(0);
					subclassType = s.getTypeDefinition(classID);
					retVal = subclassType.getQueryName();
				
				}//close if(!(tempSessionList.isEmpty()))
			}//close if(cmisSearchDefinition.getSourceSearchTemplate() != null)
		
		} catch (Exception unimportant){
			//error may have occurred if no class exists for the class ID parameter.
		}
		return retVal;
	}
	
	/**
	 * Convert a search clause to a document search query. 
	 * @param searchClause The search clause
	 * @param commonClause The list search clause
	 * @param additionalSelectProps The properties required to be added in the select clause
	 * @return The resulting query
 	 */
	private static String getQuery(
			HttpServletRequest request, 
			CMISSearchDefinition.SearchClause searchClause, 
			CMISSearchDefinition.SearchClause commonClause,
			String[] additionalSelectProps,
			List<CMISSearchDefinition.SearchInFolder> folders,
            SearchTemplateBase.VersionOption versioOption,
            CMISSearchDefinition cmisSearchDefinition) {
		
		if ( searchClause == null ) return null;
		
		StringBuilder buffer = new StringBuilder();

		String selectClause = getSelectClause( searchClause.getSelectProperties(), additionalSelectProps );
		buffer.append( "SELECT " ).append( selectClause );
		
		String from = searchClause.getFrom().toString();
		List<CMISSearchDefinition.Subclass> classes = searchClause.getSubclasses();
		
		// A single subclass becomes the FROM target, so getClassClause adds no filter for it. With
		// no classes or several, FROM is the base document or folder type, and several classes are
		// filtered by cmis:objectTypeId.
		if(classes != null && classes.size() == 1){
			from = classes.get(0).getSymbolicName();
			//need to get the query name here. CMIS Class identifiers for custom classes are different from 
			//the CMIS query name.
			from = convertClassIdToQueryName(from, cmisSearchDefinition);
		}else{
			from = searchClause.getFrom() == SearchTemplateBase.ObjectType.folder ? EnumBaseObjectTypeIds.CMIS_FOLDER.value() :  EnumBaseObjectTypeIds.CMIS_DOCUMENT.value();
		}
		
		buffer.append( " FROM " ).append( from );
	
		StringBuilder whereCumulative = new StringBuilder();
		
		// WHERE parts are joined with AND in a fixed order: folder scope, property conditions, the
		// full-text Contains, then the class filter. Each part is added only if it is non-empty.
		String folderClause = getFolderClause(folders);
		if(folderClause != null) {
			whereCumulative.append(folderClause);
		}
		String whereClause  = getWhereClause(request, searchClause.getWhereClause(), commonClause == null ? null : commonClause.getWhereClause());
		
		
		String cmisContainsClause = cmisSearchDefinition!=null && searchClause.getFrom() != SearchTemplateBase.ObjectType.folder ? cmisSearchDefinition.getTextSearchBody() : null;
		if((whereClause != null && whereClause.length() > 0) || (cmisContainsClause != null && cmisContainsClause.length() > 0)){
			if(whereCumulative.length()>0) {
				whereCumulative.append(" AND ");
			}
			if(whereClause != null && whereClause.length() > 0)
				whereCumulative.append(whereClause);

			if ((whereClause != null && whereClause.length() > 0) && (cmisContainsClause != null && cmisContainsClause.length() > 0)){
			    
			    whereCumulative.append(" AND ");

			}
			if(cmisContainsClause != null && cmisContainsClause.length() > 0){
				whereCumulative.append(" Contains('");
				// escape single quote in the text search terms
				whereCumulative.append(cmisContainsClause.replaceAll("'", "''"));
				whereCumulative.append("')");
			}
		}
		
		String classClause = getClassClause(classes, cmisSearchDefinition);
		if (classClause != null && classClause.length() > 0){
			if(whereCumulative.length()>0)
				whereCumulative.append(" AND ");
			whereCumulative.append(classClause);
		}
		
		if(whereCumulative.length()>0) {
			buffer.append( " WHERE " ).append(whereCumulative);
		}
		
		String orderByClause = getOrderByClause(searchClause.getSelectProperties());
		if(orderByClause != null && orderByClause.length() > 0) {
			buffer.append(" ORDER BY ");
			buffer.append(orderByClause);
		}
		
		return buffer.toString();
		
	}
	
	
	/**
	 * Get folder clause
	 * @param folders The search folders
	 * @return The folder clause
	 */
	private static String getFolderClause(
			List<CMISSearchDefinition.SearchInFolder> folders) {

		if ( folders == null || folders.size() < 1 ) return null;
		
		StringBuilder buffer = new StringBuilder();

		boolean wrap = false;
		// Each folder term starts with a space, and quotes in the id are doubled. Two folders give
		// "( In_Folder('a') OR  In_Tree('b'))". A single folder gets no parentheses.
		for ( CMISSearchDefinition.SearchInFolder folder : folders ) {
			String id = folder.getId();
			boolean subfolders = folder.isSearchSubfolders();
			if ( buffer.length() > 0 ) {
				buffer.append( " OR " );
				wrap = true;
			}	
			if ( subfolders ) buffer.append( " In_Tree(" );
			else buffer.append( " In_Folder(");
			 
			buffer.append("'").append(id == null ? null : id.replaceAll("'", "''")).append("')");
		}
		
		if ( wrap ) {
			buffer.insert( 0, "(" );
			buffer.append( ")" );
		}

		return buffer.toString();
	}
	
	/**
	 * Get WHERE clause for a search
	 * @param whereClause The where clause
	 * @param commonWhereClause The common where clause
	 * @return The where clause
	 */
	private static String getWhereClause(
			HttpServletRequest request,
			CMISSearchDefinition.WhereClause whereClause,
			CMISSearchDefinition.WhereClause commonWhereClause) {
		
		if ( whereClause == null ) return null;
		
		StringBuilder buffer = new StringBuilder();
		
		// Children that produce nothing are skipped. Parentheses are added only when at least two
		// children were joined, so (a AND b) comes from [a, "", b], while a single effective child
		// gets no brackets.
		if (whereClause.isContainer())
        {
            CMISSearchDefinition.WhereClauseContainer wcc = (CMISSearchDefinition.WhereClauseContainer)whereClause;
            String join = wcc.getJoin().toString();
            List<CMISSearchDefinition.WhereClause> whereClauses = wcc.getWhereClauses();
            boolean wrap = false;
            for (CMISSearchDefinition.WhereClause wc : whereClauses)
            {
            	String c = getWhereClause(request, wc, commonWhereClause);
            	if (c != null && c.length() != 0) {
            		if (buffer.length() > 0)
	                {
	                    buffer.append(" ").append(join).append(" ");
	                    wrap = true;
	                }
	                buffer.append(c);
            	}
            }
            if (wrap)
            {
                buffer.insert(0, "(");
                buffer.append(")");
            }
        }
        else if (whereClause == CMISSearchDefinition.COMMON_CLAUSE)
        {
            // The shared placeholder is found by identity, not equality, and is replaced by the
            // common where clause. That clause is expanded with null as its own common clause.
            buffer.append(getWhereClause(request, commonWhereClause, null));
        }
        else
        {
            CMISSearchDefinition.WhereClauseCondition wcc = (CMISSearchDefinition.WhereClauseCondition)whereClause;
            buffer.append(getWhereClauseCondition(request, wcc));
        }
		
		return buffer.toString();
		
	}
	
	private static String getWhereClauseCondition(
	        HttpServletRequest request,
	        CMISSearchDefinition.WhereClauseCondition whereClauseCondition)
	{
		String name = whereClauseCondition.getPropSymbolicName() + "";
	    CMISSearchDefinition.Operator operator = whereClauseCondition.getOperator();
	    CMISSearchDefinition.DataType dataType = whereClauseCondition.getPropDataType();
	    String value = whereClauseCondition.getLiteral();
	    
	    if (value == null)
	    	value = "";
	    
	    if (operator != CMISSearchDefinition.Operator.isnull && operator != CMISSearchDefinition.Operator.isnotnull)
	    {
	    	// An empty literal drops the condition. getWhereClause skips the empty string returned
	    	// here, so an unfilled field does not restrict the search. isnull and isnotnull need
	    	// no literal and bypass this check.
	    	if (value.length() == 0)
	    	{
	    		return "";
	    	}
	    	
	    	// Strings are quoted with inner single quotes doubled, for example O'Neil becomes
	    	// 'O''Neil'. Object ids are only escaped here. eq and neq below wrap them in
	    	// Object('...'), and other operators use them bare.
	    	if (dataType == CMISSearchDefinition.DataType.typestring)
	    	{
	    		// escape single quote in the literal
	    		value = "'" + value.replaceAll("'", "''") + "'";
	    	}
	    	else if (dataType == CMISSearchDefinition.DataType.typeobject)
	    	{
	    		// escape single quote in the object id
	    		value = value.replaceAll("'", "''");
	    	}
	    	else if (dataType == CMISSearchDefinition.DataType.typelong
	    			|| dataType == CMISSearchDefinition.DataType.typedouble
	    			|| dataType == CMISSearchDefinition.DataType.typeboolean
	    			|| dataType == CMISSearchDefinition.DataType.typeguid)
	    	{
	    		// Only inany and notin take a comma-separated list. formatLiteral checks every
	    		// item against the data type and throws on a malformed number, boolean or GUID, so
	    		// such a value never reaches the query text.
	    		value = formatLiteral(value, dataType,
	    				operator == CMISSearchDefinition.Operator.inany || operator == CMISSearchDefinition.Operator.notin);
	    	}
	    }
	    
    	String condition = "";
	    
	    // special treatment for date data type
	    // need to convert to "start <= field < end" ranges
	    if (dataType == CMISSearchDefinition.DataType.typedate && value.length() > 0)
		{
	    	String[] dates;
			try {
				Calendar cal = WCDateFormat.parseW3CDate(value, null, request);
				dates = WCDateFormat.getDateRangeStrings(request, cal);
			} catch (ParseException e) {
				Logger.logError(CMISSearchUtil.class, "getWhereClauseCondition", request, e);
				// A date that cannot be parsed is logged and rethrown unchecked. This aborts
				// building the whole query, not just this condition.
				throw new RuntimeException(e);
			}
	    	String currentDay = "TIMESTAMP '" + dates[0] + "'";
	    	String nextDay = "TIMESTAMP '" + dates[1] + "'";
	    	
		    switch (operator)
		    {
		        case eq:
		            condition += "(" + name + " >= " + currentDay + " AND ";
		        	condition += name + " < " + nextDay + ")";
		        	break;
		        
		        case neq:
		        	condition += "(" + name + " < " + currentDay + " OR ";
		        	condition += name + " >= " + nextDay + ")";
		        	break;
		        
		        // gt on day D means after all of D, so the condition is >= the start of D+1. lte
		        // on day D means up to the end of D, so it is < the start of D+1.
		        case gt:
		        	condition += name + " >= " + nextDay;
		        	break;
		        
		        case lte:
		        	condition += name + " < " + nextDay;
		        	break;
		        	
		        // gte and lt keep their usual meaning when compared with the start of the day.
		        // Only the value is replaced here, and the second switch builds the condition. For
		        // gte on day D, this gives name >= TIMESTAMP 'D'.
		        default:
		        	value = currentDay;
		        	break;
		    }
		}
		
	    // The condition is still empty for non-date types, and for date operators left to this
	    // switch by the default case above. Operators not listed below, such as between, yield an
	    // empty string.
	    if (condition.length() < 1)
	    {
			switch (operator)
		    {
		        case eq:
		        	if (dataType == CMISSearchDefinition.DataType.typeobject)
		        		condition += name + " = Object('" + value + "')";
		        	else
		        		condition += name + " = " + value;
		            break;
		
		        case neq:
		        	if (dataType == CMISSearchDefinition.DataType.typeobject)
		        		condition += "NOT (" + name + " = Object('" + value + "'))";
		        	else
		        		condition += name + " <> " + value;
		            break;
		
		        case gt:
		        	condition += name + " > " + value;
		            break;
		
		        case gte:
		        	condition += name + " >= " + value;
		            break;
		
		        case lt:
		        	condition += name + " < " + value;
		            break;
		
		        case lte:
		        	condition += name + " <= " + value;
		            break;
		
		        case like:
		        	condition += name + " LIKE " + value;
		            break;
		
		        case notlike:
		        	condition += "NOT (" + name + " LIKE " + value + ")";
		            break;
		        
		        case in:
		        case notany:
		            condition += "NOT (" + value + " = ANY " + name + ")";
		            break;
		
		        case all:
		        case any:
		        	condition += value + " = ANY " + name;
		            break;
		        
		        case inany:
		        	condition += name + " IN (" + value + ")";
		            break;
		        
		        case notin:
		        	condition += "NOT (" + name + " IN (" + value + "))";
		            break;
		        
		        case isnull:
		        	condition += name + " IS NULL";
		        	break;
		        
		        case isnotnull:
		            condition += name + " IS NOT NULL";
		            break;
		            
		        // TODO: convert "between" to two conditions?
		    }
	    }
	    
	    return condition;
	}
	
	/**
	 * Check that an unquoted literal has the form of its data type.
	 * @param value The literal
	 * @param dataType The data type of the literal
	 * @param list Whether the literal is a comma separated list of values
	 * @return The literal
	 */
	private static String formatLiteral(String value, CMISSearchDefinition.DataType dataType, boolean list) {
		// Example: with list set, " 1,2 , 3" becomes "1, 2, 3". Without list, the whole value is
		// one token, so "1,2" fails the number check. An empty item, as in "1,,2", fails as well.
		String[] parts = list ? value.split(",") : new String[] { value };
		StringBuilder buffer = new StringBuilder();
		for (String part : parts) {
			String token = part.trim();
			if (dataType == CMISSearchDefinition.DataType.typeboolean) {
				if (!token.equalsIgnoreCase("true") && !token.equalsIgnoreCase("false"))
					throw new IllegalArgumentException("Invalid boolean value: " + token);
			} else if (dataType == CMISSearchDefinition.DataType.typeguid) {
				// Braces are stripped only for the UUID check; the token is appended with its
				// braces. The UUID and BigDecimal results are discarded. They are created only so
				// that a malformed token throws.
				String guid = (token.startsWith("{") && token.endsWith("}")) ? token.substring(1, token.length() - 1) : token;
				UUID.fromString(guid);
			} else {
				new BigDecimal(token);
			}
			if (buffer.length() > 0)
				buffer.append(", ");
			buffer.append(token);
		}
		return buffer.toString();
	}
	
	
	/**
	 * Get class where clause
	 * @param classes The classes
	 * @return The class where clause
	 */
	private static String getClassClause(List<CMISSearchDefinition.Subclass> classes,CMISSearchDefinition searchDefinition) {
		
		// a single class is already covered in the FROM clause
		if ( classes == null || classes.isEmpty() || classes.size() == 1) return null;
		
		StringBuilder buffer = new StringBuilder();
				
		for ( CMISSearchDefinition.Subclass subclass : classes ) {
			if ( buffer.length() > 0 ) {
				buffer.append( " OR " );
			}
			String symbolicName = subclass.getSymbolicName();
			// Each class is matched by its symbolic name with single quotes doubled, and the
			// alternatives are joined with OR inside one pair of parentheses. Example: two classes
			// A and B give (cmis:objectTypeId = 'A' OR cmis:objectTypeId = 'B').
			buffer.append( "cmis:objectTypeId = '" ).append( symbolicName == null ? null : symbolicName.replaceAll("'", "''") ).append( "'" );
		}
		
		if ( buffer.length() > 0 ) {
			buffer.insert( 0, "(" ).append( ")" );
		}

		return buffer.toString();
	}
	
	/**
	 * Get selected version clause
	 * @param versionSelection The selected version
	 * @return The selected version clause
	 */
	private static String getVersionClause(
			SearchTemplateBase.VersionOption versionSelection) {
		if(versionSelection == SearchTemplateBase.VersionOption.currentversion)
			return "IsCurrentVersion = true"; 
		else if(versionSelection == SearchTemplateBase.VersionOption.releasedversion) 
			return "VersionStatus = 1";
		else // don't care , no where clause needed
			return null;
	}

	
	/**
	 * Get a TEXT CONTAINS clause from a content clause
	 * @param verityClause The content clause
	 * @param showRank The rank
	 * @return The CONTAINS clause
	 */
	private static String getVerityClause(
			CMISSearchDefinition.ContentClause verityClause,
			boolean showRank) {

		if ( verityClause == null ) return null;
		
		StringBuilder buffer = new StringBuilder();
		
		
		return buffer.toString();
	}
	
	
	/**
	 * Get a select clause for a search query.
	 * @param selectProps The select properties
	 * @param additionalSelectProps The names of properties required to be added in the select clause
	 * @return The select clause string
	 */
	private static String getSelectClause(
			List<CMISSearchDefinition.SelectProperty> selectProps,
			String[] additionalSelectProps) {

		
		StringBuilder buffer = new StringBuilder();

		// cmis:objectId is appended when neither list names it, so every query selects the object
		// id. {NAME} in either list is written as cmis:name.
		boolean findObjectId = false;
		String objectIdName = "cmis:objectId";
		if ( selectProps != null ) {
			
			for ( CMISSearchDefinition.SelectProperty selectProp : selectProps ) {
				String name = selectProp.getQueryName();
				if(name.equals(objectIdName))
					findObjectId = true;
				else if(name.equals("{NAME}"))
					name = "cmis:name";
				if ( buffer.length() > 0 ) {
					buffer.append( ", " );
				}
				buffer.append(name).append("");
			}
		}
		
		// An additional name that is already selected, either verbatim or as a query name, is not
		// added again. {NAME} is translated to cmis:name before this check.
		if ( additionalSelectProps != null ) {

			// add a map of available properties
			HashSet<String> selectPropsMap = new HashSet<String>(selectProps.size());
			for ( CMISSearchDefinition.SelectProperty selectProp : selectProps ) {
				selectPropsMap.add( selectProp.getQueryName() );
			}
			
			for ( String name : additionalSelectProps ) {
				if(name.equals(objectIdName))
					findObjectId = true;
				 else if(name.equals("{NAME}"))
					name = "cmis:name";
				if ( !selectPropsMap.contains(name) && 
						!isStringContainedInListAsQueryName(selectProps, name) ) 
				{
					if ( buffer.length() > 0 ) {
						buffer.append( ", " );
					}
					buffer.append(name).append("");
				}
			}
		}
		
		//make sure the object id is always selected
		if(!findObjectId){
			buffer.append( ", " );
			buffer.append(objectIdName).append("");
		}
		return buffer.toString();
	}
	
	/**
	 * Returns true if the nameToSearch string is contained in the list as
	 * query name, false otherwise.
	 * 
	 * @param selectProps
	 *            A list of SelectProperty objects representing the properties
	 * @param nameToSearch
	 *            A string that specifies the query name to be searched
	 * @return this method returns true if the nameToSearch string is contained
	 *         in the list as query name, false otherwise.
	 */
	private static boolean isStringContainedInListAsQueryName(
			List<CMISSearchDefinition.SelectProperty> selectProps,
			String nameToSearch) {
		for (CMISSearchDefinition.SelectProperty selectProp : selectProps) {
			String name = selectProp.getQueryName();
			if (nameToSearch.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get an ORDER BY clause for a search query
	 * @param selectProps The select properties
	 * @return The CMIS order by clause string
	 */
	private static String getOrderByClause(
			List<CMISSearchDefinition.SelectProperty> selectProps) {
		
		if ( selectProps == null || selectProps.size() < 1 ) return null;
		
		Map<String, CMISSearchDefinition.SelectProperty> sortProps = getSortedProperties( selectProps );
		
		if ( sortProps == null || sortProps.size() < 1 ) return null;
		
		StringBuilder buffer = new StringBuilder();
		
		// Properties are taken in the key order of the map from getSortedProperties. A property
		// whose sort order is none is left out even if it has a sort level. SortOrder.valueOf
		// throws for text that names no constant.
		for ( CMISSearchDefinition.SelectProperty selectProp : sortProps.values() ) {
			String name = selectProp.getQueryName();
			
			CMISSearchDefinition.SortOrder so = CMISSearchDefinition.SortOrder.valueOf(selectProp.getSortOrder());
			
			if ( so != CMISSearchDefinition.SortOrder.none ) {
				if(name.equals("{NAME}"))
					name = "cmis:name";
				
				if ( buffer.length() > 0 ) {
					buffer.append( ", " );
				}
				
				buffer.append( name ).append( " " );

				if ( so == CMISSearchDefinition.SortOrder.ascending ) {
					buffer.append( "ASC" );
				}
				else if ( so == CMISSearchDefinition.SortOrder.descending ) {
					buffer.append( "DESC" );
				}
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Convert the SearchTemplate to SearchDefinition
	 * 
	 * @param request
	 *            The HttpServlet request
	 * @param searchTemplate
	 *            The SearchTemplate that needs to be converted
	 * @param searchDefinition
	 *            The Nexus-generated searchDefinition
	 * @return SearchDefinition that is converted from SearchTemplate
	 * @throws Exception
	 *             If an error occurred converting the template
	 */
	static CMISSearchDefinition convertToCMISSearchDefinition(HttpServletRequest request,
			CMISSearchTemplate searchTemplate, CMISSearchDefinition searchDefinition) throws Exception{
    	
    	if(searchDefinition==null)
    		searchDefinition = new CMISSearchDefinition();
    	
    	//Save the source SearchTemplate in CMISSearchDefinition
    	searchDefinition.setSourceSearchTemplate(searchTemplate);
    	
    	SearchTemplateBase.ObjectType objectType = searchTemplate.getObjectType();
    	
    	// A Nexus-generated definition gets a fresh search clause for the object type and is
    	// filled from the template. Otherwise the existing clause is reused. The later steps then
    	// only add a missing sort property and update operators and literals of existing
    	// conditions, and class conversion does nothing.
    	if(searchDefinition.isNexusGenerated()){
	    	CMISSearchDefinition.SearchClause searchClause = new CMISSearchDefinition.SearchClause(objectType.toString());
	   		searchDefinition.addSearchClause(searchClause);
    	}else{
    		//check if the searchClause for the object type already exists
    		searchDefinition.getSearchClause(objectType);
    	}                          
    	
    	String textSearchTerms = null;                             

    	if (searchTemplate!= null & searchTemplate.getTextSearchCriteria()!= null && searchTemplate.getFirstTextSearchCriterion()!=null){
    		textSearchTerms = searchTemplate.getFirstTextSearchCriterion().getText();
	for (int j = 0; j < 1 && textSearchTerms != null && textSearchTerms.length() > 0; ++j) {
	    searchDefinition.setTextSearchBody(textSearchTerms); // 1st level
	}// close for j = 0;
    	}// close if
    		
    	//convert select properties settings from the CMIS search template to search definition
    	convertCMISSearchTemplateSelectProperties(searchTemplate, searchDefinition);
    	
    	//convert object stores from the CMIS search template to search definition
    	convertCMISSearchTemplateObjectStores(searchTemplate.getSessions(), searchDefinition);
    	
    	//convert search folders from the CMIS search template to search definition
    	convertCMISSearchTemplateFolders(searchTemplate.getFolders(), searchDefinition);
    	
    	//convert search classes from the CMIS search template to search definition
    	convertCMISSearchTemplateClass(searchTemplate, searchDefinition);
    	
    	//convert search criteria from the CMIS search template to search definition
    	convertCMISSearchTemplateSearchCriteria(request, searchTemplate, searchDefinition);
    	
        // The version option is stored as its text. A null option leaves the definition's current
        // selection as it is.
        SearchTemplateBase.VersionOption versionOption = searchTemplate.getVersionOption();
		if(versionOption != null){
			searchDefinition.setVersionSelection(versionOption.toString());
			
		}
    	return searchDefinition;
    }
    
    /**
	 * Convert search object stores from the CMIS search template to search definition
	 * 
	 * @param objectStores The object stores
	 * @param searchDefinition The search definition
	 */
	private static void convertCMISSearchTemplateObjectStores(
			List<Session> objectStores, CMISSearchDefinition searchDefinition)
    {
    	List<CMISSearchDefinition.SearchInObjectStore> searchInObjectStores = new ArrayList<SearchInObjectStore>();
    	for (Session repository : objectStores)
    	{
    		
    		// One object store entry is made per session, from its repository id and name. The
    		// list replaces any object stores set before.
    		searchInObjectStores.add(new CMISSearchDefinition.SearchInObjectStore(
					repository.getRepositoryInfo().getId(), repository.getRepositoryInfo().getName()));
    	}
    	
    	searchDefinition.setObjectStores(searchInObjectStores);
    	
    }
	
	/**
	 * Convert select properties and sorting from the CMIS search template to search definition
	 * 
	 * @param searchTemplate The CMIS search template
	 * @param searchDefinition The search definition
	 */
	private static void convertCMISSearchTemplateSelectProperties(CMISSearchTemplate searchTemplate,
			CMISSearchDefinition searchDefinition){
    	SearchTemplateBase.ObjectType objectType = searchTemplate.getObjectType();
    	SearchClause searchClause = searchDefinition.getSearchClause(objectType);
    	String orderByPropName = null;
    	SortOrder orderBySortOrder = CMISSearchDefinition.SortOrder.ascending;
    	
    
    	if (searchTemplate.getResultsDisplay() != null)
		{
			String sortByProp = searchTemplate.getResultsDisplay().getSortByProperty();
			if (sortByProp != null && !sortByProp.isEmpty())
			{
				orderByPropName = sortByProp;
				if("{NAME}".equals(orderByPropName))
					orderByPropName = "cmis:name";
				
				if (!searchTemplate.getResultsDisplay().getSortAscending())
		    		orderBySortOrder = CMISSearchDefinition.SortOrder.descending;
				
			} 
		
		}  //close if (searchTemplate.getResultsDisplay()!= null)
			
		// The sort property comes first, at sort level 1. Every criterion then becomes an unsorted
		// select property, except the one already used as the sort property, so that it is not
		// listed twice. Each criteria item must be a SearchCriterion for the cast to succeed.
		if(searchDefinition.isNexusGenerated()){
			List<SelectProperty> selectProps = new ArrayList<SelectProperty>();
			if(orderByPropName!=null){
				selectProps.add(new CMISSearchDefinition.SelectProperty(orderByPropName, null,
					objectType.toString(), 1, orderBySortOrder.toString(), null));
			}
			
			List<SearchCriteria> searchCriteria = searchTemplate.getSearchCriteria();
			Iterator<SearchCriteria> it = searchCriteria.iterator();
			SearchCriterion criterion;
			
			while(it.hasNext()){
				criterion = (SearchCriterion)it.next();
				if(!criterion.getName().equals(orderByPropName)){
					SelectProperty selectProp = new CMISSearchDefinition.SelectProperty(
							criterion.getName(),
							criterion.getDisplayName(),
							objectType.toString(),
							0,
							null,
							null);
					selectProps.add(selectProp);
				}
			}
			
			searchClause.setSelectProperties(selectProps);
		}else{//not Nexus-generated
			SelectProperty orderByProp = null;
			if(orderByPropName!=null){
				orderByProp = searchClause.getSelectProperty(orderByPropName);
				// In a definition that is not Nexus-generated, the sort property is added only if
				// it is missing. It gets sort level 1 only when no other property is sorted yet,
				// so an existing sort is kept first.
				if(orderByProp==null){
					List<SelectProperty> selectProps = searchClause.getSelectProperties();
					
					orderByProp = new CMISSearchDefinition.SelectProperty(orderByPropName,null,
							objectType.toString(), 0, null, null);
					
					Map<String, CMISSearchDefinition.SelectProperty> sortProps = getSortedProperties( selectProps );
					
					//if no sorted property is defined yet, sort ascending on the order by property
					if (sortProps == null || sortProps.size() < 1)
					{
						orderByProp.setSortLevel(1);
						orderByProp.setSortOrder(SortOrder.ascending.toString());
					}
					selectProps.add(orderByProp);
					
				}
				
			}
		}		
    }
	
	/**
	 * Converts CMIS search template folder to search definition search folder
	 * 
	 * @param folders
	 *			The folders specified in search template
	 * @param searchDefinition
	 *			The converted search definition
	 */
	private static void convertCMISSearchTemplateFolders(List<SearchFolder> folders, 
			CMISSearchDefinition searchDefinition) {
		if(folders == null) return;
		List<SearchInFolder> searchInFolders = new ArrayList<SearchInFolder>();
		for(SearchTemplate.SearchFolder folder : folders){
			SearchInFolder searchInFolder 
				= new SearchInFolder(folder.getId(), 
						  folder.getPathName(),
						  folder.isSearchSubfolders(),
						  null,
						  folder.getObjectStoreId());
			searchInFolder.setItemId(folder.getItemId());
			searchInFolders.add(searchInFolder);
		}   	
		searchDefinition.setFolders(searchInFolders);
	}
    
    /**
	 * Add/update classes from template to search definition 
	 * 
	 * @param searchTemplate The cmis filenet search template
	 * @param searchDefinition The search definition
	 */
	private static void convertCMISSearchTemplateClass(CMISSearchTemplate searchTemplate,
			CMISSearchDefinition searchDefinition){
    	if(!searchDefinition.isNexusGenerated()){
    		return; //Do nothing
    	}
    	
    	SearchTemplateBase.ObjectType objectType = searchTemplate.getObjectType();
		List<Subclass> subclasses = new ArrayList<Subclass>();
		
		for (SearchTemplate.SearchClass searchClass : searchTemplate.getClasses())
		{
			subclasses.add(new Subclass(
					searchClass.getName(),
					searchClass.getDisplayName(),
					objectType.toString(), null));
		}
	
		// The subclass list replaces any earlier one for this object type. Only a list with two or
		// more classes leads to a class filter in the WHERE clause.
		SearchClause searchClause = searchDefinition.getSearchClause(objectType);
		searchClause.setSubclasses(subclasses);
    }
    
    /**
	 * Add/update search criteria/where clauses from template to search definition.
	 * 
	 * @param searchTemplate The CMIS search template
	 * @param searchDefinition The search definition
	 */
	private static void convertCMISSearchTemplateSearchCriteria(HttpServletRequest request, 
			CMISSearchTemplate searchTemplate, CMISSearchDefinition searchDefinition) throws Exception{  
		
    	SearchTemplateBase.ObjectType objectType = searchTemplate.getObjectType();
      	SearchClause searchClause = searchDefinition.getSearchClause(objectType);
		
		List<WhereClause> conditions = new ArrayList<WhereClause>();
		
		SearchCriterion criterion;
		List<SearchCriteria> searchCriteria = searchTemplate.getSearchCriteria();
		Iterator<SearchCriteria> it = searchCriteria.iterator();
		while(it.hasNext()){
			criterion = (SearchCriterion)it.next();
			// Precedence: hidden wins over read-only, read-only over required, and anything else
			// is editable.
			SearchFieldOption view = criterion.isHidden()?SearchFieldOption.hidden:(criterion.isReadOnly()?SearchFieldOption.readonly:(criterion.isRequired()?SearchFieldOption.required:SearchFieldOption.editable));
			String[] values = criterion.getValues();
			
			// Template names such as EQUAL or STARTSWITH map to definition operator names. An
			// unrecognised name passes through unchanged, and a null operator throws.
			String operator = convertCMISSearchTemplateOperator(criterion.getOperator());
			// xs:timestamp is handled as a date. Any unlisted type is treated as a string, so its
			// literal is later quoted.
			String dataType = convertCMISSearchTemplateDataType(criterion.getDataType());
			
			// in, notin and inany with at least one value become one condition per value. Without
			// values, they fall through to the single-condition branch below.
			if (values != null && values.length > 0 && 
					(operator.equals(CMISSearchDefinition.Operator.in.toString())||
					operator.equals(CMISSearchDefinition.Operator.notin.toString())||
					operator.equals(CMISSearchDefinition.Operator.inany.toString())))
			{				
				//"explode" the "in" condition into a container of conditions
				String name = criterion.getName();
				String displayName = criterion.getDisplayName();
				WhereClauseContainer container = explodeIncludeCondition(
						request, name, displayName, dataType, operator, values, view, criterion.getCardinality());
				conditions.add(container);
			}
			else if(operator.equals(CMISSearchDefinition.Operator.between.toString()) ||
				operator.equals(CMISSearchDefinition.Operator.notbetween.toString()))
			{
				if(searchDefinition.isNexusGenerated()){
					
					String name = criterion.getName();
					String displayName = criterion.getDisplayName();
					
					WhereClause clause = explodeBetweenCondition(
							request, name, displayName, dataType, operator, values, view);
					if ( clause != null ) {
						conditions.add(clause);
					}
				}else{
					
					//assume that there are 2 item id associated with criterion for between predicates
					String [] itemIds = criterion.getItemId().split(",");
					// The item id holds the ids of the two stored conditions as "from,to". With
					// only one id, both bounds are written to the same condition and the upper
					// bound overwrites the lower. between maps to gte/lte and notbetween to lt/gt.
					// A missing value stores a null literal.
					boolean between = operator.equals(CMISSearchDefinition.Operator.between.toString());
					//first one
					WhereClauseCondition fromCondition = searchClause.getWhereClauseCondition(itemIds[0]);
					fromCondition.setOperator(between? CMISSearchDefinition.Operator.gte.toString():CMISSearchDefinition.Operator.lt.toString());
					String fromValue = values != null && values.length > 0? values[0] : null;
					fromCondition.setLiteral(convertCMISSearchTemplateConditionValue(request, fromValue, CMISSearchDefinition.DataType.valueOf(dataType)));
					//second
					WhereClauseCondition toCondition = searchClause.getWhereClauseCondition(itemIds.length > 1 ? itemIds[1] : itemIds[0]);
					toCondition.setOperator(between? CMISSearchDefinition.Operator.lte.toString():CMISSearchDefinition.Operator.gt.toString());
					String toValue = values != null && values.length > 1? values[1] : null;
					toCondition.setLiteral(convertCMISSearchTemplateConditionValue(request, toValue,CMISSearchDefinition.DataType.valueOf(dataType)));
				}
			}
			else
			{
				//In CMISSearchTemplate, date type value is a ISO 8601 time stamp.
				String value = (values == null || values.length < 1) ? null : values[0];
				value = convertCMISSearchTemplateConditionValue(request, value, CMISSearchDefinition.DataType.valueOf(dataType));
				
				if(operator.equals(CMISSearchDefinition.Operator.like.toString())|| operator.equals(CMISSearchDefinition.Operator.notlike.toString())
						||operator.equals(CMISSearchDefinition.Operator.startswith.toString())||operator.equals(CMISSearchDefinition.Operator.endswith.toString())){
					
					// startswith and endswith only decide where % goes. Afterwards they are stored
					// as like, while notlike keeps its own operator. Example: startswith abc is
					// stored as like with the value abc%.
					value = convertLikeValue(value, CMISSearchDefinition.Operator.valueOf(operator));
					
					if(!(operator).equals(CMISSearchDefinition.Operator.notlike.toString()))
						operator = CMISSearchDefinition.Operator.like.toString(); //change startswith or endswith to like
					
				}
				
				if(searchDefinition.isNexusGenerated()){

					WhereClauseCondition condition = new WhereClauseCondition(
						operator,
						criterion.getName(),
						criterion.getDisplayName(),
						null,
						dataType, 
						false,
						null,
						false,
						view.toString(),
						value);
					
					conditions.add(condition);
				}else{
					
					String itemId = criterion.getItemId();
					WhereClauseCondition condition = searchClause.getWhereClauseCondition(itemId);
					condition.setOperator(operator);
					condition.setLiteral(value);
					
				}
			}
		}
		
		if(searchDefinition.isNexusGenerated()){
			// The count is taken from the template criteria, not from the built conditions. More
			// than one criterion always gives an and/or container, even if a between criterion
			// produced nothing. With one criterion, its condition is used directly, if there is
			// one.
			if(searchCriteria.size() > 1){
				
				WhereClauseContainer container = new WhereClauseContainer(
						searchTemplate.isAndSearch() ? 	CMISSearchDefinition.Operator.and.toString() : CMISSearchDefinition.Operator.or.toString());
				container.setWhereClauses(conditions);
				searchClause.setWhereClause(container);
			}else if(!conditions.isEmpty()){
				
				searchClause.setWhereClause( conditions.get(0));
			}
		}
		
    }
	
    /**
     * Convert condition value from CMISSearchTemplate formatting to CMISSearchDefinition
     * formatting.
     * @param request
     * @param value The condition value
     * @param dataType The data type of the condition
     * @return The converted condition value
     * @throws Exception
     */
    private static String convertCMISSearchTemplateConditionValue(HttpServletRequest request, 
			String value, CMISSearchDefinition.DataType dataType) throws Exception
	{
    	String literal = value;
    	
    	// convert from the ISO date to a date string
		if (dataType.equals(CMISSearchDefinition.DataType.typedate) && value != null && value.length() > 0)
		{
			// The ISO timestamp from the template is rewritten as a date string by WCDateFormat
			// for the request. Null or empty values, and all other data types, are returned as
			// given.
			java.util.Date date = DateUtil.parseISODate(value,request);
			literal = WCDateFormat.getDateString(request, date.getTime(), false);
		}
		
		return literal;
	}
    
    /**
     * Convert an "in" condition to a group of conditions.
     * Note that if the operator is "inany" the conditions will be joined with a Boolean OR connector;
     * otherwise, the conditions will be joined with a Boolean AND connector. 
     * @param name The property name
     * @param displayName The property display name
     * @param dataType The property data type
     * @param operator The comparison operator
     * @param values The values
     * @param view The UI view option
     * @param cardinality The condition cardinality
     * @return The converted clause
     * @throws Exception 
     */
    private static WhereClauseContainer explodeIncludeCondition(
			HttpServletRequest request,
			String name, 
			String displayName, 
			String dataType, 
			String operator, 
			String[] values,
			SearchFieldOption view, 
			String cardinality) throws Exception
	{
		// inany joins its per-value conditions with OR; in and notin join them with AND.
		WhereClauseContainer container = new WhereClauseContainer(
				operator.equals(CMISSearchDefinition.Operator.inany.toString()) ? CMISSearchDefinition.Operator.or.toString() : CMISSearchDefinition.Operator.and.toString());
        
		// cardinality must not be null. For a single-valued property, inany becomes eq for each
		// value, and in or notin become neq. A cardinality other than SINGLE, LIST or multi keeps
		// the operator as given.
		if (cardinality.equals("SINGLE"))
		{
			// for single cardinality property, there should be only a single equality comparison
			operator = (operator.equals(CMISSearchDefinition.Operator.inany.toString()) ? CMISSearchDefinition.Operator.eq.toString() : CMISSearchDefinition.Operator.neq.toString());
		}
		else if (cardinality.equals("LIST") || cardinality.equals("multi"))
        {
			// for multiple cardinality property, inany = any, notin = notany, in = all
        	if (operator.equals(CMISSearchDefinition.Operator.inany.toString()))
        	{
        		operator = CMISSearchDefinition.Operator.any.toString();
        	}
        	else if (operator.equals(CMISSearchDefinition.Operator.notin.toString()))
        	{
        		operator = CMISSearchDefinition.Operator.notany.toString();
        	}
        	else if (operator.equals(CMISSearchDefinition.Operator.in.toString()))
            {
        		operator = CMISSearchDefinition.Operator.all.toString();
            }
        }
        
		for (int i=0;i<values.length;i++)
		{
			String value = convertCMISSearchTemplateConditionValue(request, values[i], CMISSearchDefinition.DataType.valueOf(dataType));
			
			WhereClauseCondition condition = new WhereClauseCondition(
				operator,
				name,
				displayName,
				null,
				dataType, 
				false,
				null,
				false,
				view.toString(),
				value);
			
			container.addClause(condition);
		}
		
		return container;
	}
    
    /**
     * Convert "between" to two conditions.
     * Note that the first value should already be less than second value.
     * @param name The property name
     * @param displayName The property display name
     * @param dataType The property data type
     * @param operator The comparison operator
     * @param values The values
     * @param view The UI view option
     * @return The converted conditions
     * @throws Exception 
     */
	private static WhereClause explodeBetweenCondition(HttpServletRequest request, String name, String displayName, 
			String dataType, String operator, String[] values, SearchFieldOption view) throws Exception
	{		
		WhereClause clause = null;
		boolean between = operator.equals(CMISSearchDefinition.Operator.between.toString());
		
		// A single non-empty value gives only one bound: >= for between and < for notbetween.
		if ((values != null) &&
			(values.length == 1) &&
			(values[0] != null) &&
			(values[0].length() > 0))
		{
			String value = convertCMISSearchTemplateConditionValue(request, values[0], CMISSearchDefinition.DataType.valueOf(dataType));
					
			clause = new WhereClauseCondition(
					between ? CMISSearchDefinition.Operator.gte.toString() : CMISSearchDefinition.Operator.lt.toString(),
					name,
					displayName,
					null,
				dataType,
				false,
				null,
				false,
				view.toString(),
				value);
		}
		else if ((values != null) && (values.length > 1))
		{
			// Equal bounds collapse to eq for between or neq for notbetween. The comparison is
			// made on the raw values, before date conversion.
			if ((values[0] != null) && (values.length > 1) && (values[1] != null) && values[0].equals(values[1]))
			{
				String value = convertCMISSearchTemplateConditionValue(request, values[0], CMISSearchDefinition.DataType.valueOf(dataType));
				
				clause = new WhereClauseCondition( 
					between ? CMISSearchDefinition.Operator.eq.toString() : CMISSearchDefinition.Operator.neq.toString(),
					name,
					displayName,
					null,
					dataType,
					false,
					null,
					false,
					view.toString(),
					value);
			}
			else
			{
				// Example: between 5 and 10 gives (x >= 5 AND x <= 10), and notbetween gives (x <
				// 5 OR x > 10). An empty bound is left out. One remaining condition is returned
				// without its container, and none yields null, which the caller skips.
				WhereClauseContainer container =  new WhereClauseContainer(
					between ? CMISSearchDefinition.Operator.and.toString() : CMISSearchDefinition.Operator.or.toString());
				
				if ((values[0] != null) && (values[0].length() > 0))
				{
					String value = convertCMISSearchTemplateConditionValue(request, values[0], CMISSearchDefinition.DataType.valueOf(dataType));
					
					WhereClauseCondition condition = new WhereClauseCondition(
						between ? CMISSearchDefinition.Operator.gte.toString() : CMISSearchDefinition.Operator.lt.toString(),
						name,
						displayName,
						null,
						dataType,
						false,
						null,
						false,
						view.toString(),
						value);
					
					container.addClause(condition);
				}
					
				if ((values[1] != null) && (values[1].length() > 0))
				{
					String value = convertCMISSearchTemplateConditionValue(request, values[1], CMISSearchDefinition.DataType.valueOf(dataType));
					WhereClauseCondition condition = new WhereClauseCondition(
						between ? CMISSearchDefinition.Operator.lte.toString() : CMISSearchDefinition.Operator.gt.toString(),
						name,
						displayName,
						null,
						dataType,
						false,
						null,
						false,
						view.toString(),
						value);

					container.addClause(condition);
				}

				int size = container.getWhereClauses().size();

				if (size > 0)
				{
					clause = size == 2 ? container : (WhereClause) container.getWhereClauses().get(0);
				}
			}
		}
		
		return clause;
	}
	
	/**
	 * Convert the query operator of SearchTemplate to the query operator
	 * of SearchDefinition
	 * 
	 * @param operator
	 * 			The operator is a String value
	 * @return
	 */
	private static String convertCMISSearchTemplateOperator(String operator){
		
		// TODO: map more operators as needed
		if (operator.equals("EQUAL"))
		{
			operator = CMISSearchDefinition.Operator.eq.toString();
		}
		else if (operator.equals("NOTEQUAL"))
		{
			operator = CMISSearchDefinition.Operator.neq.toString();
		}					
		else if (operator.equals("LIKE"))
		{
			operator = CMISSearchDefinition.Operator.like.toString();
		}					
		else if (operator.equals("NOTLIKE"))
		{
			operator = CMISSearchDefinition.Operator.notlike.toString();
		}					
		else if (operator.equals("LESS"))
		{
			operator = CMISSearchDefinition.Operator.lt.toString();
		}					
		else if (operator.equals("LESSOREQUAL"))
		{
			operator = CMISSearchDefinition.Operator.lte.toString();
		}							
		else if (operator.equals("GREATER"))
		{
			operator = CMISSearchDefinition.Operator.gt.toString();
		}					
		else if (operator.equals("GREATEROREQUAL"))
		{
			operator = CMISSearchDefinition.Operator.gte.toString();
		}					
		else if (operator.equals("IN"))
		{
			operator = CMISSearchDefinition.Operator.in.toString();
		}					
		else if (operator.equals("NOTIN"))
		{
			operator = CMISSearchDefinition.Operator.notin.toString();
		}					
		else if (operator.equals("INANY"))
		{
			operator = CMISSearchDefinition.Operator.inany.toString();
		}					
		else if (operator.equals("NULL"))
		{
			operator = CMISSearchDefinition.Operator.isnull.toString();
		}					
		else if (operator.equals("NOTNULL"))
		{
			operator = CMISSearchDefinition.Operator.isnotnull.toString();
		}
		else if (operator.equals("BETWEEN"))
		{
			operator = CMISSearchDefinition.Operator.between.toString();
		}
		else if (operator.equals("NOTBETWEEN"))
		{
			operator = CMISSearchDefinition.Operator.notbetween.toString();
		}
		else if (operator.equals("STARTSWITH")) {
			operator = CMISSearchDefinition.Operator.startswith.toString();
			
		} else if (operator.equals("ENDSWITH")) {
			
			operator = CMISSearchDefinition.Operator.endswith.toString();
		}
		
		return operator;
	}
	
	/**
	 * Convert the data type of SearchDefinition to the data type of SearchTemplate 
	 * @param dataType
	 * @return
	 */
	private static String convertCMISSearchDefinitionDataType(CMISSearchDefinition.DataType dataType){
		
		// Data types without an entry here, such as guid or object, map to xs:string.
		String xsType;
		switch (dataType)
		{
			case typestring:
				xsType =  "xs:string";
				break;
				
			case typedate:
				xsType =  "xs:date";
				break;
				
			case typeboolean:
				xsType =  "xs:boolean";
				break;
				
			case typedouble:
				xsType =  "xs:double";
				break;
				
			case typelong:
				xsType =  "xs:long";
				break;									
			
			default:
				xsType = "xs:string";
				break;
		}
		
		return xsType;
	}
	
	/**
	 * Convert the data type of SearchTemplate to the data type of SearchDefinition.
	 * CMISSearchTemplate can be non-Nexus generated, therefore, unknown data types such as
	 * mime or object will all be mapped to a string
	 * @param dataType
	 * @return
	 */
	private static String convertCMISSearchTemplateDataType(String dataType){
		
		// TODO: map more data types as needed
		
		if(dataType.equals("xs:string")) //$NON-NLS-1$
			dataType = CMISSearchDefinition.DataType.typestring.toString();
		else if (dataType.equals("xs:date") || (dataType.equals("xs:timestamp"))) //$NON-NLS-1$ //$NON-NLS-2$
			dataType =  CMISSearchDefinition.DataType.typedate.toString();
		else if (dataType.equals("xs:boolean")) //$NON-NLS-1$
			dataType =  CMISSearchDefinition.DataType.typeboolean.toString();
		else if (dataType.equals("xs:double")) //$NON-NLS-1$
			dataType =  CMISSearchDefinition.DataType.typedouble.toString();
		else if (dataType.equals("xs:long")) //$NON-NLS-1$
			dataType =  CMISSearchDefinition.DataType.typelong.toString();
		else if (dataType.equals("xs:guid")) //$NON-NLS-1$
			dataType =  CMISSearchDefinition.DataType.typeguid.toString();
		else // default to string
			dataType =  CMISSearchDefinition.DataType.typestring.toString();
		
		return dataType;
	}

	/**
	 * Convert the "%" to appropriate place in the value according to the LIKE operation
	 * operator: equals, "startsWith", "endsWith", or "contains"
	 */
	private static String convertLikeValue(String value, CMISSearchDefinition.Operator operator) {
		

		// A null or empty value is returned unchanged, so no bare % is produced. like and notlike
		// wrap the value on both sides.
		if (value != null && value.length() > 0) {
			
			if(operator == Operator.startswith)
				value += "%"; // value like <value>%
			
			else if(operator == Operator.endswith)
				value = "%" + value; // value like %<value>
			
			else 
				value = "%" + value + "%"; // value like %<value>%
		}
		
		return value;
	}
	
	
} // CMISSearchUtil
