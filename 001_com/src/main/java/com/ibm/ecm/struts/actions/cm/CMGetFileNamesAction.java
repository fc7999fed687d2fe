/*
 * Looks up a file name for each "docid" parameter and returns the docid-to-name map as JSON
 * through a CMFileNamesMediator. Each document is retrieved with its base attributes and parts.
 * When it has content, CMGetDocumentAction.getFileName derives the name from the item's base
 * content part. A monitoring counter wraps the work. validateRequest records errors on the
 * mediator from getMediator, while executeAction builds its own mediator and stores it as the
 * "mediator" request attribute.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMFileNamesMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMGetFileNamesAction extends CMBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
		 + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
		 + "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
		 + "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
		 + "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
		 + "US Government Users Restricted Rights "
		 + "Use, duplication or disclosure restricted by GSA ADP Schedule "
		 + "Contract with IBM Corporation";

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction"; //$NON-NLS-1$

		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$

		// The counter is keyed by repository and the GET_FILE_NAMES counter and is stopped after
		// the response is written.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.GET_FILE_NAMES);

		counter.start();

		CMFileNamesMediator fileNameMediator = new CMFileNamesMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", fileNameMediator); //$NON-NLS-1$

		DKDatastoreICM dsICM = getDataStore(request);

		synchronized (dsICM)
		{
			try
			{
				// getParameterValues returns every "docid" value, whereas validateRequest only
				// checks the first one through getParameter.
				String[] docIds = request.getParameterValues("docid"); //$NON-NLS-1$

				for ( int i = 0; i < docIds.length; i++ )
				{
					Logger.logDebug(this, methodName, request, "docid param values=" + docIds[i]); //$NON-NLS-1$
				}
				// Boolean.parseBoolean never throws and is true only for "true" in any case. An
				// absent or other value therefore yields false, replacing the initial true.
				String usePartFileNameStr = request.getParameter("usePartFileName"); //$NON-NLS-1$
				boolean usePartFileName = true;
				try
				{
					usePartFileName = Boolean.parseBoolean(usePartFileNameStr);
				} catch ( Exception e )
				{
				}
				
				CMConnection connection = getConnection(request);

				// Asks for base attributes, the parts list and part attributes, so each retrieved
				// item carries the content parts the file name is derived from.
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());

				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.partsList(true);
				dkRetrieveOptions.partsAttributes(true);

				// Docids whose item has no parts or an empty name are left out. A repeated docid
				// just overwrites its own entry.
				Map<String, String> fileNames =  new HashMap<String, String>();

				for ( String docId : docIds )
				{

					CMItem item = connection.retrieveItem(docId, request, dkRetrieveOptions);

					int partCount = item.getContentCount();

					if ( partCount > 0 )
					{
						// Only the base content part is consulted, even when the item has several
						// parts.
						CMObject part = item.getContent(item.getBaseContentPartNumber());

						// A fresh CMGetDocumentAction is used per document so its usePartFileName
						// field carries this request's choice. partCount, 0 and 0 are passed
						// through as given.
						CMGetDocumentAction docAction = new CMGetDocumentAction();
						docAction.usePartFileName = usePartFileName;
						String fileName = docAction.getFileName(request, item, part, partCount, 0, 0);

						if ( fileName != null && fileName.length() > 0 )
						{
							fileNames.put(docId, fileName );
						}
					}
				}

				// Stored only after the loop, so one failing docid sends the whole request to the
				// catch block and no names are returned.
				fileNameMediator.setFileNames(fileNames);

			}
			catch (Exception e)
			{
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				fileNameMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
			}

		}// end sync
		// Exit is logged before the response is written and the counter is stopped.
		Logger.logExit(this, methodName, request);
		writeJSONMediator(request, response);

		counter.stop();
	}

	/*
	 * (non-Javadoc) @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet
	 * .http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		final String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		getResources(request);
		// Errors found below go onto the mediator from getMediator, and setRequestHasErrors marks
		// the request as failed.
		BaseMediator searchMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName); //$NON-NLS-1$

		String pid = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid); //$NON-NLS-1$

		// Check to make sure serverName and docid are present
		if ( serverName == null || serverName.trim().length() < 1 )
		{
			searchMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$ //$NON-NLS-2$
			setRequestHasErrors(request, true);
		}

		if ( pid == null || pid.trim().length() < 1 )
		{
			searchMediator.addError("error.parm.null", "docid"); //$NON-NLS-1$ //$NON-NLS-2$
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		// The result comes from the request's error flag, so any earlier
		// setRequestHasErrors(request, true) also makes validation fail.
		return !getRequestHasErrors(request);
	}

	/*
	 * (non-Javadoc) @see
	 * com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * java.lang.Object, java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: server = " + serverName); //$NON-NLS-1$

		String pid = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: docid = " + pid); //$NON-NLS-1$

		// Also logs "template_name", which this action does not otherwise read.
		String entityName = request.getParameter("template_name"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "entityName = " + entityName); //$NON-NLS-1$
	}
}
