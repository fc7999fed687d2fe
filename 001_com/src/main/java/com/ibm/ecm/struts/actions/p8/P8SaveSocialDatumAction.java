package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.CommentsMediator;
import com.ibm.ecm.mediator.SocialDataMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.ecm.util.Comment;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.cache.InvalidArgumentException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Save a social datum with or without comment.
 * 
 */
public class P8SaveSocialDatumAction extends P8BaseSocialAction {

	/**
	 * 
	 * @param request The HTTP servlet request.
	 * @param response The HTTP servlet response.
	 */
	@Override
	public void executeAction(
			HttpServletRequest request,
			HttpServletResponse response )
					throws Exception
	{
		final String M = "executeAction";
		Logger.logEntry( this, M, request );
		
		getConfigInfo( request );   // get config servlet parms
		
		String id, itemId, commentText, value, values[];
		
		id = request.getParameter( "id" );               // comment
		Logger.logDebug( this, M, request, "Request Parameter: id = " + id );
		
		itemId = request.getParameter( "itemId" );			// item id
		Logger.logDebug( this, M, request, "Request Parameter: itemId = " + itemId );
		
		commentText = request.getParameter( "commentText" ); // comment		
		Logger.logDebug( this, M, request, "Request Parameter: commentText = " + commentText );
	 
		value = request.getParameter( "value" );         // value
		Logger.logDebug( this, M, request, "Request Parameter: value = " + value );
		
		values = request.getParameterValues( "values" ); // values
		Logger.logDebug( this, M, request, "Request Parameter: values = " + values );

		P8Connection connection = getConnection( request );

		// The lock on the connection object is held for the whole save, so requests sharing this
		// P8Connection run one at a time. The response is written after the lock is released.
		synchronized( connection )
		{
			BaseMediator med = getMediator( request );
			try
			{ 
				// Any other mediator type throws here and is reported through the general handler
				// below.
				if ( ! (med instanceof SocialDataMediator) )
					throw new InvalidArgumentException( "Invalid request" );
				
				SocialDataMediator mediator = (SocialDataMediator) med;
				Document document = P8Util.getDocument( request, connection, itemId );
				
				SocialDatum datum = null;
				List<? extends SocialDatum> data = null;
				SocialDatum.Type type = mediator.getType();
				
				if ( type == SocialDatum.Type.comment )
				{	// Add or update a comment
					// An empty or missing commentText falls back to "value", so clients may send
					// the text in either parameter.
					if ( commentText == null || commentText.isEmpty() == true )
						commentText = value;
					
					// A non-empty id edits that comment. Otherwise a new comment is added.
					if ( id != null && ! id.isEmpty() )
						datum = P8SocialCollaborationProxy.editComment( connection, document, id, commentText, request );
					else
						datum = P8SocialCollaborationProxy.addComment( connection, document, commentText, request );
				}
				else if ( type == SocialDatum.Type.recommendation )
					// add the recommendation
					datum = P8SocialCollaborationProxy.addRecommendation( connection, document, request );
					
				else if ( type == SocialDatum.Type.tag )
				{	// if "values" were not specified, get the tag values from "value"
					// getParameterValues returns null only when "values" is absent, so "value" is
					// parsed only then.
					if ( values == null )
						values = P8SocialCollaborationProxy.getTagValues( value );
					
					data = P8SocialCollaborationProxy.addTags( connection, document, values, request );
				}
				
				else if(SocialDatum.Type.boxcollaboration == type){
					// An unknown or missing collaborationType makes valueOf throw, which reaches
					// the general handler.
					BoxCollaborationRecord.CollaborationType colType = BoxCollaborationRecord.CollaborationType.valueOf(request.getParameter("collaborationType"));
					String clientId=request.getParameter("boxClientId");
					String fileId=request.getParameter("boxFileId");
					// The returned record is kept as the datum for the check below.
					datum = P8SocialCollaborationProxy.addBoxCollaborationRecord( connection, colType,document, clientId,fileId,request);
				}
				// A save counts only when a datum came back or at least one tag was returned. An
				// empty tag list is treated as not saved.
				if ( datum != null || (data != null && data.size() >= 1) )
				{	
					String key = type + ".save.successful";
					String arg = null;
					// The cast assumes a comment mediator is a CommentsMediator. If it is not, the
					// ClassCastException goes to the general handler.
					if ( type == SocialDatum.Type.comment )
						((CommentsMediator) mediator).setSavedComment( (Comment) datum );
					else if ( type == SocialDatum.Type.tag )
					{	// Determine the message to use, depending on if there is one tag or more
						// The argument is the tag count as text, for example 3 tags gives "3".
						// Exactly one tag adds ".one", giving "tag.save.successful.one" with the
						// default enum name.
						int size = data == null ? 0 : data.size();
						if (size == 1)
							key += ".one";
						
						arg = size + "";
						mediator.setSocialData( data );
					}
					else if ( type == SocialDatum.Type.recommendation )
					{	// get the name of the recommended document 
						// If the name cannot be read, the object identity is used so the message
						// still has an argument.
						try { arg = document.get_Name(); } catch( Exception e ) { arg = document.getObjectReference().getObjectIdentity(); }
						mediator.addMySocialDatum( datum );
					}
					mediator.addMessage( key, arg );
				}
				else
					Logger.logWarning( this, M, request, "The social datum was not saved." );
			}
			catch( EngineRuntimeException ere )
			{	logFDC( request, response, null, M );
				Logger.logError( this, M, request, ere );
				ExceptionCode exceptionCode = ere.getExceptionCode();
				// Access denied gets its own message. Other engine errors report only the error
				// id.
				if ( exceptionCode == ExceptionCode.E_ACCESS_DENIED )
					med.addError( "social.exception.accessDenied" );
				else
					med.addError( "error.exception.general", exceptionCode.getErrorId() );				
			}
			catch( Exception e )
			{	logFDC( request, response, null, M );
				Logger.logError( this, M, request, e );
				med.addError( "error.exception.general", e.getMessage() );
			}		
		} // end locked connection
    		    
	    writeJSONMediator( request, response );
	    
		Logger.logExit( this, M,  request );	
	}

	/** 
	 *  Create the mediator used to handle the associated JSP page.
	 *  
	 *  @param request The request.
	 *  @return The mediator.
	 */
	@Override
	protected BaseMediator createMediator( HttpServletRequest request )
	{
		return createMediator( request, "save" );
	}
	
	
	/**
	 * 
	 * @param request The HTTP servlet request.
	 * @param response The HTTP servlet response.
	 * @param param The parameter object (not used)
	 * @param methodName The name of the method to use for logging
	 */
	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
	{
		// These are re-read from the request so logFDC can be called from any catch block. The
		// param argument is ignored.
		String repositoryId, id, itemId, commentText, value, values[];

		repositoryId = request.getParameter( "repositoryId" );			// repo id;
		Logger.logDebug( this, methodName, request, "Request Parameter: repositoryId = " + repositoryId );		

		id = request.getParameter( "id" );			// comment
		Logger.logDebug( this, methodName, request, "Request Parameter: id = " + id );
		
		itemId = request.getParameter( "itemId" );			// item docid
		Logger.logDebug( this, methodName, request, "Request Parameter: itemId = " + itemId );
		
		commentText = request.getParameter( "commentText" ); // comment
		Logger.logDebug( this, methodName, request, "Request Parameter: commentText = " + commentText );

		value = request.getParameter( "value" );
		Logger.logDebug( this, methodName, request, "Request Parameter: value = " +  value );
		
		values = request.getParameterValues( "values" );
		Logger.logDebug( this, methodName, request, "Request Parameter: values = " + values );	
		
	}
}
