/*
 * Deletes one or more Box items named by the repeated docid parameter. For each docid it removes
 * only the version when the docid carries one, and the whole item otherwise. Successful deletions
 * are counted, and the success message is chosen from how many docids were sent and how many were
 * deleted. validateRequest requires repositoryId and at least one docid. The BaseMediator from
 * createMediator collects messages and errors and is written as JSON at the end.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action for deleting an item from a Box repository.
 */

public class BoxDeleteItemAction extends BoxBaseAction
{
    /**
     * @param request
     * @param response
     * @see com.ibm.ecm.actions.BaseAction#executeAction(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // Create parameter variables
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: serverName = " + serverName);

        // Multi-select - Get the parameter values as an array
        String docIds[] = request.getParameterValues("docid");
        // Reading docIds.length expects the docid parameter to be present, which validateRequest
        // requires.
        Logger.logDebug(this, methodName, request, " number of docids:"
                + docIds.length);

        BaseMediator deleteItemMediator = this.getMediator(request);

        try
        {

            Logger.logDebug(this, methodName, request, "Entering code area...");

            // Get a connection:
            BoxConnection connection = this.getConnection(request);

            // delete each selected item, or only its version if one is given
            int count = 0;
            for (String docId : docIds)
            {
                // Null entries are skipped and not counted.
                if (docId != null)
                {
                    // BoxUtil splits each docid into type, identity and version parts.
                    String itemType = BoxUtil.getObjectType(docId);
                    String itemId = BoxUtil.getObjectIdentity(docId);
                    String versionId = BoxUtil.getObjectVersion(docId);
                    Logger.logDebug(this, methodName, request,
                            " versionId = " + versionId);

                    // A non-empty version deletes just that version of the item; the type is used
                    // only when the whole item is deleted.
                    if (versionId != null && versionId.length() > 0)
                    {
                        BoxUtil.deleteItemVersion(connection.getConnection(), itemId, versionId);
                    } else {
                        BoxUtil.deleteItem(connection.getConnection(), itemId, itemType);
                    }
                    
                    count++;
                }
            }
            // Example: three docids all deleted give "delete.multi.success.multi" with "3"; one
            // docid deleted gives "delete.single.success". A count of zero adds no message.
            if (docIds.length > 1)
            {
                // MULTI
                if (count == 1)
                {
                    // 1 item deleted
                    deleteItemMediator.addMessage("delete.multi.success.single");
                }
                else if (count > 1)
                {
                    // multiple items deleted
                    deleteItemMediator.addMessage("delete.multi.success.multi",
                            String.valueOf(count));
                }
            }
            else
            {
                // SINGLE
                if (count == 1)
                {
                    deleteItemMediator.addMessage("delete.single.success");
                }
            }

            Logger.logDebug(this, methodName, request, "Deleted item(s)");

        }
        catch (BoxAPIException ex)
        {
             // handle relogin scenario
             if (!BoxUtil.isConnectionLost(ex, deleteItemMediator))
             {
                 getErrorJSON(request, methodName, ex);
                 deleteItemMediator.addError("delete.none");
             }
        }
        catch (Exception e)
        {
            Logger.logError(this, methodName, request, e);
            deleteItemMediator.addError("error.exception.general",
                    e.getMessage());
        }

        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    /**
     * @param request
     * @param response
     * @return boolean
     * @see com.ibm.ecm.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response)
    {
        BaseMediator mediator = this.getMediator(request);

        // Create parameter variables
        String serverName = request.getParameter("repositoryId");
        String[] docIds = request.getParameterValues("docid");

        Logger.logDebug(this, "validateRequest", request,
                "Request Parameter: serverName = " + serverName);
        if (!validateParam(serverName))
        {
            mediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }

        Logger.logDebug(this, "validateRequest", request,
                "Request Parameter: itemIds");
        // An absent parameter (null) and an empty array are both rejected; the array is not passed
        // through validateParam.
        if (docIds == null || docIds.length == 0)
        {
            mediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }

        return !this.getRequestHasErrors(request);
    }

    /**
     * @param request
     * @return BaseMediator
     * @see com.ibm.ecm.actions.box.BoxBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // Also stored under the request attribute "mediator", next to being returned.
        BaseMediator mediator = new BaseMediator(request, this.getResources(request), request.getLocale());
        request.setAttribute("mediator", mediator);
        return mediator;
    }

    /**
     * @param request
     * @param response
     * @param param
     * @param methodName
     * @see com.ibm.ecm.actions.box.BoxBaseAction#logFDC(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, java.lang.Object,
     *      java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object param, String methodName)
    {
        // Create parameter variables
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request,
                "Request Parameter: serverName = " + serverName);

        // Multi-select - Get the parameter values as an array
        String docIds[] = request.getParameterValues("docid");
        // As in executeAction, this expects the docid parameter to be present.
        Logger.logDebug(this, methodName, request, " number of docids:"
                + docIds.length);

    }
}
