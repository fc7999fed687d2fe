/*
 * Streams the content of one Box file to the HTTP response, optionally gzip-compressed, while a
 * PchUserMonitoringCounter for downloads runs around the transfer. executeAction resolves docid
 * through BoxUtil.getObjectIdentity and loads the file and its info through BoxContentUtil and
 * BoxFile.getInfo. It sets content type, disposition, caching and either encoding or length
 * headers, then downloads into the response stream. Failures are reported in one of three forms
 * chosen by the request: plain text for the viewer, JSON through BoxItemMediator when alt_output
 * asks for it, or an HTTP 500 error. validateRequest requires repositoryId and docid.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxItemMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;

import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Get a box document.
 */
public class BoxGetDocumentAction extends BoxBaseAction
{
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.actions.BaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction( HttpServletRequest request,
			HttpServletResponse response ) throws Exception
	{
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry( this, methodName, request );
		
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		Logger.logDebug( this, methodName, request, "repositoryId = " + serverName );
		String docId = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logDebug( this, "validateRequest", request, "Request Parameter: docid = " + (docId != null ? docId : "") );
		
		// The counter started here is stopped in the finally block below, after the download or
		// error handling.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.DOWNLOAD);
		counter.start();
		docId = BoxUtil.getObjectIdentity( docId );
		OutputStream su = null;
		
		/* plugin request */
		String clientCodebase = request.getHeader("X-Client-Codebase"); //$NON-NLS-1$
		// A request counts as coming from the viewer when its X-Client-Codebase header contains
		// FnJavaV1Files; this only decides how errors are reported.
		boolean isViewerRequest = clientCodebase != null && clientCodebase.contains("FnJavaV1Files"); //$NON-NLS-1$
		
		/* get alt output desired */
		String altOutput = request.getParameter( "alt_output" ); //$NON-NLS-1$
		
		BoxItemMediator mediator = (BoxItemMediator)getMediator(request);
		
		Logger.getLoggingContext(request);
		try
		{			
			BoxFile file = BoxContentUtil.retrieveDocument( request, serverName, docId, false );
			
			BoxFile.Info info = file.getInfo(BoxPropertyConstants.BOX_FILE_INFO_PROPERTIES);

			// do the download
			boolean allowCompression = allowCompression( request );
			// A response buffer size can only be changed while nothing has been committed, which
			// is why isCommitted is checked first.
			if( allowCompression && !response.isCommitted() )
			{			
				// set up for compression
				response.setBufferSize(64 * 1024);
			}
			
			// Set Content Type
			response.setHeader( "Content-Type", MimeTypeUtil.getMimeType( info.getExtension() ) ); //$NON-NLS-1$
			
			String filename = info.getName();
			// Set Content-Disposition
			response.setHeader( "Content-Disposition", Util.getContentDispositionHeader( request, filename ) ); //$NON-NLS-1$
			
			/* set browser caching */
			response.setHeader("Cache-Control", "private, max-age=86400"); //$NON-NLS-1$ //$NON-NLS-2$
			
			// All headers above are set before the output stream is obtained and written to,
			// because headers added after the response commits have no effect.
			su = response.getOutputStream();
			// When compressing, Content-Length is left unset because the gzip size is not known in
			// advance. The uncompressed path sends the exact size from the file info.
			if( allowCompression && !response.isCommitted() )
			{
				// set compression header
				response.setHeader( "Content-Encoding", "gzip" ); //$NON-NLS-1$ //$NON-NLS-2$
				
				// The gzip wrapper writes its trailer only when closed, which happens in the
				// finally block; the flush below does not complete the gzip data.
				GZIPOutputStream gzipStream = new GZIPOutputStream( su );
				su = gzipStream;
			}
			else
			{
				Util.setResponseContentLength( response, info.getSize() );
			}

			file.download(su);
			su.flush();
		}
		catch( Exception e )
		{
			// A viewer gets a plain-text message starting with NOT OK: <dialog>. It goes through
			// the already opened stream when there is one, because a servlet response cannot hand
			// out a writer after getOutputStream has been called.
			if(isViewerRequest) // normal viewer
			{
				// Viewer: report the error as plain text
				String viewerError = "NOT OK: <dialog>" + e.getMessage(); //$NON-NLS-1$
				if( su != null )
					su.write( viewerError.getBytes( response.getCharacterEncoding() ) );
				else
					response.getWriter().write( viewerError );
			}
			else if( altOutput != null && ( altOutput.equals( "JSON" ) || altOutput.equals( "ErrorsAsJSON" ) ) )  	 //$NON-NLS-1$ //$NON-NLS-2$
			{
				// With alt_output JSON or ErrorsAsJSON, the error is added to the mediator unless
				// isConnectionLost reports a lost connection. The JSON error response is sent in
				// both cases.
				if( !BoxUtil.isConnectionLost( e, mediator ) )
				{
					mediator.addError( "error.exception.general", e.getMessage() ); //$NON-NLS-1$
					if( e instanceof BoxAPIException )
						getErrorJSON( request, methodName, (BoxAPIException)e );
				}
				mediator.sendJsonErrorResponse(response);		
			}
			else
			{
				// Otherwise the client gets an HTTP 500 whose message joins two localized strings
				// with two spaces.
				String errMessage = MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve")+"  "+MessageUtil.getMessage(request, "viewingServices.httpErrorOnRetrieve.explanation"); //$NON-NLS-1$ //$NON-NLS-2$
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errMessage);
			}
		}
		finally
		{
			// Closing the stream also completes the gzip data when compression was used.
			if( su != null )
				su.close();
			counter.stop();
			Logger.logExit(this, methodName, request);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
	{
        // Both parameters are checked before returning, so each missing one adds its own
        // error.parm.null entry.
        String docId = request.getParameter("docid"); //$NON-NLS-1$
        String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
        
		BaseMediator baseMediator = getMediator(request);
		// server
		Logger.logDebug( this, "validateRequest", request, "Request Parameter: serverName = " + serverName );
		if ( ! validateParam( serverName ) )
		{
			baseMediator.addError( "error.parm.null", "repositoryId" ); //$NON-NLS-1$ //$NON-NLS-2$
			setRequestHasErrors( request, true );
		}
		Logger.logDebug( this, "validateRequest", request, "Request Parameter: docid = " + (docId != null ? docId : "") );
		// doc ID
		if ( ! validateParam( docId ) )
		{
			baseMediator.addError( "error.parm.null", "docid" ); //$NON-NLS-1$ //$NON-NLS-2$
			setRequestHasErrors( request, true );
		}
		return ! getRequestHasErrors( request );
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(final HttpServletRequest request)
	{
		BoxItemMediator mediator = new BoxItemMediator(request, getResources(request), request.getLocale());
		return mediator;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	{
		// Logs repositoryId at info level and docid at debug level; an absent docid appears as an
		// empty string.
		final String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$

		Logger.logInfo( this, methodName, request,	
				"Request Parameter: serverName = " + serverName ); //$NON-NLS-1$
		String docId = request.getParameter("docid"); //$NON-NLS-1$
		Logger.logDebug( this, "validateRequest", request, "Request Parameter: docid = " + (docId != null ? docId : "") );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#isSecureServiceEnabled(javax.servlet.http.HttpServletRequest)
	 */
	public boolean isSecureServiceEnabled(HttpServletRequest request) {
		boolean isSecure = super.isSecureServiceEnabled(request);
		
		if (isSecure) {
			//don't check for secure when the transform is done by the plug-in
			String dojoTransform = request.getParameter("transform");
			// A transform parameter equal to plugin turns the secure-service check off even when
			// the base class reports it as enabled; any other value keeps the base result.
			if (dojoTransform != null && dojoTransform.equals("plugin")) {
				isSecure = false;
			}
		}
		
		return isSecure;
	}
}
