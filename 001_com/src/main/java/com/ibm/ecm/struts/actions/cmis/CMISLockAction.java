/*
 * Checks out (locks) each document id sent in the docid request parameter through the shared CMIS
 * session, and gathers the locked documents into a search-results mediator that is written back as
 * JSON. validateRequest rejects a request that lacks repositoryId or docid. executeAction loads
 * the type definition named by template_name, locks each id in turn, and counts successes and
 * runtime failures. It then turns those counts into warnings and messages that differ for one id
 * and for several ids. The work runs under a lock on cmisSession, and a monitoring counter spans
 * the processing and the JSON write.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cmis.CMISObjectUtils;
import com.ibm.ecm.util.cmis.CMISUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Action class for the "Lock" operation
 */
public class CMISLockAction extends CMISBaseAction {
	/**
	 * Passed to the mediator as its page size; stays 0 unless setPageSize is called.
	 */
	private int pageSize = 0;
	private int maxResults = 0;
	private WCDateFormat wcDateFormats = null;
	private final static String COPYRIGHT = "Licensed Materials - Property of IBM "
		+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " 
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  "
		+ "All Rights Reserved. US Government Users Restricted Rights "
		+ "Use, duplication or disclosure restricted by "
		+ "GSA ADP Schedule Contract with IBM Corporation";

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		String serverName = request.getParameter("repositoryId");
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.CHECKOUT_DOCUMENT);
		counter.start();

		getResources(request);
		CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator) getMediator(request);
		// Serializes all use of the session object between threads that share it; the JSON write
		// below runs after the lock is released.
		synchronized(cmisSession)
		{
			try
			{
				getConfigInfo(request);
				
				// Only the first docid value is read here, and only for logging; the loop works on
				// every value from getParameterValues.
				final String docId = request.getParameter("docid");
				// server name
				Logger.logDebug(this,methodName,request,"serverName = "+serverName);
				searchResultsMediator.setServerName(serverName);
				// entity name
				final String entityName = request.getParameter("template_name");
				Logger.logDebug(this,methodName,request,"entityName = "+entityName);
			
				Logger.logDebug(this,methodName,request,"docid param values="+docId);
				String[] values = request.getParameterValues("docid");
		
				final ObjectType typeDef = cmisSession.getTypeDefinition(entityName);
		
				searchResultsMediator.addTypeDefinition(typeDef);
				searchResultsMediator.setServer(connection);
		
				List<CmisObject> hits = new ArrayList<CmisObject>();
				int errorCount =0;
				int successCount=0;
				List<String> errorItemNames = new ArrayList<String>();
				
				// Each id is handled on its own, so a CmisRuntimeException for one id is counted
				// and the loop moves on to the next.
				for (String objectId : values)
				{									
					Document document = null;
					try {
						document = (Document) CMISObjectUtils.getNonCachedObject(cmisSession, objectId, false);
						// The getter returns a Boolean; when the repository reports null, the
						// document goes to the else branch, so only documents reported as not
						// checked out are checked out.
						if (document.isVersionSeriesCheckedOut() != null && !document.isVersionSeriesCheckedOut())
						{
							CMISUtil.printProperties("before checkOut", document);
							document.checkOut();
							// Fetched again after checkOut so the object returned to the client
							// carries the new checked-out state.
							Document checkedInObject = (Document) CMISObjectUtils.getNonCachedObject(cmisSession, objectId, true);
							
							//Add to the list of locked objects
							hits.add(checkedInObject);
							
							CMISUtil.printProperties("object returned by lock.do, (id=" + checkedInObject.getId()+ ")", checkedInObject);						
							successCount++;
							Logger.logDebug(this,methodName,request,"item is locked "+objectId);
						}
						else
						{
							// Documents already checked out change neither counter, so they never
							// affect the summary messages below; only a different holder (compared
							// case-insensitively) adds an error.
							String checkedOutUserid = document.getVersionSeriesCheckedOutBy();
							String loggedOnUserid = connection.getUserId();
							Logger.logDebug(this,methodName,request,"checked out by ="+checkedOutUserid);
							Logger.logDebug(this,methodName,request,"user name currently logged on="+loggedOnUserid);
							if (checkedOutUserid != null && checkedOutUserid.equalsIgnoreCase(loggedOnUserid))
							{
								//Already checked out to the current user; not treated as an error.
							}
							else
							{
								//add error message "this file is checkout out by other user"
								searchResultsMediator.addError("error.lock.lockedByOtherUser");
							}
						}
					} catch (CmisRuntimeException ex) {
						//e.g. could be security exception
						errorCount++;
						Logger.logError(this, methodName, request, ex);
						// If the fetch itself threw, document is still null and the raw object id
						// is reported instead of a name.
						String documentName = (document != null) ? document.getName() : objectId;
						errorItemNames.add(documentName);
					}
				}
			
				Logger.logDebug(this,methodName,request," number of items found -->  [Vector = "+hits.size());
				searchResultsMediator.setPageSize(this.getPageSize());
				searchResultsMediator.setSearchResults(hits);
				searchResultsMediator.setFolderDescription(typeDef.getDisplayName());
				// Example: three ids where two throw and one locks gives a partial warning naming
				// the two items, plus the single-success message; three failures and no success
				// give only the none warning.
				if (values.length > 1)
				{
					//Multiple selections
					if ((errorCount == values.length) && (successCount == 0))
					{
						searchResultsMediator.addWarning("document.checkout.none");
					}
					else if (errorCount > 0)
					{
						// Joins the failed names with <br/> between them; errorItemCounter ends
						// equal to the number of names and is passed as the count.
						String docNames = "";
						Integer errorItemCounter = 0;
						while (errorItemCounter < errorItemNames.size())
						{
							if (errorItemCounter > 0)
							{
								docNames += "<br/>";
							}
							docNames += errorItemNames.get(errorItemCounter);
							errorItemCounter++;
						}
						searchResultsMediator.addWarning("document.checkout.partial", errorItemCounter.toString(), docNames);
					}
					
					if (successCount == 1)
					{
						searchResultsMediator.addMessage("document.checkout.multi.success.single");
					}
					else if (successCount > 1)
					{
						searchResultsMediator.addMessage("document.checkout.multi.success", String.valueOf(successCount));
					}
				}
				else
				{
					//Single Selection	
					if (successCount == 1)
					{
						searchResultsMediator.addMessage("document.checkout.single.success");
					}
					else if (errorCount > 0)
					{
						searchResultsMediator.addWarning("document.checkout.single");
					}
					
				}
			}
			catch (Exception ex)
			{
				logFDC(request,response,null,methodName);
				Logger.logError(this, methodName, request, ex);
				searchResultsMediator.addError("error.exception.general", ex.getMessage());
			}
			
		}
		
		writeJSONMediator(request, response);
		counter.stop();
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Both missing parameters can be reported in one pass; the result is read back from the
	 * request's error flag.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = "
			+ serverName);

		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = "
			+ pid);

		if (serverName == null || serverName.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		if (pid == null || pid.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors(request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMISSearchResultsMediator baseMediator = new CMISSearchResultsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	@Override
	public void setDateFormats(WCDateFormat wcDateFormats) {
		this.wcDateFormats = wcDateFormats;
	}

	@Override
	public WCDateFormat getDateFormats() {
		return wcDateFormats;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Called from the catch-all in executeAction to log the request parameters at info level.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		final String docId = request.getParameter("docid");
		// server name
		String serverName = request.getParameter("repositoryId");		
		Logger.logInfo(this,methodName,request,"serverName = "+serverName);
		
		// entity name
		final String entityName = request.getParameter("template_name");
		Logger.logInfo(this,methodName,request,"entityName = "+entityName);
	
		Logger.logInfo(this,methodName,request,"docid param values="+docId);
	}
}
