/*
 * Shared base for P8 social actions: subclasses supply executeAction, while this class checks the
 * request, builds the mediator and logs parameters for diagnostics. Validation requires
 * repositoryId plus either itemId or continuationData, adding each missing name as an error on the
 * mediator and setting the request's error flag. The mediator type comes from the action path: a
 * comments mediator for comment paths, otherwise a social data mediator whose type is read from
 * the path text after the action name.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.CommentsMediator;
import com.ibm.ecm.mediator.SocialDataMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SocialDatum;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class defines common behavior for P8 Social actions.
 */
abstract public class P8BaseSocialAction extends P8BaseAction {
    /**
     * Executes the social action.
     */
    @Override
    public abstract void executeAction(HttpServletRequest request,
                                          HttpServletResponse response) throws Exception;
    
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response){
    	final String methodName = "validateRequest";
    	Logger.logEntry(this, methodName,request);
    	
    	BaseMediator baseMediator = getMediator(request);
    	String repositoryId = request.getParameter("repositoryId");
    	Logger.logDebug(this, methodName, request,"Request Parameter: repositoryId = " + repositoryId);
    	String itemId = request.getParameter("itemId");
    	Logger.logDebug(this, methodName, request,"Request Parameter: itemId = " + itemId);
    	String contData = request.getParameter("continuationData");
    	Logger.logDebug(this, methodName, request,"Request Parameter: continuationData = " + contData);
    	
    	// A missing repositoryId does not stop validation, so every missing parameter is reported
    	// in one response.
    	if(repositoryId == null || repositoryId.isEmpty())	    {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
	    
    	// Either parameter alone is enough; when both are missing, both inner checks hold and two
    	// errors are added.
    	if ((itemId == null || itemId.isEmpty()) && (contData == null || contData.isEmpty())) {
	    	// one of them is needed
	    	if (itemId == null || itemId.isEmpty())
	    	  baseMediator.addError("error.parm.null", "itemId");
	    	if (contData == null || contData.isEmpty())
	    	  baseMediator.addError("error.parm.null", "continuationData");
	        setRequestHasErrors(request, true);
    	}
    	Logger.logExit(this, methodName,request);
    	// The flag may also have been set before this method ran, so earlier errors also make this
    	// return false.
    	return !getRequestHasErrors(request);
    }
    
    protected BaseMediator createMediator(HttpServletRequest request, String action){
    	String path = getActionPath();
    	BaseMediator mediator = null;
    	// Any path containing "Comment" gets a CommentsMediator, whatever the action.
    	if (path.contains("Comment")) { // presumes path is "/${action}${Type}Comments"	 //$NON-NLS-1$
    		mediator = new CommentsMediator(request, getResources(request), request.getLocale());
    	}
    	else {
			try {
				// Example: path "/addLikes" with action "add" gives "Likes", lowercased to
				// "likes", then one trailing "s" dropped to "like" for SocialDatum.Type.valueOf.
				String type = path.substring(path.indexOf(action) + action.length(),
						path.length()).toLowerCase();
				if (type.endsWith("s")) { //$NON-NLS-1$
					type = type.substring(0, type.length() - 1);
				}
				Logger.logDebug(this, "createMediator", request, "Created a social mediator of type " + type); //$NON-NLS-1$ //$NON-NLS-2$
				mediator = new SocialDataMediator<>(request, getResources(request), request.getLocale(),
						SocialDatum.Type.valueOf(type));
			} catch (Exception e) {
				Logger.logWarning(this, "createMediator", request, "Failed to create social data mediator; action path: " + path + ", action: " + action); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
    	}
    	
    	// The mediator is stored on the request even when it is null.
    	request.setAttribute("mediator", mediator); //$NON-NLS-1$
    	return mediator;
    }
    
    @Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName){
    	// Only the request parameters are logged, at debug level; param and response are not used.
    	String repositoryId = request.getParameter("repositoryId");
  		Logger.logDebug(this, methodName, request,"Request Parameter: repositoryId = " + repositoryId);
  		String id = request.getParameter("id");
  		Logger.logDebug(this, methodName, request,"Request Parameter: id = " + id);
  		String itemId = request.getParameter("itemId");
  		Logger.logDebug(this, methodName, request,"Request Parameter: itemId = " + itemId);//$NON-NLS-1$
  	}
}
