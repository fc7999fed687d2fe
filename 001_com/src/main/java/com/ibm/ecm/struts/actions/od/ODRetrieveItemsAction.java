/*
 * Recreates stored document hits from a folder for each docid in the request and returns them as
 * JSON, or as a CSV download when alt_output is "CSV". executeAction checks the parameters into
 * the mediator from createMediator. It then locks on the server connection, opens the folder,
 * recreates each hit, wraps the hits in a search results bean and hands folder and results to the
 * mediator. Caught failures become mediator errors instead of propagating, and logFDC logs the
 * request parameters for each one. The finally block writes the response and then closes the
 * folder, even when writing fails.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;

import java.io.OutputStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Recreate hits from a folder.
 * @see {@link #executeAction(HttpServletRequest, HttpServletResponse)} Request Parameters and Outputs 
 */

public class ODRetrieveItemsAction extends ODBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
		    "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		    "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +   
		    "US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
	

	/**
	 * Recreate hits from a folder.
	 * <p>
	 * Request Parameters:
	 * <ul>
	 *   <li> repositoryId = request parameter</li>
	 *   <li> template_name = request parameter</li>
	 *   <li> docid = request parameter(s)</li>
	 *   <li> alt_output = request parameter</li>
	 * </ul>
	 *
	 * <p>
	 * Outputs:
	 *   <li> JSON message response to client, or a CSV file when alt_output is CSV</li>
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// Ensure that the correct encoding is specified such that runtime parameters are encoded in 
		// a common way.
		if (request.getCharacterEncoding() == null)
			request.setCharacterEncoding("UTF-8");
		
		// Created before the try so the catch and finally blocks can still record errors and write
		// the response through it.
		ODSearchResultsMediator searchResultsMediator = (ODSearchResultsMediator) createMediator(request);
		String outputFormat = null;
		// Declared outside the try so the finally block can close whatever folder was opened, even
		// after a failure part way through.
		ODFolder folder = null;
		
		try
		{
			ODServer server = null;
			// A fresh object gives no mutual exclusion; once a connection is found it is replaced
			// by the server, so requests holding the same server object run the folder work one at
			// a time.
			Object synchObject = new Object();

			// Read first so the finally block can choose between CSV and JSON output even when a
			// later step throws.
			outputFormat = request.getParameter("alt_output");
		
			//
			// Read the request parameters
			//
			String repositoryId = request.getParameter("repositoryId");
			Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

			String folderName = request.getParameter("template_name");
			Logger.logDebug(this, methodName, request, "folderName = " + folderName);

			String[] documentID = request.getParameterValues("docid");
			Logger.logDebug(this, methodName, request, "Request Parameter: outputFormat = " + outputFormat);

			String desktopName = request.getParameter("desktop");
			Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);
		
			//
			// Confirm that all required parameters have been specified
			//
			if (repositoryId == null || repositoryId.trim().length() < 1)
				searchResultsMediator.addError("error.parm.null", "repositoryId");

			if (folderName == null || folderName.trim().length() < 1)
				searchResultsMediator.addError("error.parm.null", "template_name");

			if (documentID == null || documentID.length < 1)
				searchResultsMediator.addError("error.parm.null", "docid");

			// Any error from the checks above skips retrieval entirely; the finally block still
			// writes the response, so the client receives the error list. A null error list counts
			// as no errors.
			if (searchResultsMediator.getErrors() == null || searchResultsMediator.getErrors().isEmpty())
			{
				//
				// Log the document IDs that are to be retrieved
				//
				StringBuffer sbDocIDs = new StringBuffer("[");
				// Builds the debug text, e.g. docid values A, B and C give "[A, B, C]"; no
				// separator follows the last id.
				for (int iDocIDCounter=0; iDocIDCounter < documentID.length; iDocIDCounter++)
				{
					sbDocIDs.append(documentID[iDocIDCounter]);
					if (iDocIDCounter != documentID.length-1)
						sbDocIDs.append(", ");
				}
				sbDocIDs.append("]");
				Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + sbDocIDs.toString());

				if (repositoryId != null)
				{
					server = this.getConnection(request);
					if (server == null)
						synchObject = new Object();
					else
						synchObject = server;
				}

				synchronized (synchObject)
				{
					// When no repository configuration is found, the page size and showDocLocation
					// keep whatever values the mediator already had.
					RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
					if (repositoryConfig != null)
					{
						//
						// Page size of 200 documents
						//
						searchResultsMediator.setPageSize(200);
						searchResultsMediator.setShowDocLocation( repositoryConfig.isShowDocLocation() );
						Logger.logDebug(this, methodName, request, "showDocLocation = " + repositoryConfig.isShowDocLocation());
					}
					// Log the value in effect on the mediator
					Logger.logDebug(this, methodName, request, "showDocLocation = " + searchResultsMediator.getShowDocLocation());

					//
					// Get the folder from the server
					//
					Logger.logDebug(this, methodName, request, "Entering code area...");

					// The folder is stored in the local declared before the try, so it is closed
					// in the finally block even if recreating hits fails.
					folder = openFolder(request, server, folderName);		
					searchResultsMediator.setServer(server);
					
					Logger.logDebug(this, methodName, request, "Opened folder: " + folderName);
		
					// Sized to the docid count, but blank or null ids are skipped, so the vector
					// can end up smaller.
					Vector<ODHit> vectorHits = new Vector<ODHit>(documentID.length);
					// With one id, a failure propagates to the outer catch so the client sees the
					// error; with several, a failing id is logged and skipped, e.g. three ids with
					// the second failing return two hits.
					boolean singleItemRetrieve = documentID.length == 1 ? true : false;
					for (int iHitCounter=0; iHitCounter < documentID.length; iHitCounter++)
					{
						try
						{
							if (documentID[iHitCounter] != null && documentID[iHitCounter].length() > 0)
							{
								Logger.logDebug(this, methodName, request, "Recreating hit: " + documentID[iHitCounter]);
								ODHit odHit = folder.recreateHit(documentID[iHitCounter]);
								vectorHits.add(odHit);
							}				
						}
						catch (Throwable e)
						{
							// Throw the exception only if this is a single hit retrieval operation
							if (singleItemRetrieve)
								throw e;

							logFDC(request, response, null, methodName);
							Logger.logError(this, methodName, request, "Unable to retrieve hit by id: \"" + documentID[iHitCounter] + "\"", e);
						}
					}

					Logger.logDebug(this, methodName, request, "Recreated " + vectorHits.size() + " hit(s) from " + folderName);

					//
					// Wrap the retrieved hits in a search results bean
					//
					ODSearchResultsBean searchResultsBean = new ODSearchResultsBean(request, (Vector) vectorHits.clone());
					
					//
					// Log information about the results
					//
					Logger.logDebug(this, methodName, request, " number of hits found -->  [OD Vector = " + vectorHits.size() + "] [SearchResults Bean = " + searchResultsBean.size() + "]");

					//
					// Inform the mediator about the results and state
					//
					searchResultsMediator.setFolder(folder);
					searchResultsMediator.setFolderDescription(folder.getName());
					searchResultsMediator.setSearchMessage(folder.getSearchMessage());
					searchResultsMediator.setSearchResultsBean(searchResultsBean);

					Logger.logDebug(this, methodName, request, " after adding search results to session.");
				}
			}
		}
		catch (ODException ode)
		{		
			logFDC(request, response, null, methodName);	
			Logger.logError(this, methodName, request, ode);
			// Only the low 16 bits of the error id are reported, e.g. 0x00010842 becomes 0x0842
			// (2114).
			searchResultsMediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0x0000ffff));		
		}
		catch (Throwable e)
		{	
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			searchResultsMediator.addError("error.exception.general", e.getMessage());		
		}
		finally
		{
			try
			{
			// Only the exact, case-sensitive value "CSV" selects the download; null or any other
			// value gives the JSON response.
			if (outputFormat != null && outputFormat.equals("CSV"))
			{
				OutputStream os = null;
				try
				{
					os = response.getOutputStream();
					// Add the success message to the mediator
					searchResultsMediator.addMessage("properties.download.successful");
					response.setContentType("application/octet-stream");
					// Marks the body as a file attachment named properties.csv rather than content
					// for the browser to display.
					response.setHeader("Content-Disposition", "attachment; filename=properties.csv");
		
					// The CSV text is encoded as UTF-8 bytes; "UTF8" is Java's alias for that
					// charset.
					os.write(searchResultsMediator.toCSVString().getBytes("UTF8"));
					os.flush();		
				}	
				finally 
				{
					// Closes the stream even when building or writing the CSV throws.
					if (os != null)
						os.close();
				}
			}
			else
				writeJSONMediator(request, response);
			}
			finally
			{

			// Nested in its own finally so the folder is closed even when writing the response
			// throws; a close failure is only logged, so it cannot replace an earlier exception.
			try
			{
				if (folder != null)
					folder.close();
			}
			catch (Throwable t)
			{ 
				Logger.logError(this, methodName, request, t);
			}
			}
		}
			
		Logger.logExit(this, methodName, request);
	}	

	/**
	 * Accepts every request; the required-parameter checks are done inside executeAction and
	 * reported through the mediator.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}

	/**
	 * Create mediator for the Retrieve Items action
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// Stored under the request attribute "mediator" as well as returned, so other code
		// handling this request can find it by that name.
		ODSearchResultsMediator searchResultsMediator = new ODSearchResultsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", searchResultsMediator);
		return searchResultsMediator;
	}

	/**
	 * Logs the request parameters when a failure is captured
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		//
		// Read the request parameters
		//
		String repositoryId = request.getParameter("repositoryId");
		// Parameters are re-read from the request rather than passed in, so any catch block can
		// call this with param null.
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
	
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "folderName = " + folderName);

		String[] documentID = request.getParameterValues("docid");

		// With no docid values the logged list is "[]".
		StringBuffer sbDocIDs = new StringBuffer("[");
		if (documentID != null && documentID.length > 0)
		{
			for (int iDocIDCounter=0; iDocIDCounter < documentID.length; iDocIDCounter++)
			{
				sbDocIDs.append(documentID[iDocIDCounter]);
				if (iDocIDCounter != documentID.length-1)
					sbDocIDs.append(", ");
			}
		}
		sbDocIDs.append("]");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + sbDocIDs.toString());

		String outputFormat = request.getParameter("alt_output");
		Logger.logInfo(this, methodName, request, "Request Parameter: outputFormat = " + outputFormat);

		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
	}
}
