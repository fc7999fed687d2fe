package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxItem;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxItemMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxTemplateSchemaCache;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action is the controller for the open item action.  It returns the
 * attributes for this item
 */
public class BoxOpenItemAction extends BoxBaseAction
{

    /**
     * Execute the action.
     * 
     * @param request
     *        The servlet request
     * @param response
     *        The servlet response
     * @throws Exception
     *         an exception occurred
     */
    @Override
    @SuppressWarnings("unchecked")
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
        String itemId = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + itemId);
        String template = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "Request Parameter: template = " + template);
        
        // The cast holds because createMediator always builds a BoxItemMediator for this action.
        BoxItemMediator itemMediator = (BoxItemMediator)getMediator(request);
        RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(
                request);

        // The config is set before the try block, so the mediator has it even if the connection or
        // the item lookup fails.
        itemMediator.setRepositoryConfig(repositoryConfig);

        try
        {
        	Logger.logDebug(this, methodName, request, "Entering code area...");

        	// get the connection
            BoxConnection connection = getConnection(request);
            
			// extract the object ID from the full ID
			itemId = BoxUtil.getObjectIdentity(itemId);            
   
			// get the item object
			BoxItem.Info itemInfo = BoxUtil.getItemInfo(repositoryConfig, connection.getConnection(), itemId, template);		           

			// set the hit in the mediator
            itemMediator.setHit(itemInfo);
            
            // Metadata and template schemas are fetched only for files. For a folder, the mediator
            // holds just the item info.
            if (itemInfo instanceof BoxFile.Info)
            {
            	JSONArray jsonTemplateMetadata = BoxUtil.getFileMetadata(connection.getConnection(), itemId);
            	// set the metadata for this file in the mediator
            	itemMediator.setMetadata(jsonTemplateMetadata);
            	
            	// fetch the template schema information for each template on this file
            	// and set in the mediator
            	JSONObject jsonMetadataSchemas = new JSONObject();
            	for (int i=0; i<jsonTemplateMetadata.size(); i++)
            	{
                    JSONObject jsonMetadata = (JSONObject)jsonTemplateMetadata.get(i);
                    String templateType = (String)jsonMetadata.get("$type");
                    
                    // Instances whose $type is "properties" are skipped and get no schema entry.
                    // Every other instance has its schema looked up by its $scope and $template.
                    if (!templateType.equals("properties"))
                    {
			            String templateName = (String)jsonMetadata.get("$template");
			            String templateScope = (String)jsonMetadata.get("$scope");

			            // get schema for this template
			            JSONObject jsonTemplateSchema = BoxTemplateSchemaCache.getMetadataTemplate(connection.getConnection(), 
			            		templateScope, templateName);
			            
			            if (jsonTemplateSchema != null)
			            {
			            	// add to master list - key is the metadata instance id
			            	String templateId = (String)jsonMetadata.get("$id");
			            	// Entries are keyed by the instance $id, not the template name, so
			            	// each metadata instance maps to its own entry. An instance whose
			            	// schema lookup returns null gets no entry.
			            	jsonMetadataSchemas.put(templateId, jsonTemplateSchema);
			            }
                    }
            	}
            	
            	// This is set even when the object is empty, e.g. for a file with no metadata or
            	// only "properties" instances.
            	itemMediator.setMetadataTemplateSchemas(jsonMetadataSchemas);
            }

            Logger.logDebug(this, methodName, request, "Fetched item");
        }
        catch (Exception e)
        {
        	//
            // If connection is lost, just continue to return JSON notice that we are in login mode
        	//
            
			if (!BoxUtil.isConnectionLost(e, itemMediator))
			{			
	            // Only Box API failures go through getErrorJSON. Every failure that is not a lost
	            // connection adds the general error with the exception message.
	            if (e instanceof BoxAPIException)
	            {
	                getErrorJSON(request, methodName, (BoxAPIException)e);
	            }
	            itemMediator.addError("error.exception.general", e.getMessage());
			}
        }
        // write the response
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        BaseMediator baseMediator = getMediator(request);

        String serverName = request.getParameter("repositoryId");
        String documentId = request.getParameter("docid");
        String template = request.getParameter("template_name");

        // log the input parameters
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);

        // check for missing parameters - return false if null
        if (!validateParam(serverName))
        {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: documentID = " + documentId);

        // check for missing parameters - return false if null
        if (!validateParam(documentId))
        {
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }
        
        // check for missing parameters - return false if null
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: template = " + template);
        if (!validateParam(template))
        {
            baseMediator.addError("error.parm.null", "template_name");
            setRequestHasErrors(request, true);
        }
        
        // All three parameters are checked before returning, so a single response reports every
        // missing one.
        return (!getRequestHasErrors(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        BoxItemMediator itemMediator = new BoxItemMediator(request, getResources(request), request.getLocale());
        // The mediator is stored as the "mediator" request attribute as well as being returned.
        request.setAttribute("mediator", itemMediator);
        return itemMediator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        String type = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "Request Parameter: type = " + type);
        String documentID = request.getParameter("docid");
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID);
    }
}
