package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.PartialCollection;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContinuationData;
import com.ibm.ecm.util.box.BoxPropertyConstants;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action is the controller for the open folder action.  It returns the
 * objects in this folder.
 * 
 */
public class BoxOpenFolderAction extends BoxBaseAction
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
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // The cast holds because createMediator always builds a BoxSearchResultsMediator for this
        // action.
        BoxSearchResultsMediator mediator = (BoxSearchResultsMediator)getMediator(request);

        // get the parameters - all should be present
        String serverName = request.getParameter("repositoryId");
        String folderId = request.getParameter("docid");
        String filterType = request.getParameter("filter_type");
        Logger.logDebug(this, methodName, request, "folderID: " + folderId);
        Logger.logDebug(this, methodName, request, "filter_type: " + filterType);

        // get fav/recent (isfavorite parm)
        boolean isFavorite = false;
        String criterias = request.getParameter("criterias");
        if (criterias != null)
        {
            // This is parsed before the try block. A malformed criterias value, or an isFavorite
            // that is not a boolean, is thrown out of executeAction instead of becoming a mediator
            // error. isFavorite only decides which message a Box 404 produces.
            JSONObject jsonCriteria = (JSONObject) JSON.parse(criterias);
            if (jsonCriteria.containsKey("isFavorite")) {
            	isFavorite = (Boolean)jsonCriteria.get("isFavorite");
            }
        }

        boolean foldersOnly = false;
        // Only the exact value "folderSearch" switches to a folders-only listing. Any other
        // filter, or none, lists both files and folders.
        if (filterType != null && filterType.equals("folderSearch"))
        {
            foldersOnly = true;
        }

        // set these in the mediator
        mediator.setServerName(serverName);
        mediator.setPageSize(pageSize);
        // use default browse view - not used for search
        mediator.setSortIndex(0);

        try
        {
        	// get the connection
            BoxConnection connection = getConnection(request);
            
			// extract the object ID from the full ID
			folderId = BoxUtil.getObjectIdentity(folderId);            
   
            // get the folder object using the Box API
            BoxFolder folder = new BoxFolder(connection.getConnection(), folderId);

            // process the return results and create search results items
            // (items will either be files or folders)
            ArrayList<BoxItem.Info> items = new ArrayList<BoxItem.Info>();
            // for folders only, we need to get one extra record
            int openFolderPageSize = pageSize;
            if (foldersOnly)
            {
            	// One extra child is requested so that a folder past the page can be detected
            	// without a second call. With pageSize 50, 51 children are fetched, and a 51st
            	// folder sets hasMoreFolders.
            	openFolderPageSize++;
            }
            PartialCollection<BoxItem.Info> itemCollection = 
            		folder.getChildrenRange(0L, openFolderPageSize, BoxPropertyConstants.BOX_OPEN_FOLDER_PROPERTIES);

            boolean hasMoreFolders = false;
            Iterator<BoxItem.Info> iter = itemCollection.iterator();
            while (iter.hasNext())
            {
                BoxItem.Info infoObj = iter.next();
            	if (!foldersOnly)
            	{
                    items.add(infoObj);
            	}
            	else
            	{
            		// "Open Folder" with folders filter
            		if (infoObj instanceof BoxFolder.Info)
            		{
            			// Non-folder children in the range are dropped, but they still used up
            			// fetched slots. So hasMoreFolders is true only when a folder beyond
            			// pageSize lies within the openFolderPageSize children fetched.
            			if (items.size() == pageSize)
            			{
            				// we have at least one more folder
            				hasMoreFolders = true;
            				break;
            			}
            			items.add(infoObj);
            		}
            	}
            }

            // total size
            long totalCount = itemCollection.fullSize();
            // fullSize counts every child of the folder, files included, even when only folders
            // are listed.
            mediator.setTotalCount((int)totalCount);

            // get the config
            RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(
                    request);

            // get info for the parent folder
            BoxFolder.Info folderInfo = BoxUtil.getFolderInfo(repositoryConfig, connection.getConnection(), folder);
            
            // set the items (and parent folder info) as search record in the mediator
            mediator.setItems(items, folderInfo);

            // name of the folder
            String folderName = request.getParameter("name");

            // add continuation data if paging
            if ((foldersOnly && (hasMoreFolders == true)) ||
            	(!foldersOnly && (totalCount > pageSize)))
            {
            	// A folders-only listing pages on the look-ahead flag, because totalCount includes
            	// files. A full listing pages when the folder has more children than one page,
            	// e.g. 120 children with pageSize 50. The continuation holds the short id from
            	// getObjectIdentity, not the full docid.
            	BoxContinuationData continuationData = new BoxContinuationData(folderId, foldersOnly, pageSize);
            	mediator.setContinuationData(continuationData.saveToString());
            }

            if (repositoryConfig != null)
            {
                // store the columns in the per session config for this repository
                mediator.setDisplayColumns(repositoryConfig.getFolderDefaultColumns());
                mediator.setMagazineDisplayColumns(repositoryConfig.getFolderMagazineDefaultColumns());
            }
            
            // add a message to the results JSON
            mediator.addMessage("openFolder.returned", folderName, String.valueOf(totalCount));
        }
		catch (BoxAPIException be)
		{
			//
			// If connection is lost, just continue to return JSON notice that we are in login mode
			//
        
			if (!BoxUtil.isConnectionLost(be, mediator))
			{
				Logger.logError(this, methodName, request, be);

				getErrorJSON(request, methodName, be);
				
				// a favorite that is no longer found gets its own message
				if (be.getResponseCode() == 404 && isFavorite)
				{
					// A 404 while opening a favorite gets its own message. Every other Box error
					// gets the general message with the API text.
					mediator.addError("error.exception.boxFavoriteNotFound");
				}
				else
				{
					mediator.addError("error.exception.general", be.getMessage());
				}
			}
        }
        catch (Exception e)
        {
            // Non-Box exceptions skip the connection-lost check and always add the general error.
            mediator.addError("error.exception.general", e.getMessage());
        }


        // return results
        if (Logger.isDebugLogged())
        {
            // This JSON is built only for the debug log. The response is still written below
            // whether the call succeeded or failed.
            String jsonString = mediator.toJSONString();
            Logger.logDebug(this, methodName, request, "JSON response: " + jsonString);
        }

        // write results
        writeJSONMediator(request, response);
    
        Logger.logExit(this, methodName, request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // get the incoming parameters
        String serverName = request.getParameter("repositoryId");
        String pid = request.getParameter("docid");

        BaseMediator baseMediator = getMediator(request);

        // log the input parameters
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);

        // check for missing parameters - return if null
        if (!validateParam(serverName))
        {
            // Both parameters are checked before returning, so a single response reports every
            // missing one.
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        Logger.logDebug(this, "validateRequest", request, "Request Parameter: documentID = " + pid);

        // check for missing parameters - return if null
        if (!validateParam(pid))
        {
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }

        return (!getRequestHasErrors(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
    	BoxConnection connection = getConnection(request);
    	
        BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(request, getResources(request),
                request.getLocale(), connection);
        return mediator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        String serverName = request.getParameter("repositoryId");
        String pid = request.getParameter("docid");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
    }
}
