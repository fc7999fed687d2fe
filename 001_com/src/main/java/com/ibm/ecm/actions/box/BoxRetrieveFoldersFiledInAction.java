package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxWebLink;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action class for the operation of retrieving the parent folder of an item.
 *
 */
public class BoxRetrieveFoldersFiledInAction extends BoxBaseAction {

	/**
	 * Retrieve the folder that a specific item is filed in.
	 * 
	 * <ul>
	 * 	<li> Reads the 'repositoryId', 'docid' and 'template_name' request parameters
	 *  <li> Calls util method to retrieve item information.
	 *  <li> return {@link com.ibm.ecm.mediators.box.BoxSearchResultsMediator} --> JSON object.
	 * </ul>
	 * 
	 */
	@Override
	public void executeAction( HttpServletRequest request, HttpServletResponse response ) throws Exception 
	{
		final String methodName = "executeAction"; 
		Logger.logEntry( this, methodName, request );
    
		BoxSearchResultsMediator mediator = (BoxSearchResultsMediator)getMediator( request );
			
		// get client parameters
		String serverName = request.getParameter( "repositoryId" );  
		String itemId     = request.getParameter( "docid" );
		Logger.logDebug(this, methodName, request, "itemId: " + itemId);
		String className  = request.getParameter( "template_name" );
		Logger.logDebug(this, methodName, request, "Request Parameter: template = " + className);
		
		// get global config and set on mediator
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface( request ).getRepositoryConfig( request );
		mediator.setServerName( serverName );
		
		// set page size
		mediator.setPageSize( pageSize );
		
		mediator.setSortIndex( 3 );
		
		try 
		{
			itemId = BoxUtil.getObjectIdentity( itemId );
        	BoxConnection connection = getConnection( request );
        	
			ArrayList<BoxItem.Info> items = new ArrayList<BoxItem.Info>();
			// file (just return file parent folder)
			if ( className.equals( BoxClass.file.toString() ) )
			{
				BoxFile.Info fileInfo = BoxUtil.getFileInfo( repositoryConfig, connection.getConnection(), itemId );
				// Only the direct parent is returned. The parent is looked up again by its id to
				// get its folder info.
				items.add(BoxUtil.getFolderInfo( repositoryConfig, connection.getConnection(), fileInfo.getParent().getID()));
			}
			
			// weblink (just return weblink parent folder)
			else if ( className.equals( BoxClass.web_link.toString() ) )
			{
				BoxWebLink.Info webLinkInfo = BoxUtil.getWebLinkInfo( repositoryConfig, connection.getConnection(), itemId );
				
				items.add(BoxUtil.getFolderInfo( repositoryConfig, connection.getConnection(), webLinkInfo.getParent().getID()));
			}
			
			// folder (return parent folder, or the root folder if there is no parent)
			else
			{
				// get folder info
				BoxFolder.Info folderInfo = BoxUtil.getFolderInfo( repositoryConfig, connection.getConnection(), itemId );
				
				// parent info may be null
				BoxFolder.Info parentInfo = folderInfo.getParent();
				// A folder with no parent is answered with the folder that getFolderInfo returns
				// for "/".
				if (parentInfo == null){
					// fall back to using root folder
					parentInfo = BoxUtil.getFolderInfo(repositoryConfig, connection.getConnection(), "/");
				} else {
					// retrieve parent folder by its id
					parentInfo = BoxUtil.getFolderInfo( repositoryConfig, connection.getConnection(), parentInfo.getID() );
				}				
				items.add( parentInfo );
				
			}
	          
			// The count is always 1, because exactly one folder is added on success.
			mediator.setTotalCount( 1 );
			mediator.setItems( items );
	        	      
		}
		catch(Exception e) {
			// A lost connection adds no error here. In that case nothing is logged by logFDC and
			// no Box error JSON is built.
			if(!BoxUtil.isConnectionLost(e, mediator)) {
				logFDC(request, response, null, methodName);
				
				if(e instanceof BoxAPIException) {
					getErrorJSON(request, methodName, (BoxAPIException) e);
				}
	
				mediator.addError("error.exception.general", e.getMessage());
			}
		}
	
		// The JSON string is only built when debug logging is on.
		if ( Logger.isDebugLogged() )
		{
			String jsonString = mediator.toJSONString();
			Logger.logDebug( this, methodName, request, "JSON response: " + jsonString );
		}
	
		// The response is written on both success and failure, so any errors added above reach the
		// client.
		writeJSONMediator(request, response);
	
		Logger.logExit( this, methodName, request );
	  
	}

	/**
	 * Checks the request for required parameters
	 * @param request
	 * @param response
	 * @return true if the request has no errors
	 */
	@Override
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response ) 
	{
		// get client parameters
		String serverName = request.getParameter( "repositoryId" );  
		String id         = request.getParameter( "docid" );
		String className  = request.getParameter( "template_name" );
		
		BaseMediator baseMediator = getMediator(request);
		
		// validate server name
		Logger.logDebug( this, "validateRequest", request, "Request Parameter: serverName = " + serverName );
		// All parameters are checked before returning, so every missing one is reported rather
		// than only the first.
		if ( !validateParam( serverName ) )
		{
			baseMediator.addError( "error.parm.null", "repositoryId" );
			setRequestHasErrors( request, true );
		}
		
		// validate id
		Logger.logDebug( this, "validateRequest", request, "Request Parameter: documentID = " + id );
		if ( !validateParam( id ) )
		{
			baseMediator.addError( "error.parm.null", "docid" );
			setRequestHasErrors( request, true );
		}
		
		// Validate class name
		Logger.logDebug( this, "validateRequest", request, "Request Parameter: template = " + className );
		if ( !validateParam( className ) )
		{
			baseMediator.addError( "error.parm.null", "template_name" );
			setRequestHasErrors( request, true );
		}
		
		return !getRequestHasErrors(request);
	}
	
	/**
     * Creates an instance of the server type specific mediator class.
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        // The mediator is built with the request's Box connection.
        BoxConnection connection = getConnection(request);
        BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(
                request, getResources(request), request.getLocale(), connection);
        return mediator;
    }
	
	/*
	 * Logs the request parameters.
	 */
	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName ) 
	{
		String serverName = request.getParameter( "repositoryId" );  
		String id         = request.getParameter( "docid" );
		String className  = request.getParameter( "template_name" );
		
		// The server and id are logged at info level, but the template only at debug level.
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName );
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + id );
		Logger.logDebug(this, methodName, request, "Request Parameter: template = " + className );
		
	}

}
