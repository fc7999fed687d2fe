/*
 * Answers a request for a folder's search criteria after recording the caller's current attribute
 * values from the JSON request body and a form type taken from the optional context parameter.
 * validateRequest rejects the call unless repositoryId and template_name are present, and
 * createMediator supplies the ODCriteriasMediator that executeAction fills in. executeAction opens
 * the named folder while holding the server's lock. For the search form it stores the full
 * criteria and folder description; for any other form it stores the criteria names in display
 * order. It writes the mediator as JSON on every path, including after an error.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODCriteriasMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class retrieves the dependent and independent attribute
 * values.
 */
public class ODGetDependentAttributeInfoAction extends ODBaseAction {
    /**
     * This method retrieves the dependent and independent searchable fields
     * from OnDemand server depending on the search fields that are being passed in the request 
     */    
    public void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // Request parameters are logged at info level on every call, not only on failure.
        logFDC(request, response, null, methodName);
        
        // get the folder name from the request
        String folderName = request.getParameter("template_name");
        
        // get the criterias mediator from the request
        ODCriteriasMediator mediator = (ODCriteriasMediator)getMediator(request);
        mediator.setFolderName(folderName);

        //check the context to see which form to use
        String formType = null;
        // The context parameter is optional JSON whose action member picks the form: addItem maps
        // to odImport and search maps to search. Any other action, or a missing or unparsable
        // context, leaves formType null.
        String context = request.getParameter("context");
        Logger.logDebug(this, methodName, request, "context: " + context);
        if (context != null && !context.isEmpty()) {
        	try {
        		JSONObject jsonContext = (JSONObject)JSONObject.parse(context);
        		String action = (String)jsonContext.get("action");
        		if (action != null) {
        			if (action.equals("addItem")) {
        				formType = "odImport";
        			} else if (action.equals("search")) {
        				formType = "search";
        			}
        		}
        	} catch(Exception e) {
        		// A malformed context is only logged, and processing continues with a null form
        		// type.
        		Logger.logError(this, methodName, request, e);
        	}
        }
        mediator.setFormType(formType);
        
        // Get the current criteria values from the request body.
        JSONObject jsonAttributeValues = (JSONObject)JSONObject.parse(readJSON(request));
        // Each top-level member of the body becomes a current value under its own name. A JSON
        // array is handed over as an Object[], so a key with ["A","B"] is stored as a two-element
        // array, while a scalar is stored as it is.
        Iterator<Map.Entry<String, Object>> i = jsonAttributeValues.entrySet().iterator();
        while (i.hasNext()) {
        	Map.Entry<String, Object> e = i.next();
        	String key = e.getKey();
        	Object value = jsonAttributeValues.get(key);
        	if (value instanceof JSONArray) {
        		JSONArray jsonValueArray = (JSONArray)value;
        		mediator.addCurrentValue(key, jsonValueArray.toArray(new Object[jsonValueArray.size()]));
        	} else {
        		mediator.addCurrentValue(key, value);
        	}
        }

        
        // A fresh lock object stands in when no server connection exists, so the synchronized
        // blocks below always have a non-null monitor, though it then excludes no other request.
        Object syncObj = new Object();
        
        // folder object
        ODFolder folder = null;
        
        try
        {
            ODServer server = getConnection(request);
            mediator.setServer(server);
            // access to the server is synchronized
            if (server != null)
                syncObj = server;
            synchronized (syncObj)
            {
                /*************************************/
                // open the OnDemand folder
                /*************************************/
                folder = openFolder(request, server, folderName);
        
                // Only the search form loads the full criteria and the folder description. The
                // import form and a null form type get the criteria names in display order
                // instead.
                if (formType == "search") {
                	//get the search info from the folder
                	mediator.setCriterias(folder.getCriteria());
                	mediator.setFolderDescription(folder.getDescription());
                } else {
                
                    // build a vector of attribute names in display order
                    ArrayList queryOrderNamesList = folder.getCriteriaDisplayOrder();
                    // The display-order list is copied into a Vector so its names can be passed
                    // on, in the same order, as the Enumeration that elements() returns.
                    Vector queryOrderFolders = new Vector(queryOrderNamesList.size());
                    for (int j = 0; j < queryOrderNamesList.size(); j++)
                        queryOrderFolders.add(queryOrderNamesList.get(j));
                    Logger.logDebug(this, methodName, request, "Finished building display criteria list");
        
                    mediator.setCriterias(queryOrderFolders.elements());
                }
            }
        } catch (Exception e) {
            Logger.logError(this, methodName, request, e);
            
            // For the two ODException error ids checked here, the user sees the opensearchnotfound
            // message naming the folder, escaped for HTML. Every other failure reports the
            // exception's own message.
            if (e instanceof ODException
                    && (((ODException)e).getErrorId() == 2152 || ((ODException)e).getErrorId() == 2113)) {
                
                // Ampersands are escaped first so the entities added next are not escaped again.
                // For example, "a<b&c" becomes "a&lt;b&amp;c".
                String cleansedFolderName = folderName.replaceAll("&","&amp;")
                                                      .replaceAll("<","&lt;")
                                                      .replaceAll(">", "&gt;");
                
                mediator.addError("error.exception.opensearchnotfound", cleansedFolderName);
            } else {
                mediator.addError("error.exception.general", e.getMessage());
            }
        } finally {
            // The response is written inside the finally block, under the same lock, so errors
            // added above still reach the client. The folder is closed only after the mediator has
            // been serialized.
            synchronized (syncObj) {
                writeJSONMediator(request, response);
                if (folder != null) {
                	folder.close();
                }
            }
        }

        Logger.logExit(this, methodName, request);
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // Check for empty parms
        String param;
        // Each listed parameter is rejected when it is missing, blank after trimming, or the
        // literal text "null". Every failure is added before the result is returned, so both
        // parameters can be reported at once.
        String[] paramNames = { "repositoryId", "template_name" };
        BaseMediator baseMediator = getMediator(request);

        // parameters that can't be null
        for (int i = 0; i < paramNames.length; i++)
        {
            param = request.getParameter(paramNames[i]);
            if (param == null || param.trim().isEmpty() || param.equals("null") )
            {
                baseMediator.addError("error.parm.null", paramNames[i]);
                setRequestHasErrors(request, true);
            }
        }
        
        return !getRequestHasErrors(request);
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // The mediator is returned without being stored as the "mediator" request attribute.
        return new ODCriteriasMediator(request, getResources(request), request.getLocale());
    }
    
    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
            String methodName)
    {
        Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + request.getParameter("repositoryId"));
        Logger.logInfo(this, methodName, request, "Request Parameter: template_name = " + request.getParameter("template_name"));
        
    }
}
