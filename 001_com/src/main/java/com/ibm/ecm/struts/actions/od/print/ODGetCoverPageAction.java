/*
 * Builds a cover page for one document and streams it to the response as HTML or PDF.
 * validateRequest requires non-blank repositoryId, template_name and docid parameters.
 * executeAction gets a server connection, opens a folder (virtual from appGroupId, or by name),
 * recreates the document's hit from docid and turns it into three labelled properties. PrintUtil
 * renders those properties into the page. Failures are collected as mediator errors and sent as an
 * error response in the finally block, and logFDC logs the request parameters for each failure.
 */
package com.ibm.ecm.struts.actions.od.print;

import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.od.ODBaseAction;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PrintUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.edms.od.ODConstant;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles getting custom cover page HTML and generates a PDF from it.
 */
public class ODGetCoverPageAction extends ODBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 "
			+ "(program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 "
			+ "(program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 "
			+ "(program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
			+ "US Government Users Restricted Rights "
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with IBM Corporation";

	private static final String[] defaultProperties = {};

	/**
	 * Work runs while holding a lock on the server connection, so requests sharing that connection
	 * use it one at a time. The stream and content object opened for the PDF are closed in the
	 * finally block on every path through the try.
	 */
	@Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry( this, methodName, request );

		ODServer server = null;
		ODFolder folder = null;
		Object synchObject = new Object();
		boolean isVirtualFolder = false;

		final String fileName = request.getParameter( "fileName" );
		Logger.logDebug( this, methodName, request, "Request Parameter: fileName"
				+ " = " + fileName );
		final String repositoryId = request.getParameter( "repositoryId" );
		final String folderName = request.getParameter( "template_name" );
		final String documentID = request.getParameter( "docid" );
		final String virtualFolder = request.getParameter( "virtualFolder" );
		Logger.logDebug( this, methodName, request, "Request Parameter: virtualFolder"
				+ " = " + virtualFolder );
		// Only the exact lowercase text "true" selects the virtual folder path.
		if (virtualFolder != null && virtualFolder.equals("true"))
			isVirtualFolder = true;
		final String appGroupId = request.getParameter( "appGroupId" );
		Logger.logDebug( this, methodName, request, "Request Parameter: appGroupId"
				+ " = " + appGroupId );
		final String format = request.getParameter( "format" );

		BaseMediator mediator = getMediator( request );

		// see if the session is still valid
		try
		{
			// A connection failure is written as a JSON error and the method returns before taking
			// any lock.
			server = getConnection( request );

		}
		catch (Exception e)
		{
			Logger.logError(this, methodName, request, e);

			mediator.addError("error.exception.general", e.getMessage());
			writeJSONMediator( request, response );
			return;
		}

		// if conn is not null then setup the synchObject variable
		synchObject = (server == null) ? new Object() : server;
		// When getConnection returns null, a fresh object is locked, so no lock is shared between
		// requests.
		synchronized (synchObject)
		{
			if (repositoryId == null)
			{
				// The error is only recorded on the mediator; this branch writes no response
				// itself, since the sending finally block belongs to the other branch.
				mediator.addError("error.parm.null", "repositoryId");
			}
			else
			{
				Logger.logDebug( this, methodName, request, "Entering code area..." );
				JSONArray jsonProps = null;
	            InputStream is = null;
	            PluginDocumentContent pdc = null;

	            try
	            {
	            	// open the Folder
	        		if (isVirtualFolder && appGroupId != null)
	                {
	        			// A non-numeric appGroupId makes Long.parseLong throw
	        			// NumberFormatException, which the general catch reports as
	        			// error.exception.general.
	        			folder = server.buildFolder( Long.parseLong(appGroupId));
	        			Logger.logDebug( this, methodName, request, "Created virtual folder from Application Group ID: " + appGroupId );
	        			Logger.logDebug( this, methodName, request, "Folder name: " + folder.getName() );
	                }
	        		else
	        		{
		        		// Also taken when virtualFolder is true but appGroupId is missing.
		        		folder = openFolder( request, server, folderName );
		        		Logger.logDebug( this, methodName, request, "Opened folder: " + folderName );
	        		}

					// recreate the hit
					ODHit hit = folder.recreateHit( documentID );
					Logger.logDebug( this, methodName, request, "Recreated hit. " + folderName );

					// build the json array
					jsonProps = getCoverPageProperties( request, hit );

					// getSession(false) returns null when no session exists; the resulting
					// NullPointerException ends in the general catch.
					PrintUtil.initialize(request.getSession(false).getServletContext());
					boolean returnAsHTML = false;
					// Only the exact value "html" selects HTML; any other or missing format
					// produces a PDF.
					if (format != null && format.equals("html"))
					{
						returnAsHTML = true;
					}

		            // Set before either branch writes the body, because headers must be in place
		            // before output is committed.
		            response.setDateHeader("Last-Modified", System.currentTimeMillis());
		            if (returnAsHTML)
		            {
		                // The HTML page is first written to a temporary file and then copied to
		                // the response.
		                File tempFile = PrintUtil.createCoverPageXML(request, fileName, jsonProps, null);
		                FileInputStream inputStream = new FileInputStream(tempFile);
		                response.setHeader("Content-Type", "text/html");
		                response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, "SeparatorPage.html"));
		                OutputStream outputStream = response.getOutputStream();
		                Util.copyStream(inputStream, outputStream, true);
		            }
		            else
		            {
		                // pdc is held in the outer variable so the finally block can close it
		                // along with its stream.
		                pdc = PrintUtil.createCoverPageUsingHTML(request, response, fileName, jsonProps, null);
		                is = pdc.getInputStream();
		        		response.setHeader("Content-Type", "application/pdf");
		            	response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, "SeparatorPage.pdf"));
	
		                // copy the content to the output stream
		        		OutputStream outputStream = response.getOutputStream();
		        		Util.copyStream(is, outputStream, true);
		            }

				}
				catch (ODException ode)
				{
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, ode);
					// Masking keeps the low 16 bits of the error id: 0x00010023 becomes 0x23,
					// reported as 35.
					mediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(
							ode.getErrorId() & 0xFFFF));
				}
				catch (BaseException be)
	            {
					logFDC(request, response, null, methodName);
	                // The exception's message key is used with its parameters when it has any,
	                // without them otherwise.
	                Object[] messageParameters = be.getMessageParameters();
	                if (messageParameters != null)
	                    mediator.addError( be.getMessageKey(), messageParameters );
	                else
	                    mediator.addError( be.getMessageKey() );
	            }
				catch (Exception e)
				{
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);
					mediator.addError("error.exception.general", e.getLocalizedMessage());
				}
				finally
				{
	                // close the input streams
	                if(is != null)
	                    is.close();

	                // The stream taken from pdc is closed first, then pdc itself.
	                if(pdc != null)
	                	pdc.close();

	                // Any error recorded by the catches above is sent here; on success the error
	                // list is empty and nothing extra is written.
	                if(mediator.getErrors() != null && !mediator.getErrors().isEmpty())
	                    mediator.sendErrorResponse(response);
				}
			}
		}

		Logger.logExit( this, methodName, request );
	}

	/**
	 * Produces three name/value objects in a fixed order: document type, file extension, location.
	 * Each name is a label localized for the request's locale. A new JSONObject is made for each
	 * entry because the array keeps the object itself, so reusing one would make every entry the
	 * same.
	 */
	private JSONArray getCoverPageProperties(HttpServletRequest request, ODHit hit)
	{
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonProp = new JSONObject();

		jsonProp.put("name", MessageUtil.getMessage(request.getLocale(), "retrieve.doc.type.label"));
		jsonProp.put("value", ODUtil.getTypeString(hit.getDocType(), request.getLocale()));
		jsonArray.add(jsonProp);
		jsonProp = new JSONObject();
		jsonProp.put("name", MessageUtil.getMessage(request.getLocale(), "retrieve.doc.ext.label"));
		jsonProp.put("value", hit.getFileExt());
		jsonArray.add(jsonProp);
		jsonProp = new JSONObject();
		jsonProp.put("name", MessageUtil.getMessage(request.getLocale(), "retrieve.doc.location"));
		jsonProp.put("value", ODUtil.getLocationString(hit.getDocLocation(), request.getLocale()));
		jsonArray.add(jsonProp);

		return jsonArray;
	}

	/**
	 * Return whether or not the secure services is enabled.
	 *
	 * @param request
	 * 			the HTTP servlet request
	 */
	@Override
	public boolean isSecureServiceEnabled( HttpServletRequest request )
	{
		// Can only turn the parent's result off, never on: secure service stays disabled when the
		// transform parameter equals ODConstant.PLUGIN.
		boolean enabled = super.isSecureServiceEnabled( request );
		if (enabled)
		{
			// only want secure service enabled if transform is not the plugin transform
			final String transform = request.getParameter( "transform" );
			if (transform != null && transform.equals(ODConstant.PLUGIN))
			{
				enabled = false;
			}
		}
		return enabled;
	}

	/**
	 * Validate the request parameters are ok.
	 *
	 * @param request
	 * 			the HTTP servlet request
	 * @param response
	 * 				the HTTP servlet response
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		// Each missing or blank parameter adds its own error, so all three can be reported
		// together. Whitespace-only values count as blank because of the trim.
		final String methodName = "validateRequest";
		Logger.logEntry( this, methodName, request );

		BaseMediator baseMediator = getMediator(request);

		final String repositoryId = request.getParameter( "repositoryId" );
		Logger.logDebug( this, methodName, request, "Request Parameter: repositoryId"
				+ " = " + repositoryId );
		final String folderName = request.getParameter( "template_name" );
		Logger.logDebug( this, methodName, request, "Request Parameter: folderName"
				+ " = " + folderName );
		final String documentID = request.getParameter( "docid" );
		Logger.logDebug( this, methodName, request, "Request Parameter: documentID"
				+ " = " + documentID );

		if (repositoryId == null || repositoryId.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors( request, true );
		}
		if (folderName == null || folderName.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "template_name");
			setRequestHasErrors( request, true );
		}
		if (documentID == null || documentID.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors( request, true );
		}
		Logger.logExit( this, methodName, request );
		return !getRequestHasErrors( request );
	}

	/*
	 *  Instantiate the mediator.
	 *
	 * @param request
	 *			the HTTP servlet request
	 */

	@Override
	protected BaseMediator createMediator( HttpServletRequest request )
	{
		// A plain BaseMediator is enough because this action sends either streamed content or
		// errors.
		return new BaseMediator( request, getResources( request ), request.getLocale() );
	}

	/**
	 * Logs five request parameters at info level, including transform and alt_output, which the
	 * error paths otherwise do not show.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName)
	{
		// print the request parameters
		String repositoryId = request.getParameter( "repositoryId" );
		Logger.logInfo( this, methodName, request, "Request Parameter: repositoryId"
				+ " = " + repositoryId );
		String folderName = request.getParameter( "template_name" );
		Logger.logInfo( this, methodName, request, "Request Parameter: folderName"
				+ " = " + folderName );
		String documentID = request.getParameter( "docid" );
		Logger.logInfo( this, methodName, request, "Request Parameter: documentID"
				+ " = " + documentID );
		String transform = request.getParameter( "transform" );
		Logger.logInfo( this, methodName, request, "Request Parameter: transform"
				+ " = " + transform );
		String altOutput = request.getParameter( "alt_output" );
		Logger.logInfo( this, methodName, request, "Request Parameter: altOutput"
				+ " = " + altOutput );

	}

}
