/*
 * Handles a request for dependent attribute information on a Box metadata template. The JSON
 * request body supplies the current attribute values, and these are loaded into a
 * BoxMetadataTemplateAttributesMediator. The template named by the template_name parameter is then
 * fetched through BoxTemplateSchemaCache and handed to the same mediator. validateRequest requires
 * repositoryId and template_name. Failures while fetching become mediator errors, and the mediator
 * is then written back as JSON.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxMetadataTemplateAttributesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxTemplateId;
import com.ibm.ecm.util.box.BoxTemplateSchemaCache;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action to get the dependent attribute information for the supplied metadata template.
 */
public class BoxGetDependentAttributeInfoAction extends BoxBaseAction
{
	public void executeAction( HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		logFDC( request, response, null, null );
		
		// The body is parsed before the try block, so a malformed body propagates out of
		// executeAction instead of becoming a mediator error.
		JSONObject jsonAttributeValues = JSONObject.parse( readJSON( request ));
		Iterator<Map.Entry<String, Object>> i = jsonAttributeValues.entrySet().iterator();
		BoxMetadataTemplateAttributesMediator mediator = (BoxMetadataTemplateAttributesMediator)getMediator(request);
		while( i.hasNext() )
		{
			Map.Entry<String, Object> entry = i.next();
			String key = entry.getKey();
			Object value = jsonAttributeValues.get( key );
			// Array values are turned into an Object[] before being stored. For a body such as
			// {"status":["a","b"],"owner":"x"}, the mediator receives ("status",
			// Object[]{"a","b"}) and ("owner", "x").
			if( value instanceof JSONArray )
			{
				JSONArray jsonValueArray = (JSONArray)value;
				mediator.addCurrentValue(key, jsonValueArray.toArray( new Object[jsonValueArray.size()] ) );
			}
			else
			{
				mediator.addCurrentValue(key, value);				
			}
		}
		try
		{			
			BoxConnection connection = getConnection( request);

			// BoxTemplateId parses template_name into the scope and key that the schema cache
			// lookup needs.
			BoxTemplateId id = new BoxTemplateId(request.getParameter("template_name")); //$NON-NLS-1$
			
			JSONObject metadataTemplate = BoxTemplateSchemaCache.getMetadataTemplate(connection.getConnection(), id.getScope(), id.getKey());
			
			mediator.setMetadataTemplate(metadataTemplate);
		}
		catch( Exception e )
		{			
			// When isConnectionLost reports a lost connection, no further error is added here;
			// other failures are logged and reported as a general error.
			if( !BoxUtil.isConnectionLost( e, mediator ) )
			{
				logFDC( request, response, null, methodName );
	
				// For Box API failures, getErrorJSON is called with the exception as well, before
				// the general error is added.
				if( e instanceof BoxAPIException )
					getErrorJSON( request, methodName, (BoxAPIException)e );
				mediator.addError( "error.exception.general", e.getMessage() ); //$NON-NLS-1$
			}
		}
		
		// The mediator is serialized here only for the debug log; writeJSONMediator below produces
		// the actual response.
		if( Logger.isDebugLogged() )
		{
			String jsonString = mediator.toJSONString();
			Logger.logDebug( this, methodName, request, "JSON response: " + jsonString ); //$NON-NLS-1$
		}
		writeJSONMediator( request, response );
		
		Logger.logExit(this, methodName, request);		
	}
	
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
	{
		String parm;
		BaseMediator baseMediator = getMediator(request);
		
		parm = request.getParameter( "repositoryId" ); //$NON-NLS-1$
		if ( ! validateParam( parm ) )
		{
			baseMediator.addError( "error.parm.null", "repositoryId" ); //$NON-NLS-1$ //$NON-NLS-2$
			setRequestHasErrors(request, true);
		}

		parm = request.getParameter( "template_name" ); //$NON-NLS-1$
		if ( ! validateParam( parm ) )
		{
			baseMediator.addError( "error.parm.null", "template_name" ); //$NON-NLS-1$ //$NON-NLS-2$
			setRequestHasErrors(request, true);
		}

		// Both parameters are checked before returning, so a request missing both gets two
		// error.parm.null errors. The result reads the request-wide error flag rather than only
		// these checks.
		return !getRequestHasErrors(request);
	}
	
	@Override
	protected BaseMediator createMediator(final HttpServletRequest request)
	{
		return new BoxMetadataTemplateAttributesMediator(request, getResources(request), request.getLocale());
	}
	
	/**
	 * Logs the request parameters. executeAction calls it with a null method name on entry and
	 * with its own name after a failure.
	 */
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	{
		Logger.logInfo( this, methodName, request,	
				"Request Parameter: repositoryId = " + request.getParameter("repositoryId") ); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.logInfo( this, methodName, request,	
				"Request Parameter: searchString = " + request.getParameter("searchString") ); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.logInfo(this, methodName, request,	
				"Request Parameter: maxResult = " + request.getParameter("maxResult") ); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
