/*
 * Answers which properties can be exported for one or more Box classes named in the classes
 * parameter. executeAction builds a map from property key to localized display name, starting with
 * a {NAME} entry. For each class resolved through BoxClass.valueOf, it then adds every property
 * the class lists, except name and keys already present. The map goes to an
 * ExportPropertiesMediator, which is written back as JSON. Failures become mediator errors unless
 * they are reported as a lost connection.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ExportPropertiesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Retrieves the exportable properties for the class or classes passed in as request parameters.
 */
public class BoxGetExportPropertiesAction extends BoxBaseAction
{
	/**
	 * Action to retrieve the exportable properties for a class or classes
	 */
	public void executeAction( HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		final String METHOD_NAME = "executeAction";
		Logger.logEntry( this, "executeAction", request );
		
		String classes = request.getParameter( "classes" );
		Logger.logInfo( this, "executeAction", request, "classes: " + classes ); 
		
		ExportPropertiesMediator mediator = (ExportPropertiesMediator)getMediator( request );
		try
		{
			// property keys mapped to display names
			Map<String, String> properties = new HashMap<String, String>();

			// Always add name first
			properties.put( "{NAME}", MessageUtil.getMessage( request.getLocale(), "name" ) );
			
			// Names are split on commas without trimming. Any exception from BoxClass.valueOf for
			// a name it does not accept is caught below and reported as a general error.
			String[] classNames = classes.split( "," );
			for( String className : classNames )
			{
				BoxClass boxClass = BoxClass.valueOf( className );
				
				for( BoxPropertyConstants.BoxProperty boxProperty : boxClass.getProperties() )
				{
					// skip name if already added
					if( boxProperty == BoxPropertyConstants.BoxProperty.name || properties.containsKey( boxProperty.name() ) )
					{
						continue;
					}
					
					properties.put( boxProperty.name(), MessageUtil.getMessage( request.getLocale(), boxProperty.getMessageKey() ) );
				}
			}

			mediator.setProperties( properties );
			
		} 
		catch( Exception e )
		{
			// Failures other than a lost connection are logged with the request parameters and
			// added to the mediator, with Box API failures also passed to getErrorJSON.
			if( !BoxUtil.isConnectionLost( e, mediator ) )
			{
				logFDC( request, response, null, "executeAction" );

				if( e instanceof BoxAPIException )
					getErrorJSON( request, "executeAction", (BoxAPIException) e );
				mediator.addError( "error.exception.general", e.getMessage() );
			}
		}

		if( Logger.isDebugLogged() )
		{
			String jsonString = mediator.toJSONString();
			Logger.logDebug( this, "executeAction", request, "JSON response: " + jsonString );
		}

		writeJSONMediator( request, response );
		
		Logger.logExit( this, "executeAction", request );
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
	{
		logFDC( request, response, null, "validateRequest" );
		// Only presence is checked and no mediator error is added. An empty classes value
		// therefore passes here, and any failure it causes surfaces in executeAction.
		return ( request.getParameter( "repositoryId" ) != null && request.getParameter( "classes" ) != null );
	}
	
	/**
	 * Creates mediator
	 * 
	 * @param request
	 *            http request
	 * @return mediator
	 */
	protected BaseMediator createMediator( final HttpServletRequest request )
	{
		return new ExportPropertiesMediator( request, getResources( request ), request.getLocale() );
	}

	/**
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	{
		Logger.logInfo( this, methodName, request, "Request Parameter: repositoryId = " + request.getParameter( "repositoryId" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.logInfo( this, methodName, request, "Request Parameter: classes = " + request.getParameter( "classes" ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
