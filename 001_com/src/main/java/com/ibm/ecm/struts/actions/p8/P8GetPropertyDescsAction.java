/*
 * Returns property descriptions for each class named in the comma-separated objectType parameter,
 * keyed by name on a P8PropertyDescsMediator. validateRequest requires objectType to contain
 * "document" or "folder". executeAction fetches each ClassDescription from the connection's object
 * store and picks one of three P8Util.getPropertyDescriptions calls based on systemPropertiesOnly
 * and operator. Each list then passes through getFilteredList, which drops hidden or unselectable
 * properties. The mediator is written in a finally block, so a response goes out even when a fetch
 * fails.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8PropertyDescsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * P8GetPropertyDescsAction returns the property descriptions of the requested object types.
 */

public class P8GetPropertyDescsAction extends P8BaseAction {

    protected BaseMediator createMediator(HttpServletRequest request) {
        P8PropertyDescsMediator propertyDescsMediator = new P8PropertyDescsMediator(request, getResources(request), request.getLocale());
        return propertyDescsMediator;
    }
    
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        // sets the encoding to be used in the request
        if (request.getCharacterEncoding() == null) {
            // UTF-8 is applied only when the client declared no encoding.
            request.setCharacterEncoding("UTF-8");
        }
        
        // get the P8PropertyDescsMediator
        P8PropertyDescsMediator propertyDescsMediator = (P8PropertyDescsMediator) getMediator(request);

        // Connect to the P8 server
        P8Connection connection = getConnection(request);
        
        try {
            // get the request parameters
            String objectTypes = request.getParameter("objectType");
            // Lower-casing means both the names passed to fetchInstance and the mediator keys are
            // lower-case, e.g. "Document,Folder" gives keys "document" and "folder".
            objectTypes = objectTypes != null ? objectTypes.trim().toLowerCase() : objectTypes;
            // Defaults to false when the parameter is absent.
            boolean systemPropsOnly = getBooleanRequestParameter(request, "systemPropertiesOnly", false);
	    
            String mode = request.getParameter("operator");
            		   	
            // display the parameter
            Logger.logInfo(this, methodName, request, "systemPropsOnly= " + systemPropsOnly);

            // Get the ClassDescription for each requested object type
            ObjectStore objectStore = connection.getObjectStore();
            // A null objectType never reaches here, because validateRequest rejects it. Elements
            // keep surrounding spaces until the trim below, so "document, folder" yields
            // "document" and "folder".
            String[] types = objectTypes.split(",");
            for (String objectType : types) {
            	objectType = objectType.trim();
                ClassDescription classDescription = 
                    Factory.ClassDescription.fetchInstance(objectStore, objectType, null);
    
                List<PropertyDescription> props = null;
                Logger.logInfo(this, methodName, request, "classDescription = " + classDescription);
	    
                // set the properties on the mediator.
                if (systemPropsOnly) {
                    // systemPropertiesOnly takes precedence, so the operator parameter is ignored
                    // when it is true.
                    props = P8Util.getPropertyDescriptions(classDescription, false, true, false, systemPropsOnly, true, true, connection);
                    props = getFilteredList(props);
                    propertyDescsMediator.setPropDescs(objectType, props);						    	
                } else if(mode!=null && mode.equalsIgnoreCase("all")){
                	props = P8Util.getPropertyDescriptions(classDescription, true, true, true, false, true, true, connection);
                	props = getFilteredList(props);
                	propertyDescsMediator.setPropDescs(objectType, props);
                	// also set a second list under the "only" prefixed key
                	props = P8Util.getPropertyDescriptions(classDescription, false, true, true, false, true);
                	props = getFilteredList(props);
                	propertyDescsMediator.setPropDescs("only"+objectType, props);
                } else {
                	// properties of the object 
                	props = P8Util.getPropertyDescriptions(classDescription, true, true, true, false, true);
                	props = getFilteredList(props);
                	propertyDescsMediator.setPropDescs(objectType, props);
                }
            }
        } catch (Exception e) {
            // No error message is added to the mediator; only the request flag is set. Lists
            // already stored for earlier types stay on the mediator and are still written.
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
            setRequestHasErrors(request, true);
        } finally {
            // make sure the mediator is called to write out the data
            writeJSONMediator(request, response);
        }
        
        Logger.logExit(this, methodName, request);
    }

	/**
	 * Keeps the input order and returns a new list; a null input list would throw.
	 */
	private static List<PropertyDescription> getFilteredList(List<PropertyDescription> propDescs) throws Exception{
		List<PropertyDescription> results = new ArrayList<PropertyDescription>();
		for (PropertyDescription propDesc:propDescs) {

		    // keep properties that are not hidden and are selectable
		    if(propDesc.get_IsHidden() || !propDesc.get_IsSelectable() ) {
		    	// if hidden or not selectible, only keep it in CmThumbnails case
		        if(propDesc.get_SymbolicName().equals("CmThumbnails")) {
		        	// CmThumbnails is the one property kept even when hidden or not selectable.
		        	results.add(propDesc);
		        }
		    } else {
			results.add(propDesc);
		    }
		}
		
		return results;
	}
	
    /**
     * The check looks for a substring of the lower-cased value, so "Folder" or "document,folder"
     * passes, while "item" fails with the same null-parameter error key as a missing value.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

        String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);
        
        getResources(request);
        
        // get the base mediator
        BaseMediator baseMediator = getMediator(request);
        
        // get the request parameters needed
        String appName = request.getParameter("application");
        String desktopName = request.getParameter("desktop");
        String objectType = request.getParameter("objectType");
        objectType = objectType != null ? objectType.trim().toLowerCase() : objectType;
        
        // display parameters as debug info
        Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);
        Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);
        
        // check for null parameters
        if (objectType == null || (objectType.indexOf("document") == -1 && objectType.indexOf("folder") == -1)) {
            baseMediator.addError("error.parm.null", "objectType");
            setRequestHasErrors(request, true);
        }
        
        Logger.logExit(this, methodName, request);
        
        // return false if there is any error
        return !getRequestHasErrors(request);
    }

    /**
     * Nothing extra is logged on failure for this action.
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
        //do nothing
    }
}
