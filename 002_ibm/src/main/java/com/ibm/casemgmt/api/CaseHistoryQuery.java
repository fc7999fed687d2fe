/*
 * Builds, runs and pages a Content Engine SQL query over the ObjectChangeEvent audit records of
 * one case folder. Callers set optional filters, a batch size and an incoming continuation token
 * through the setters, then call query(), then read getResults() and getContinuationToken().
 * query() checks the object store, the history add-on and the auditing level, and asks the private
 * helpers for WHERE fragments. It fetches one row more than the batch size, keeps the batch, and
 * turns the extra row's CmAuditSequence into the token for the next page. The token field is
 * shared state: it holds the caller's token before query() and the outgoing token after it.
 */
package com.ibm.casemgmt.api;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.AuditLevel;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.constants.HistoryEventType;
import com.ibm.casemgmt.api.constants.HistoryObjectType;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.logging.ICMPerformanceLogger;
import com.ibm.casemgmt.intgimpl.logging.PCH;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance serves one page at a time; each successful query() replaces both results and
 * continuationToken.
 */
class CaseHistoryQuery
{	
	// A negative batch size is treated as the default batch size, so
	// choosing a value that cannot represent a valid size
	static final int UNSPECIFIED_BATCH_SIZE	=	-1;

	private final ObjectStoreReference targetOS;
	private final Id caseId;
	/**
	 * Added to the SourceClassId IN list in place of subclasses when CmAcmCaseFolder is a
	 * requested object type.
	 */
	private final Id caseTypeId;
	/**
	 * Null or empty means no object-type condition is added.
	 */
	private List<HistoryObjectType> objectTypes;
	/**
	 * Null or empty means no event-type condition is added.
	 */
	private List<HistoryEventType> eventTypes;
	private int batchSize;
	/**
	 * Input as "1,<number>" before query(); after a successful query() it is the next page's
	 * token, or null when no rows remain.
	 */
	private String continuationToken;
	/**
	 * Null until query() succeeds, then an unmodifiable list.
	 */
	private List<IndependentObject> results;
	/**
	 * Each name is added to the select list as ",[name]".
	 */
	private List<String> additionalProperties;
	/**
	 * Inserted verbatim inside "AND (...)"; null or "" adds nothing.
	 */
	private String additionalFilter;
	/**
	 * Class names matched with ISOFCLASS and OR-combined with eventTypes.
	 */
	private List<String> customEvents;

	// For the case folder whose history is being queried
	CaseHistoryQuery(ObjectStoreReference targetOS, Id caseId, Id caseTypeId)
	{
		this.targetOS = targetOS;
		this.caseId = caseId;
		this.caseTypeId = caseTypeId;
		batchSize = UNSPECIFIED_BATCH_SIZE;
	}

	void setObjectTypes(List<HistoryObjectType> types)
	{
		objectTypes = types;
	}

	void setEventTypes(List<HistoryEventType> types)
	{
		eventTypes = types;
	}
	
	void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize;		
	}

	/**
	 * The token is only parsed later, during query(), so a malformed value fails there.
	 */
	void setContinationToken(String continuationToken)
	{
		this.continuationToken = continuationToken;
	}

	String getContinuationToken()
	{
		return continuationToken;
	}

	void setAdditionalProperties(List<String> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	void setAdditionalFilter(String additionalFilter) {
		this.additionalFilter = additionalFilter;
	}

	void setCustomEvents(List<String> customEvents) {
		this.customEvents = customEvents;
	}
	
	/**
	 * Any failure is raised as an exception and leaves results and continuationToken as they were
	 * before the call.
	 */
	void query()
	{
		ICMPerformanceLogger perfLogger = ICMPerformanceLogger.getInstance();
		PCH.DurationRecorder recorder = null;
		ObjectStore os = null;
		try
		{
			// Fetch the target object store
			try {
				os = targetOS.fetchCEObject();
			} catch (EngineRuntimeException ere) {
				// A missing object store becomes A0233E.
				if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0233E.INVALID_OBJECT_STORE", ErrorCategory.OBJECT_STORE_NOT_FOUND, 
								new Object[]{targetOS.getObjectStoreIdentity()} );
				} 
				// Every other fetch error is rethrown unchanged.
				throw (ere);
			}
				
			// Begin PCH
 			recorder = PCH.startRecordRPCDuration(os.get_SymbolicName(), "API", "Case History Query");
			// Verify that the Case History Add-on is installed
			boolean caseHistoryIsInstalled = os.isAddOnInstalled(new Id("{AC530ADD-0000-0000-0000-000000000003}"));						
	        // The add-on and auditing checks run after the recorder starts, so the finally block
	        // still closes it on these errors.
	        if( caseHistoryIsInstalled ) {
				// Verify that auditing is enabled
				if( !os.get_AuditLevel().equals(AuditLevel.ENABLED) ) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0128W.AUDITING_NOT_CONFIGURED", os.get_DisplayName() );
				}
			} else {			
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0129W.HISTORY_ADDON_NOT_INSTALLED", os.get_DisplayName() );
	        }

			// Combine the event types and custom event names into one condition.
			String tableAlias = "oce";
			String eventTypeWhereClause = getEventTypeWhereConditions(eventTypes);
			if( customEvents != null && !customEvents.isEmpty() ) {
				// With both parts present, e.g. A = "((ISOFCLASS(oce,X)))" and B =
				// "((ISOFCLASS(oce,Y)))", the condition becomes "(A OR B)"; with only custom
				// events it is "(B)".
				if (eventTypeWhereClause.length() > 0) {
					eventTypeWhereClause = "("+ eventTypeWhereClause + " OR " + getCustomEventWhereClause() + ")" ;
				} else {
					eventTypeWhereClause = "("+ getCustomEventWhereClause() + ")" ;					
				}			
			}
			String objectTypeWhereClause = getObjectTypeWhereConditions(objectTypes);
			
			int effectiveBatchSize = batchSize;
			if( batchSize < 0 ) {
				// Example: batchSize -1 gives 200, so TOP 201; batchSize 0 gives TOP 1, keeps no
				// rows, and any row found becomes the token.
				effectiveBatchSize = 200;
			}
			// One extra item is fetched to detect whether a continuation token is needed
			int batchSizeToRetrieve	=	effectiveBatchSize+1;
			String topHowMany = Integer.toString(batchSizeToRetrieve);
			
			String continuationWhereClause	=	"";

			// Rows come back in descending sequence order and the token holds the first row not
			// yet returned, so "<=" starts the next page with that row.
			if (continuationToken != null)
			{
				ContinuationToken ct = new ContinuationToken(continuationToken);
				continuationWhereClause	=	getContinuationWhereCondition(ct);
			}
						
			// The trailing space separates the list from " FROM".
			String propertyList = "[Id],[ClassDescription],[CmAuditSequence],[SourceClassId],[SourceObjectId],[DateCreated],[LastModifier],"+
								  "[CmAcmObjectState],[CmAcmFileFolderName],[CmAcmFileFolder],[CmAcmCaseFolder],[VersionSeriesId],"+
								  "[CmAcmRelatedCaseFolder],[CmAcmCaseTitle],[CmAcmRelatedCaseTitle],[CmAcmCaseIdentifier],"+
								  "[CmAcmRelatedCaseIdentifier],[CmAcmRelationshipType],[Description],"+
								  "[CmAcmObjectName],[CmAcmCommentText],"+
								  "[CmAcmLastRestartDate],[CmAcmRestartCount],[CmAcmDisabledState],[CmAcmCategoryName],"+
								  "[CmAcmRelatedCaseClassName],[CmAcmStepName] ";
			
			if (additionalProperties != null && !additionalProperties.isEmpty()) {
				Iterator<String> it = additionalProperties.iterator();
				StringBuffer sb = new StringBuffer();
				while(it.hasNext()) {
					String property = it.next();
					sb.append(",["+property+"]");
				}
				propertyList += sb.toString();
			}
			String queryColumns 		= propertyList + " FROM [ObjectChangeEvent] ";
			// This opening parenthesis is closed by closeWhereOrderBy, so each later "AND" sits
			// inside it.
			String startOfWhere			= " WHERE ( ([CmAcmCaseFolder] = Object('" + caseId + "')) ";
			String closeWhereOrderBy	= " ) ORDER BY [CmAuditSequence] DESC";
					
			// Shape: "SELECT TOP 201 [Id],... FROM [ObjectChangeEvent] oce WHERE (
			// ([CmAcmCaseFolder] = Object('<caseId>'))  AND ... ) ORDER BY [CmAuditSequence]
			// DESC".
			String queryString = "SELECT TOP " + topHowMany + queryColumns + tableAlias + startOfWhere;
			
			if( !eventTypeWhereClause.isEmpty() ){
				queryString = queryString + " AND " + eventTypeWhereClause;
			}

			if( !objectTypeWhereClause.isEmpty() ) {
				queryString = queryString + " AND " + objectTypeWhereClause;
			}

			if( !continuationWhereClause.isEmpty() ) {
				queryString = queryString + " AND " + continuationWhereClause;
			}
			
			if (additionalFilter != null && !(additionalFilter.equalsIgnoreCase("")) ) {
				queryString = queryString + " AND (" + additionalFilter + ")";
			}
			queryString = queryString + closeWhereOrderBy;
			CaseMgmtLogger.trace(logger, "case history query :" );
			CaseMgmtLogger.trace(logger, queryString );
			SearchScope ss = new SearchScope(os);
			SearchSQL sql = new SearchSQL(queryString);
			IndependentObjectSet ios = null;
			try {
				// This is a single fetch: the page size and property filter are null and
				// continuable is false, so all TOP n+1 rows arrive in one set.
				ios = ss.fetchObjects(sql, null, null, false );			
			} catch (EngineRuntimeException ere) {
				// Errors that caller input can cause are mapped separately. An undefined retrieved
				// property becomes A0568E. An SQL syntax error, or a parser TokenMgrError wrapped
				// as unexpected, becomes A0569E; anything else is rethrown.
				if( ere.getExceptionCode() ==  ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED ) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0568E.CASE_HISTORY_ADDITIONAL_PROPERTIES_ERROR", os.get_DisplayName(), ere.getLocalizedMessage() );
				} else if (ere.getExceptionCode() == ExceptionCode.RETRIEVE_SQL_SYNTAX_ERROR ||
						   (ere.getExceptionCode() == ExceptionCode.E_UNEXPECTED_EXCEPTION && 
							ere.toString().contains("com.filenet.engine.retrieve.parser.TokenMgrError"))) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0569E.CASE_HISTORY_ADDITIONAL_FILTER_ERROR");
				}  else {
					throw (ere);
				}
			}
					
			// Capacity n+1 fits the batch plus the look-ahead row.
			ArrayList<IndependentObject> resultSet = new ArrayList<IndependentObject>(batchSizeToRetrieve);
			Iterator it = ios.iterator();
			// The loop stops at effectiveBatchSize, leaving the iterator on the look-ahead row if
			// one exists.
			while( (resultSet.size() < effectiveBatchSize) && it.hasNext() ) {
				IndependentObject io = (IndependentObject)it.next();
				resultSet.add(io);
			}
			String returnContinuationToken = null;
			// The look-ahead row is read only for its CmAuditSequence and is not added to the
			// results.
			if( it.hasNext() ) {
				IndependentObject nextItem = (IndependentObject)it.next();
				// The audit sequence number of the next item becomes the continuation token.
				Properties nextItemProps = nextItem.getProperties();
				Property nextAuditSequenceNumberProp = nextItemProps.get("CmAuditSequence");
				Double nextAuditSequenceNumber = (Double )nextAuditSequenceNumberProp.getFloat64Value();
				ContinuationToken ct = new ContinuationToken(nextAuditSequenceNumber);
				returnContinuationToken = ct.getToken();
			}
			CaseMgmtLogger.trace(logger, "retrieved " + resultSet.size() + " case history items");
			// These fields are assigned only here, after every step has succeeded.
			results = Collections.unmodifiableList(resultSet);
			continuationToken = returnContinuationToken;
		}
		finally
		{
			// Performance logging runs on success and on failure. The RPC event is recorded only
			// if the object store was fetched. The recorder is still null when the fetch itself
			// failed.
			String usageType = "Case History Query:"+ caseId;
			perfLogger.log(40, usageType);
			perfLogger.logCPU(usageType);
			if (os !=null){
				PCH.recordRPCEvent(os.get_SymbolicName(), "API", "Case History Query");
			}
			PCH.stopRecordDuration(recorder);
		}
	}

	/**
	 * Returns the rows from the last successful query(), at most the effective batch size.
	 */
	List<IndependentObject> getResults()
	{
		return results;
	}
	
	/**
	 * Returns "(oce.SourceClassId IN ('id1','id2',...))", or "" when no types are given. Each type
	 * name is validated by fetching its ClassDescription, and its own Id is always included. An
	 * unknown name becomes A0174E.
	 */
	private String getObjectTypeWhereConditions(List<HistoryObjectType> objectTypes)
	{
		String tableAlias = "oce";
		StringBuffer whereCondition = new StringBuffer();

		if (objectTypes == null || objectTypes.isEmpty())
		{
			return whereCondition.toString();
		}
		
		ArrayList<Id> classesOfInterest = new ArrayList<Id>();
		Iterator<HistoryObjectType> it = objectTypes.iterator();
		while( it.hasNext() ) {
			String objectType = it.next().stringValue();
			
			ClassDescription cd = null;
			try {
				cd = Factory.ClassDescription.fetchInstance(targetOS.getFetchlessCEObject(),objectType, null);
			} catch (EngineRuntimeException ere) {
				if( ere.getExceptionCode() == ExceptionCode.E_BAD_CLASSID ) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0174E.INVALID_SYMBOLIC_NAME", ere, 
							new Object[]{objectType, targetOS.fetchCEObject().get_DisplayName()} );
				} else {
					throw (ere);
				}
			}
			classesOfInterest.add( cd.get_Id() );
			
			// For these comment classes only the class itself is used;
			// their subclasses are not collected.
			String[] ignoreSubclasses	=	 {	"CmAcmVersionSeriesComment", 
				  					  			"CmAcmWorkItemComment", 
				  					  			"CmAcmTaskComment",
				  					  			"CmAcmCaseComment"
			};

			// The four comment classes contribute only their own Id.
			boolean found	=	false;
			for(String s : ignoreSubclasses) {
				if(s.equalsIgnoreCase(objectType) ) {				
					found	=	true;
					break;
				}
			}
			if( found == true ) {
				continue;
			}
			
			// A case-folder type adds caseTypeId instead of collected subclasses.
			if( objectType.equalsIgnoreCase( "CmAcmCaseFolder" ) )
			{
				classesOfInterest.add( caseTypeId );
			}
			else
			{
			// An entry in the log has a reference to the corresponding
			// class in the item's SourceClassId property. In order to find the
			// log entries, we need to query for the classes that can match the
			// source class ids for the entry. The following code fetches the source
			// class ids for all the subclasses of the requested type. 
			SubClassCollector collector = SubClassCollector.fetchSubClasses(targetOS.getFetchlessCEObject(), objectType);
			// Every other type adds the Ids of all its subclasses collected from the object store.
			List<Id> ids = collector.getIds();
			Iterator<Id> idsIt = ids.iterator();
			while( idsIt.hasNext() ) {
				Id id = idsIt.next();				
				classesOfInterest.add( id );
			}
			}
		}
		
		whereCondition.append("("+tableAlias+".SourceClassId IN (");
		StringBuffer InCollection = new StringBuffer();
		// The comma goes between Ids only, e.g. three Ids give "'a','b','c'".
		int numIds = classesOfInterest.size();
		for( int i=0; i<numIds; i++ ) {
			Id targetId = classesOfInterest.get(i);
			InCollection.append("'"+targetId.toString()+"'");
			if( i<(numIds-1) ) {
				InCollection.append(",");
			}
		}
		whereCondition.append( InCollection.toString()+"))" );
		
		return whereCondition.toString();
	}
	
	/**
	 * Returns "" for no types. Otherwise one "(ISOFCLASS(oce,Name))" term per type, joined by OR
	 * and wrapped, e.g. "((ISOFCLASS(oce,A)) OR (ISOFCLASS(oce,B)))". The ClassDescription fetch
	 * only validates the name; an unknown name becomes A0174E.
	 */
	private String getEventTypeWhereConditions(List<HistoryEventType> eventTypes)
	{
		String tableAlias = "oce";
		StringBuffer whereCondition = new StringBuffer();
			
		if( eventTypes == null || eventTypes.isEmpty() ) {
			return whereCondition.toString();
		}
		
		whereCondition.append("(");
		Iterator<HistoryEventType> it = eventTypes.iterator();
		String part1	=	"(ISOFCLASS("+tableAlias+",";
		while( it.hasNext() ) {
			String eventName = it.next().stringValue();

			ClassDescription cd = null;
			try {
				cd = Factory.ClassDescription.fetchInstance(targetOS.getFetchlessCEObject(),eventName, null);
			} catch (EngineRuntimeException ere) {
				if( ere.getExceptionCode() == ExceptionCode.E_BAD_CLASSID ) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0174E.INVALID_SYMBOLIC_NAME", ere, 
							new Object[]{eventName, targetOS.fetchCEObject().get_DisplayName()} );
				} else {
					throw (ere);
				}
			}

			String	thisTerm	=	part1 ;			
			thisTerm	=	thisTerm + eventName;
			thisTerm	=	thisTerm +"))";
			whereCondition.append(thisTerm);
			if( it.hasNext() ) {
				whereCondition.append(" OR ");
			}
		}
		whereCondition.append(")");
		
		return whereCondition.toString();
	}
		
	/**
	 * Same construction as getEventTypeWhereConditions, but over the raw customEvents names;
	 * query() calls it only when that list is non-empty.
	 */
	private String getCustomEventWhereClause() {
		String tableAlias = "oce";
		StringBuffer whereCondition = new StringBuffer();
		
		if( customEvents == null || customEvents.isEmpty() ) {
			return whereCondition.toString();
		}

		whereCondition.append("(");
		Iterator<String> it = customEvents.iterator();
		String part1	=	"(ISOFCLASS("+tableAlias+",";
		while( it.hasNext() ) {
			String eventName = it.next();
			
			// Validates that the custom event class exists
			try {
				Factory.ClassDescription.fetchInstance(targetOS.getFetchlessCEObject(),eventName, null);
			} catch (EngineRuntimeException ere) {
				if( ere.getExceptionCode() == ExceptionCode.E_BAD_CLASSID ) {
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0174E.INVALID_SYMBOLIC_NAME", ere, 
							new Object[]{eventName, targetOS.fetchCEObject().get_DisplayName()} );
				} else {
					throw (ere);
				}
			}
				
			String	thisTerm	=	part1 ;			
			thisTerm	=	thisTerm + eventName;
			thisTerm	=	thisTerm +"))";
			whereCondition.append(thisTerm);
			if( it.hasNext() ) {
				whereCondition.append(" OR ");
			}			
		}
		whereCondition.append(")");
		return whereCondition.toString();
	}

	/**
	 * Example: operand "2.3E11" gives "([CmAuditSequence] <= 2.3E11)".
	 */
	private String getContinuationWhereCondition(ContinuationToken continuationToken)
	{
		String	nextSequenceNumber	=	continuationToken.getConditionOperand();

		String	whereCondition	=	"([CmAuditSequence] <= "+nextSequenceNumber+")";
		return whereCondition;
	}

  	/**
  	 * Token text is the version "1", a comma, then the sequence number as Double text.
  	 */
  	private static class ContinuationToken {
		private Double auditSequenceNumber;
		final private static String version = "1";
		final private static String separator = ",";
		String getConditionOperand()
		{
			return auditSequenceNumber.toString();
		}
		/**
		 * Splits on the comma and parses the second part; a non-numeric part becomes A0004E naming
		 * the full token.
		 */
		ContinuationToken(String returnedToken)
		{
			// returnedToken has the form "1,<number>", e.g. "1,2.3E11"
			String[] tokenParts = returnedToken.split(ContinuationToken.separator);
			String numberPart = tokenParts[1];
			try{
				auditSequenceNumber = Double.valueOf(numberPart);
			}
			catch (NumberFormatException nfe){
				throw (ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0004E.ARGUMENT_INVALID_VALUE", nfe, 
						new Object[]{"returnedToken", returnedToken})) ;
			}
		}
		
		ContinuationToken(Double auditSequenceNumber)
		{
			this.auditSequenceNumber = auditSequenceNumber;
		}
		
		/**
		 * Example: sequence 230000000000.0 is written as "1,2.3E11", which the String constructor
		 * parses back to the same Double.
		 */
		String getToken()
		{
			String token = ContinuationToken.version + ContinuationToken.separator;
			token += auditSequenceNumber.toString();
			return token;
		}
	};
	/**
	 * Used only to trace the query text and the number of rows retrieved.
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
}
