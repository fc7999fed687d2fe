/*
 * Runs a paged Content Engine search over one dynamic task class and keeps a single page of
 * results plus a token for resuming. Callers set the batch size, ordering, filter or token, call
 * query(), then read getResults() and getContinuationToken(). Without a token it builds a SELECT
 * of fixed task properties with an optional WHERE and ORDER BY. With a token it resumes a
 * PageIterator from the decoded checkpoint bytes. After reading one page it advances again,
 * storing that page's checkpoint as a string, or null when nothing follows.
 */
package com.ibm.casemgmt.api;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.PageIterator;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DynamicTaskQuery 
{
	private final static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	/**
	 * Used both as the fetch page size and as the page iterator's page size unless setBatchSize
	 * overrides it.
	 */
	final static int UNSPECIFIED_BATCH_SIZE = 200;
	
	private final ObjectStoreReference targetOS;
	private final String dynamicTaskClassName;
	private int batchSize;
	private String continuationToken;
	private String orderByPropertyName;
	private List<IndependentObject> results;
	private String additionalFilter;
	/**
	 * Package-visible and true by default, so a set ordering property sorts DESC unless
	 * setIsDescending(false) is called.
	 */
	boolean isDescending = true;

	DynamicTaskQuery(ObjectStoreReference targetOS, String dynamicTaskClassName)
	{
		this.targetOS = targetOS;
		this.dynamicTaskClassName = dynamicTaskClassName;
		this.batchSize = UNSPECIFIED_BATCH_SIZE;
	}
	
	void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize;
	}

	/**
	 * The token is the Arrays.toString form of checkpoint bytes, such as "[1, -2, 3]". When it is
	 * set, query() resumes from it and never builds a query string, so the class name, filter and
	 * ordering are not used.
	 */
	void setContinationToken(String continuationToken)
	{
		this.continuationToken = continuationToken;
	}

	String getContinuationToken()
	{
		return this.continuationToken;
	}

	void setOrderByPropertyName(String propertyName)
	{
		this.orderByPropertyName = propertyName;
	}
	
	String getOrderByPropertyName()
	{
		return this.orderByPropertyName;
	}

	void setAdditionalFilter(String additionalFilter)
	{
		this.additionalFilter = additionalFilter;
	}

	void setIsDescending(boolean isDescending)
	{
		this.isDescending = isDescending;
	}


	/**
	 * Constructs and executes the query.
	 */
	void query()
	{
		try
		{
			
			ObjectStore os = this.targetOS.getFetchlessCEObject();

			PageIterator pi = null;
			if (this.continuationToken != null)
			{
				byte[] nextCheckPoint = convertStringToByteArray(continuationToken);
				pi = Factory.PageIterator.resumeInstance(os.getConnection(), nextCheckPoint);
			}
			else
			{
				IndependentObjectSet ios = null;
				String propertyList = 
						"[CmAcmTaskName],[Name],[Id],[TaskState],[DateCreated],[DateLastModified],[DateStarted],[DateCompleted],"
						+ "[LastFailureReason],[CmAcmRequiredState],[CmAcmDisabledState],[CmAcmLaunchMode],[CmAcmIsContainer],"
						+ "[CmAcmIsToDo],[CmAcmProcessInstanceId],[CmAcmLastRestartDate],[CmAcmRestartCount],"
						+ "[Creator],[LastModifier],"
						+ "[ClassDescription],[CmAcmTaskTypeInfo],[CmAcmIsValid],[Coordinator] ";

				// A null or empty filter drops the WHERE keyword entirely, so the query selects
				// every object of the class.
				boolean hasAdditionalFilter = (this.additionalFilter != null) && (this.additionalFilter.length() > 0);
				String queryColumns = propertyList + " FROM [" + this.dynamicTaskClassName + "] ";
				String startOfWhere = hasAdditionalFilter ? " WHERE " :"";
				String closeWhereOrderBy = getOrderByString();
				String tableAlias = "";
				String containInnerJoin = "";
				// For class X, filter a=1 and descending order on DateCreated, this yields roughly
				// SELECT <properties> FROM [X] WHERE (a=1) ORDER BY [DateCreated] DESC.
				String queryString = 
						"SELECT " + queryColumns + tableAlias + containInnerJoin + startOfWhere;
						if (hasAdditionalFilter)
						{
							queryString += "(" + this.additionalFilter + ")"; 
						}
						queryString += closeWhereOrderBy;
				CaseMgmtLogger.trace(logger, "dynamic task query :");
				CaseMgmtLogger.trace(logger, queryString);
				SearchScope ss = new SearchScope(os);
				SearchSQL sql = new SearchSQL(queryString);
				try
				{
					// The final true requests a continuable query, which the page iterator and its
					// checkpoints rely on for later resumption.
					ios = ss.fetchObjects(sql, this.batchSize, null, true);
					pi = ios.pageIterator();
				}
				catch (EngineRuntimeException e)
				{
					// An undefined property maps to the additional-properties error naming the
					// store. A syntax error or a parser TokenMgrError maps to the filter error.
					// Any other engine error is wrapped as a task search error.
					if (e.getExceptionCode() == ExceptionCode.RETRIEVE_PROPERTY_NOT_DEFINED)
					{
						throw ApiBridge.getCaseMgmtExceptionClassBridge().
							createException("A0568E.CASE_HISTORY_ADDITIONAL_PROPERTIES_ERROR", 
									os.get_DisplayName(), e.getLocalizedMessage());
					}
					else if (e.getExceptionCode() == ExceptionCode.RETRIEVE_SQL_SYNTAX_ERROR ||
							(e.getExceptionCode() == ExceptionCode.E_UNEXPECTED_EXCEPTION &&
							    e.toString().contains("com.filenet.engine.retrieve.parser.TokenMgrError")))
					{
						throw ApiBridge.getCaseMgmtExceptionClassBridge().
							createException("A0569E.CASE_HISTORY_ADDITIONAL_FILTER_ERROR");
					}
					throw ApiBridge.getCaseMgmtExceptionClassBridge().
					createException("A0750E.SEARCH_TASKS_ERROR", e, new Object[] {e.getLocalizedMessage()});
				}
			}

			// set page size to the requested size... we may get less.
			pi.setPageSize(this.batchSize);
			ArrayList<IndependentObject> resultSet = new ArrayList<IndependentObject>();
			// Only the first page is read, and elements are copied up to getElementCount rather
			// than the array length.
			if (true == pi.nextPage())
			{
				int c = pi.getElementCount();
				Object[] ioArray = pi.getCurrentPage();
				for (int i = 0; i < c; i++)
				{
					IndependentObject io = (IndependentObject) ioArray[i];
					resultSet.add(io);
				}
			}
			
			// This second nextPage only detects whether more results exist. Its checkpoint becomes
			// the token, and null tells callers nothing remains.
			if (true == pi.nextPage())
			{
				byte[] nextCheckPoint = pi.getCurrentPageCheckpoint();
				this.continuationToken = Arrays.toString(nextCheckPoint);
			}
			else
			{
				this.continuationToken = null;
			}
			
			CaseMgmtLogger.trace(logger, "retrieved " + 
					resultSet.size() + " dynamic tasks items");
			
			// Results are exposed read-only, and stay null until query() succeeds.
			this.results = Collections.unmodifiableList(resultSet);
		}
		catch (Throwable e)
		{
			throw e;
		}
	}

	List<IndependentObject> getResults()
	{
		return this.results;
	}

	private String getOrderByString()
	{
		// A null or empty property name yields no ORDER BY clause, leaving the order to the
		// server.
		if ((this.orderByPropertyName == null) || (this.orderByPropertyName.length() <= 0))
		{
			return "";
		}

		// default to descending order
		String dirStr = (this.isDescending) ? "DESC" : "ASC";

		return " ORDER BY [" 
				+ this.orderByPropertyName 
				+ "] " 
				+ dirStr;
	}


	// converts the string value of a byte array to
	// a real byte array
	private byte[] convertStringToByteArray(String byteArrayStr)
	{
		// Strips the surrounding brackets, splits on commas and parses each trimmed part, so "[1,
		// -2]" becomes the bytes 1 and -2.
		String[] byteValues = byteArrayStr.substring(1, byteArrayStr.length() - 1).split(",");
		byte[] bytes = new byte[byteValues.length];
		int len = bytes.length;
		for (int i = 0; i<len; i++) 
		{
			bytes[i] = Byte.valueOf(byteValues[i].trim());     
		}
		
		return bytes;
	}
}
