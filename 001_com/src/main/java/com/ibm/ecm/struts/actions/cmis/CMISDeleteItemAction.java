package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.ecm.util.cmis.DeleteResult;
import com.ibm.ecm.util.cmis.DeleteUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * deletes folders or documents from the repository 
 * parameters:
 * <ul>
 * <li>repositoryId: id of repository to use</li>
 * <li>docid: ids of objects to delete</li>
 * </ul>
 * Returns a message if 
 * <ul>
 * <li>Item is a document or a folder that does not contain any folders</li>
 * <li>Delete was succesful</li>
 * </ul> 
 * returns an error if any exception occurred.  
 * 
 */
public class CMISDeleteItemAction extends CMISBaseAction
{

/** Copyright notice */ 
static private final String COPYRIGHT = "Licensed Materials - Property of Example Corp. All Rights Reserved."; 
	
    /**
     *  logs the input parameters and the exception in a FDC 
     */
   protected void logFDC(HttpServletRequest request, HttpServletResponse response,
            Object param, String methodName)
    {
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this,methodName,request,"Request Parameter: server = " + serverName);
        String[] pid =  request.getParameterValues("docid");
        Logger.logInfo(this,methodName,request,"Request Parameter: # docids sent = " + pid.length);
    }

    /**
     * delete objects identified with docid parameter 
     * Documents are deleted.
     * <br/>Folders may only be deleted if they do not contain any child folders. 
     */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this,methodName,request);
		
		String serverName = request.getParameter("repositoryId");
		
		// The counter starts before the session lock is taken and stops only after the response is
		// written, so the measured time includes waiting for the lock and writing the JSON.
		MonitoringCounter mc = new PchUserMonitoringCounter(serverName, PCHCounters.DELETE_ITEM);
        mc.start();
 		
        BaseMediator deleteItemMediator = getMediator(request);
		// All work on the shared cmisSession runs under its monitor, so concurrent requests on the
		// same session handle their deletes one after another.
		synchronized(cmisSession) {
            // get config information from the session
            getConfigInfo(request);
            Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		
			String[] itemIds = request.getParameterValues("docid");
			
			Logger.logDebug(this,methodName,request," number of docids:" + itemIds.length);
			
			if (cmisSession != null) {
				
				// Each id is handled on its own. A failure adds an error and the loop goes on, so
				// one response can mix success messages and errors, at most one per id.
				for (String objectId : itemIds) 
				{
					CmisObject object = null;
			    	// Only a not-found lookup is caught here. It records an error and leaves
			    	// object null, so the id is skipped. Other exceptions from the lookup
			    	// propagate out of executeAction.
			    	try {					
			    	    object = CMISUtil.getPersistableObject(request, connection, objectId, false);
			    	} catch (CmisObjectNotFoundException e) 
					{
			    		// we don't have an object
						logFDC(request, response, null, methodName);
	                    // log that exception, so we get the stack trace not just the error
	                    Logger.logError(this,methodName,request,e);
	                    deleteItemMediator.addError("error.exception.general", e.getMessage());

					}
			            
					if (object != null) 
					{
		                // This parameter is read for each item and defaults to false when absent.
		                boolean allversions = getBooleanRequestParameter(request,"include_all_versions", false);
		                DeleteResult result = null;
		                // Folders take a separate path. Every other base type goes to
		                // deleteObject.
		                if (object.getBaseTypeId() == BaseTypeId.CMIS_FOLDER )
						{
							Folder folder = (Folder)object;
							// A folder holding subfolders is never deleted. It is reported by
							// name, and result stays null, so no result code is processed for it.
							if (DeleteUtils.doesFolderContainFolders(folder))
							{
								//we only delete folders that do not contain other subfolders
		                        deleteItemMediator.addError("delete.folder.referenced",(folder !=null ? folder.getName() : "unknown"));
							}
							else
							{ //we do have folder to delete, and it is ok to delete it
		                        // The repository's unfiling capability is read from the live
		                        // session for every folder delete.
		                        result = DeleteUtils.deleteFolderThatHasNoChildFolders(folder, allversions, cmisSession.getRepositoryInfo().getCapabilities().isUnfilingSupported());
							}
						}
						else
							result = DeleteUtils.deleteObject(object,allversions);
		                   
		                /**
		                 * Process result code
		                 */
		                if (result != null)
		                {
			                // Each result code adds exactly one entry to the mediator. Both
			                // failure codes share the "delete.none" key.
			                switch (result.code)
			                {
			                	case DELETE_TREE_UNFILE_NOT_SUPPORTED:
			                		deleteItemMediator.addError("delete.folder.unfilenotsupported",(object !=null ? object.getName() : "unknown"));
			                		break;
			                	case DELETE_FOLDER_WITH_DOCS_FAILED:
			                        deleteItemMediator.addError("delete.none");
			                		break;
			                	case DELETE_OBJECT_FAILED:
			                		deleteItemMediator.addError("delete.none");
			                		break;
			                	case SUCCESSFUL:
			                        deleteItemMediator.addMessage("delete.successful");
			                		break;
			                	default:
			                		//catch all for other failures
			                		deleteItemMediator.addError("error.exception.general",result.exception.getMessage());
			                		break;
			                }
		                    
		                	// The stack trace is logged whenever the result carries an exception,
		                	// whatever the code.
		                	if (result.exception != null)
		                	{
		    					// log stack trace 		                		
		    					logFDC(request, response, null, methodName);
			                    Logger.logError(this,methodName,request,result.exception);
		                	}
		                }//result
			       }//if object != null 
				}//for loop oids 
			}
		}//synchronize cmisSession
	    
		// The response is written once, after every id has been processed and outside the session
		// lock.
		writeJSONMediator(request, response);
        mc.stop();
        
		Logger.logExit(this, methodName, request);
	}

	/*
	 * validate request parameters for valid input
	 * @return false for validation failure, true otherwise
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this,methodName,request);
	    BaseMediator baseMediator = getMediator(request);

		
		String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this,methodName,request,"Request Parameter: server = " + serverName);
        
        String[] pid =  request.getParameterValues("docid");
        Logger.logDebug(this,methodName,request,"Request Parameter: # docids sent = " + (pid != null ? pid.length : 0));
        
		// A repositoryId that is missing, empty or whitespace-only is rejected.
		if (serverName == null || serverName.trim().length() < 1)
		{
            baseMediator.addError("error.parm.null","repositoryId");
            setRequestHasErrors(request, true);
		}
		
		// Both checks always run, so the response lists every missing parameter. The return value
		// reflects the request-wide error flag, not just these two checks.
		if ( (pid == null) || (pid.length <  1))
		{
            baseMediator.addError("error.parm.null","docid");
            setRequestHasErrors(request, true);
		}
     
		Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
	}

	/**
	 * We need to use a mediator to return structured data;
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
        BaseMediator baseMediator = new BaseMediator(request, getResources(request),
                request.getLocale());
        // The mediator is also exposed as the "mediator" request attribute.
        request.setAttribute("mediator", baseMediator);
        return baseMediator;
	}


}
