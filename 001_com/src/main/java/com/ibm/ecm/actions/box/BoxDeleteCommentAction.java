/*
 * Deletes one comment from a Box file and sends back the file's remaining comments in the same
 * response. executeAction deletes the comment by its id, lists the file's comments again, and adds
 * each one to a CommentsMediator. That mediator starts with an empty social data list from
 * createMediator. validateRequest requires repositoryId, itemId and id. When the connection is not
 * lost, failures are logged with request details and reported as a general error. The mediator is
 * written as JSON in every case.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxComment;
import com.box.sdk.BoxFile;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.CommentsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action for deleting a comment from an item.
 */

public class BoxDeleteCommentAction extends BoxBaseSocialDataAction
{

    /**
     * Delete a comment from an item.
     * 
     * @see com.ibm.ecm.actions.BaseAction#executeAction(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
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

        String itemId = request.getParameter("itemId");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: item Id = " + itemId);

        String commentId = request.getParameter("id");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: comment Id = " + commentId);

        // get mediator
        CommentsMediator mediator = (CommentsMediator) this.getMediator(request);
        // Set before the try block, so error responses carry the same setting.
        mediator.setShowVersion(false);

        try
        {
            // get box connection
            itemId = BoxUtil.getObjectIdentity(itemId);
            BoxConnection connection = this.getConnection(request);

            // create file object
            BoxFile file = new BoxFile(connection.getConnection(), itemId);

            // delete comment
            BoxComment comment = new BoxComment(connection.getConnection(),
                    commentId);
            comment.delete();

            // recreate comment list and add to mediator
            List<BoxComment.Info> comments = file.getComments();
            for (BoxComment.Info commentInfo : comments)
            {
                mediator.addSocialDatum(createCommentObj(connection,
                        commentInfo, file));
            }
            // If the delete works but reloading the list fails, the comment is already gone, yet
            // the catch reports an error and no success message is added.
            mediator.addMessage("comment.delete.successful");
        }
        catch (Exception e)
        {
            // handle relogin scenario
            if (!BoxUtil.isConnectionLost(e, mediator))
            {
                this.logFDC(request, response, null, methodName);

                // Box API failures also go through getErrorJSON before the general error is added.
                if (e instanceof BoxAPIException)
                {
                    getErrorJSON(request, methodName, (BoxAPIException) e);
                }

                mediator.addError("error.exception.general", e.getMessage());
            }
        }

        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    /**
     * @param request
     * @param response
     * @return boolean
     * @see com.ibm.ecm.actions.box.BoxBaseSocialDataAction#validateRequest(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response)
    {
        // Parameters
        String serverName = request.getParameter("repositoryId");
        String itemId = request.getParameter("itemId");
        String commentId = request.getParameter("id");
        BaseMediator mediator = this.getMediator(request);

        Logger.logDebug(this, "validateRequest", request,
                "Request Parameter: serverName = " + serverName);
        if (!validateParam(serverName))
        {
            mediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }

        Logger.logDebug(this, "validateRequest", request,
                "Request Parameter: item Id = " + itemId);
        if (!validateParam(itemId))
        {
            mediator.addError("error.parm.null", "itemId");
            setRequestHasErrors(request, true);
        }

        Logger.logDebug(this, "validateRequest", request,
                "Request Parameter: comment Id = " + commentId);
        if (!validateParam(commentId))
        {
            mediator.addError("error.parm.null", "id");
            setRequestHasErrors(request, true);
        }

        return !getRequestHasErrors(request);
    }

    /**
     * @param request
     * @return BaseMediator
     * @see com.ibm.ecm.actions.box.BoxBaseSocialDataAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        CommentsMediator mediator = new CommentsMediator(request, getResources(request), request.getLocale());
        // executeAction appends the reloaded comments to this initially empty list.
        mediator.setSocialData(new ArrayList<>());
        return mediator;
    }

    /**
     * @param request
     * @param response
     * @param param
     * @param methodName
     * @see com.ibm.ecm.actions.box.BoxBaseSocialDataAction#logFDC(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object param, String methodName)
    {
        // Logs repositoryId and itemId at info level and commentText at debug level; the comment
        // id itself is not logged here.
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "Request Parameter: serverName = "
                + serverName);

        String itemId = request.getParameter("itemId");
        Logger.logInfo(this, methodName, request, "Request Parameter: item Id = "
                + itemId);

        String commentText = request.getParameter("commentText");
        Logger.logDebug(this, methodName, request,
                "Request Parameter: comment text = " + commentText);
    }

}
