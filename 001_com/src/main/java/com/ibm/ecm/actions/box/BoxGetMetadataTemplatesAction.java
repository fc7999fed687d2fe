/*
 * Returns the metadata templates available through a repository's Box connection. executeAction
 * fetches them from BoxTemplateSchemaCache using the request's BoxConnection, stores the
 * collection in a BoxMetadataTemplatesMediator and writes that mediator as JSON. validateRequest
 * only requires repositoryId. Failures other than a lost connection are logged with the request
 * parameters and added to the mediator as a general error, so the client still receives JSON.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxMetadataTemplatesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxTemplateSchemaCache;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONObject;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to get metadata templates for the supplied repository.
 */
public class BoxGetMetadataTemplatesAction extends BoxBaseAction
{
	/**
	 * Retrieve templates
	 */
	public void executeAction( HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry( this, methodName, request );

		logFDC( request, response, null, null );
		
		BoxMetadataTemplatesMediator mediator = (BoxMetadataTemplatesMediator)getMediator(request);
		
		try
		{
			BoxConnection connection = getConnection( request );
			
			// The lookup takes only the underlying connection, so no request parameter filters the
			// returned templates.
			Collection<JSONObject> metadataTemplates = BoxTemplateSchemaCache.getMetadataTemplates(connection.getConnection());
			
			mediator.setMetadataTemplates( metadataTemplates );
		}
		catch( Exception e )
		{			
			if( !BoxUtil.isConnectionLost( e, mediator ) )
			{
				logFDC( request, response, null, methodName );
	
				// Box API failures are also passed to getErrorJSON before the general error is
				// added.
				if( e instanceof BoxAPIException )
					getErrorJSON( request, methodName, (BoxAPIException)e );
				mediator.addError( "error.exception.general", e.getMessage() );
			}
		}
		
		if( Logger.isDebugLogged() )
		{
			String jsonString = mediator.toJSONString();
			Logger.logDebug( this, methodName, request, "JSON response: " + jsonString );
		}
		
		writeJSONMediator( request, response );
		
		Logger.logExit( this, methodName, request);		
	}
	
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
	{
		String parm;
		BaseMediator baseMediator = getMediator(request);
		
		parm = request.getParameter( "repositoryId" );
		// A missing or invalid repositoryId adds error.parm.null and sets the request-wide error
		// flag that the return value reads.
		if ( ! validateParam( parm ) )
		{
			baseMediator.addError( "error.parm.null", "repositoryId" );
			setRequestHasErrors(request, true);
		}

		return !getRequestHasErrors(request);
	}
	
	@Override
	protected BaseMediator createMediator(final HttpServletRequest request)
	{
		return new BoxMetadataTemplatesMediator(request, getResources(request), request.getLocale());
	}
	
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	{
		Logger.logInfo( this, methodName, request,	
				"Request Parameter: repositoryId = " + request.getParameter("repositoryId") );
		Logger.logInfo( this, methodName, request,	
				"Request Parameter: searchString = " + request.getParameter("searchString") );
		Logger.logInfo(this, methodName, request,	
				"Request Parameter: maxResult = " + request.getParameter("maxResult") ); 
	}
}
