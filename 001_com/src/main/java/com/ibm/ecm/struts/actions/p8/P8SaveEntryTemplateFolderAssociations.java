/*
 * Saves entry-template associations for one folder. executeAction reads the repository and folder
 * ids and a JSON body, then passes the body, the Content Engine connection and its object store to
 * P8FolderTemplates. The outcome is recorded on a BaseMediator, which is then written back as
 * JSON. validateRequest rejects a request when any of the three inputs is null or empty. logFDC
 * logs those same inputs again when a save fails.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8FolderTemplates;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 	Associate entry templates to folder and save
 */
public class P8SaveEntryTemplateFolderAssociations extends P8BaseAction
{
	//*************************************************************
	@Override
	protected void executeAction( HttpServletRequest request, HttpServletResponse response )
			throws Exception
	{	final String M = "executeAction";
		Logger.logEntry( this, M, request );
		
		String repositoryId, folderDocId, json_post;					// request parms
		
		BaseMediator mediator = createMediator( request );				// create a mediator
		P8Connection cecon = getConnection( request );					// get CE Connection
		cecon.getCEConnection();                                        // ensure the CE connection is established
	    ObjectStore objectStore = cecon.getObjectStore();		          
		
		// The repository id is only logged here, because the save uses the connection's object
		// store instead.
		repositoryId = request.getParameter( "repositoryId" );			// repo id
		Logger.logDebug( this, M, request, "Request Parameter: repositoryId = " + repositoryId );	

		// The parameter is spelled "folderDocid", and validateRequest and logFDC read the same
		// spelling.
		folderDocId = request.getParameter( "folderDocid" );			// folder docid object
		Logger.logDebug( this, M, request, "Request Parameter: folderDocId = " + folderDocId );				

	    try														// save the folder associations
	    {	
			// The body is read inside the try, so a read failure becomes a general mediator error
			// instead of propagating.
			json_post = readJSON( request );							
			P8FolderTemplates.associateTemplatesWithFolder( cecon, objectStore, json_post, folderDocId );
			// The success message is added only when the association call returns without
			// throwing.
			mediator.addMessage( "entryTemplatesFolderAssociation.saveAssocation.successful");
	    }
	    catch( Exception e )
	    {	logFDC( request, response, null, M );
	        Logger.logError( this, M, request, e );
	        // The client sees the exception's message as the error argument.
	        mediator.addError( "error.exception.general", e.getMessage() );
	    }
	      
	    // This runs after both success and failure, so a response is written in either case.
	    writeJSONMediator( request, response );
	      
	    Logger.logExit( this, M,  request );
	}
	
	
	//*************************************************
	@Override
	protected BaseMediator createMediator( HttpServletRequest request)
	{	BaseMediator mediator = new BaseMediator( request, getResources( request ), request.getLocale() );
		// Stored under "mediator" so that later code handling the same request can reach it.
		request.setAttribute( "mediator", mediator );
		return mediator;
	}


	//**************************************************
	@Override
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response )
	{	final String M = "validateRequest";
		Logger.logEntry( this, M, request );
		
		String repositoryId, folderDocId, json_post;
		BaseMediator mediator = getMediator( request );
		
		repositoryId = request.getParameter( "repositoryId" );
		Logger.logDebug( this, M, request, "Request Parameter: repositoryId = " + repositoryId );
		
		folderDocId = request.getParameter( "folderDocid" );	
		Logger.logDebug( this, M, request, "Request Parameter: folderDocId = " + folderDocId );
		
		// A failed read is treated like an absent body and is reported as a missing json_post.
		try { json_post = readJSON( request ); } catch( Exception e ) { json_post = null; }
		Logger.logDebug( this, M, request, "Request Parameter: json_post = " + json_post );
		
		// Each check adds its own error, so a request missing all three inputs gets three errors.
		if ( (repositoryId == null || repositoryId.isEmpty()) )
		{ 	mediator.addError( "error.parm.null", "repositoryId" );
			setRequestHasErrors( request, true );	
		}
		
		if ( (folderDocId == null || folderDocId.isEmpty()) )
		{ 	mediator.addError( "error.parm.null", "folderDocid" );
			setRequestHasErrors( request, true );	
		}
		
		if ( (json_post == null || json_post.isEmpty()) )
		{ 	mediator.addError( "error.parm.null", "json_post" );
			setRequestHasErrors( request, true );	
		}
		
		Logger.logExit( this, M, request );
		// The request is valid only when the request's error flag is not set.
		return getRequestHasErrors( request ) == false;
	} 

	//*********************************************************
	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object params, String M )
	{
		// The params argument is ignored, and only the request parameters and body are logged.
		String repositoryId, folderDocId, json_post;					// request parms
		
		repositoryId = request.getParameter( "repositoryId" );			// repo id;
		Logger.logDebug( this, M, request, "Request Parameter: repositoryId = " + repositoryId );		
		
		folderDocId = request.getParameter( "folderDocid" );			// folder docid object
		Logger.logDebug( this, M, request, "Request Parameter: folderDocId = " + folderDocId );				
		
		try { json_post= readJSON( request ); } catch( Exception e ) { json_post= null; }
		Logger.logDebug( this, M, request, "Request Parameter: json_post = " + json_post );				  
	}
}
