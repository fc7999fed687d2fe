/*
 * Serves two kinds of request, chosen by the action parameter. "getPartMimeTypes" returns the MIME
 * types of each requested document's content elements through a PartsMimeTypeMediator built on the
 * spot. Any other action, or none, loads the single docid into the P8ItemMediator together with
 * the repository config, object store, connection and, on request, the document's security policy.
 * Both branches do their Content Engine work and JSON write while locked on the connection.
 * Failures become mediator errors written as JSON, except exceptions whose class name ends in
 * ClosedConnectionException or ClientAbortException, which are only logged. validateRequest always
 * passes; the checks in executeAction add errors but do not stop processing.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.StringList;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.security.SecurityPolicy;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.PartsMimeTypeMediator;
import com.ibm.ecm.mediator.p8.P8ItemMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.ecm.util.p8.P8Util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetItemAction extends P8BaseAction
{

	private static final String COPYRIGHT =
		"Licensed Materials - Property of Example Corp " +
		"Example Corp DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"Example Corp DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"Example Corp DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights " +
		"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corporation";

	/**
	 * Returns the requested item, or the mime types of the parts of the requested documents.
	 * 
	 * @throws Exception
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		P8Connection cmConn = null;
		Object synchObject = new Object();
		String mimetype = null;
		String fileExtension = "";
		String fileName = "";

		boolean retrieveSecurityPolicy = false;
		String retrieveSecurityPolicyString = request.getParameter("retrieveSecurityPolicy");
		if (retrieveSecurityPolicyString != null)
		{
			try
			{
				// new Boolean(String) is true only for "true" in any letter case; any other value
				// leaves the policy unfetched.
				retrieveSecurityPolicy = new Boolean(retrieveSecurityPolicyString).booleanValue();
			} catch (Exception e)
			{
			}
		}
		Logger.logDebug(this, methodName, request, "Request Parameter:  retrieveSecurityPolicy = " + retrieveSecurityPolicyString);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
		String action = request.getParameter("action");
		Logger.logDebug(this, methodName, request, "Request Parameter: action = " + action);

		// The comparison is exact and case-sensitive, so "getpartmimetypes" falls through to the
		// single-item branch.
		if (action != null && action.equals("getPartMimeTypes"))
		{
			// Get parameters
			String[] docIds = request.getParameterValues("docid");
	
			// Create mediator
			PartsMimeTypeMediator mimetypeMediator = 
				new PartsMimeTypeMediator(request, getResources(request), request.getLocale());
			// This branch registers its own mediator under the same "mediator" attribute that
			// createMediator uses for the P8ItemMediator.
			request.setAttribute("mediator", mimetypeMediator);
	
			try
			{
				cmConn = (P8Connection)getConnection(request);
			}
			catch (Exception e)
			{
				Logger
						.logError(this, methodName, request, e);
				mimetypeMediator.addError("error.exception.general", e.getMessage());
				writeJSONMediator(request, response);
				// This early return skips the exit log at the end of the method.
				return;
			}
			synchObject = cmConn;
			// synchronized on null throws NullPointerException, so a null connection falls back to
			// a fresh lock object that no other thread shares.
			if (synchObject == null)
				synchObject = new Object();
			synchronized (synchObject)
			{
				try{
	    			Map items = new HashMap();
	        		// If docid is absent, getParameterValues returns null, so docIds.length throws
	        		// and the catch below reports a general error.
	        		if (docIds.length > 0)
	        		{
	            		for (String docid : docIds)
	            		{
		            		//get the mime types of the document's content elements
		            		IndependentlyPersistableObject item = P8Util.getPersistableObject(request, cmConn, docid);
		            		// Objects that are not Documents are skipped without an error, so
		            		// their ids are simply missing from the result map.
		            		if (item instanceof Document)
		            		{
		            			Document document = (Document)item;
		            			StringList mimeTypeList = document.get_ContentElementsPresent();
		            			// The list is copied into a String array sized to the list, and
		            			// each docid maps to one array of MIME type strings.
		            			String[] mimeTypes = (String[]) mimeTypeList.toArray(new String[mimeTypeList.size()]);
		            			items.put(docid, mimeTypes);
		            		}
	            		}			
	        		}
	    			mimetypeMediator.setItems(items);
					// The write is inside the try, so a client disconnect during the write is
					// caught below and only logged.
					writeJSONMediator(request, response);			
				}
				catch (Exception e)
				{
					// The match is on the class name suffix, so exceptions with these simple names
					// from any package count as client disconnects and produce no error response.
					if (!e.getClass().getName().endsWith("ClosedConnectionException") &&
							!e.getClass().getName().endsWith("ClientAbortException"))
					{
						logFDC(request, response, null, methodName);
						Logger.logError(this, methodName, request, e);
						mimetypeMediator.addError("error.exception.general", e.getMessage());
						writeJSONMediator(request, response);			
					}
					else
						Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
				}
			}
		}
		else
		{
			// Get parameters
			String documentID = request.getParameter("docid");
			Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + documentID);
			String transform = request.getParameter("transform");
			Logger.logDebug(this, methodName, request, "Request Parameter: transform = " + transform);
			String altOutput = request.getParameter("alt_output");
			Logger.logDebug(this, methodName, request, "Request Parameter: altOutput = " + altOutput);
			boolean includeSegmentInfo = getBooleanRequestParameter(request, "include_segment_info", false);
			Logger.logDebug(this, methodName, request, "Request Parameter: include_segment_info = " + includeSegmentInfo);
			String segmentNumString = request.getParameter("segment_num");
			// segment_num defaults to -1. A non-numeric value makes Integer.valueOf throw outside
			// any try, so the exception leaves executeAction.
			int segmentNum = -1;
			if (segmentNumString != null)
			{
				segmentNum = Integer.valueOf(segmentNumString);
			}
			Logger.logDebug(this, methodName, request, "Request Parameter: segment_num = " + segmentNumString);

			P8ItemMediator mediator = (P8ItemMediator)getMediator(request);
			// Missing parameters only add errors here. Processing goes on, and a blank but
			// non-null repositoryId still reaches the document lookup below.
			if (serverName == null || serverName.trim().length() < 1)
			{
				mediator.addError("error.parm.null", "repositoryId");
			}
			if (documentID == null || documentID.trim().length() < 1)
			{
				mediator.addError("error.parm.null", "docid");
			}

			// The repository config is resolved before the connection is fetched, so it is set
			// even when the connection cannot be obtained.
			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
			mediator.setRepositoryConfig(repositoryConfig);

			try
			{
				cmConn = (P8Connection)getConnection(request);
			}
			catch (Exception e)
			{
				Logger
						.logError(this, methodName, request, e);
				mediator.addError("error.exception.general", e.getMessage());
				writeJSONMediator(request, response);
				return;
			}
			synchObject = cmConn;
			if (synchObject == null)
				synchObject = new Object();
			synchronized (synchObject)
			{
				try
				{    		

					// A null repositoryId already has its error from above, so only that error is
					// written and no lookup is tried.
					if (serverName == null)
					{
						writeJSONMediator(request, response);
					}
					else{
	        		Logger.logDebug(this, methodName, request, "Entering code area...");
	    			// The object store is resolved from the document id, and the connection is
	    			// stored on the mediator along with it.
	    			ObjectStore objectStore = (ObjectStore)P8Util.getObjectStore(request, cmConn, documentID);
	    			mediator.setObjectStore(objectStore);
	    			mediator.setConnection(cmConn);
	
	    			IndependentlyPersistableObject item = P8Util.getPersistableObject(request, cmConn, documentID);
	    			// The hit is set for any object type; only a Document can also get a security
	    			// policy.
	    			mediator.setHit(item);
	    			if (item instanceof Document)
	    			{
	    				if (retrieveSecurityPolicy)
	    				{
	        				Document document = (Document)item;
	        				com.filenet.api.security.SecurityPolicy secPolicy = document.get_SecurityPolicy();
	        				// Security policy can be null
	        				if (secPolicy != null)
	        				{
		        				// The retrieveSecurityPolicy flag is passed on too, and here it is
		        				// always true.
		        				P8SecurityPolicy sp = new P8SecurityPolicy(cmConn, secPolicy, retrieveSecurityPolicy);
		        				mediator.setSecurityPolicy(sp);
	        				}
	    				}
	    			}
	
	    			Logger.logDebug(this, methodName, request, "Fetched document");

				Logger.logDebug(this, methodName, request, "mimetype = " + mimetype);
				// The mediator is written once on success, after the hit and optional policy are
				// set.
				writeJSONMediator(request, response);

		    	}
				}
				catch (Exception e)
				{
					if (!e.getClass().getName().endsWith("ClosedConnectionException") &&
							!e.getClass().getName().endsWith("ClientAbortException"))
					{
						logFDC(request, response, null, methodName);
						// A Content Engine E_OBJECT_NOT_FOUND becomes the "items.notfound" message
						// with no arguments; every other failure uses the general error carrying
						// the exception message.
						boolean objectNotFound = (e instanceof EngineRuntimeException) ?
								((EngineRuntimeException)e).getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND : false;
						Logger.logError(this, methodName, request, e);
						if (objectNotFound)
							mediator.addError("items.notfound", new Object[0]);
						else
							mediator.addError("error.exception.general", e.getMessage());
						writeJSONMediator(request, response);			
					}
					else
						Logger.logInfo(this, methodName, request, "Client closed connection before reading entire response");
				}
			}
		}
		// Reached by both branches after the lock is released, except on the two early returns
		// taken when the connection cannot be obtained.
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Validate the parameters from the request.
	 * 
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// will be done in executeAction()
		return true;
	}

	/**
	 * Create the appropriate mediator object for your action and return it.
	 * 
	 * @param request The incoming servlet request.
	 * @return The mediator object for this action.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8ItemMediator mediator = 
			new P8ItemMediator(request, getResources(request), request.getLocale());
		// The attribute name matches the one the getPartMimeTypes branch overwrites with its own
		// mediator.
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	/**
	 * Logs debug data for FDC.
	 *
	 * @param request HttpServletRequest object
	 * @param response  HttpServletResponse object
	 * @param param  unused
	 * @param methodName  name of the calling method
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		// Logs repositoryId, the single docid, transform and alt_output; action and segment
		// parameters are not included, and the param argument is ignored.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		String documentID = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID);
		String transform = request.getParameter("transform");
		Logger.logInfo(this, methodName, request, "Request Parameter: transform = " + transform);
		String altOutput = request.getParameter("alt_output");
		Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput);
	}
}
