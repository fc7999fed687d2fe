/*
 * Turns a list of audit-event JSON objects into the rows and column definitions of a task-manager
 * table. The base class's toJSONObject calls buildTableRows and buildTableColumns and adds paging
 * and sort keys. Each row carries the event's status, date, originator, message and type, and the
 * current request's task-role flags. Set the content list and, if wanted, a P8 connection before
 * toJSONObject runs, because both are read only then. When a connection is set, the originator is
 * shown by display name.
 */
package com.ibm.ecm.mediator;

import com.filenet.api.security.User;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class AsyncTaskAuditResultSetMediator extends AsyncTaskResultSetMediator {
    
    public static final long serialVersionUID = 18L;
    /**
     * The base class keeps its connection in a private field, so this class stores its own here.
     * The overridden setter fills only this field, and this class's row builder reads only this
     * field.
     */
    private P8Connection connection = null;
    
    public AsyncTaskAuditResultSetMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }

    @Override
    public void setP8Connection(P8Connection connection) {
        this.connection = connection;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.ecm.mediator.AsyncTaskResultSetMediator#buildTableRows()
     */
    @Override
    protected JSONArray buildTableRows() throws Exception {
        JSONArray auditsJSON = new JSONArray();
        JSONObject audit;
        JSONObject rowJSON;
        JSONObject attributesJSON;
        
        // The role flags are read once for each build and copied into every row. They come from
        // the request, not from the audit entries.
        JSONObject taskSecurityRoles = TaskManagerUtil.getTaskManagerRoles(request);
        
        // A null content list gives an empty rows array rather than an error.
        if (contentList != null){
            for (int i=0; i<contentList.size(); i++) {
                
                audit = (JSONObject)contentList.get(i);
                
                rowJSON = new JSONObject();
                // Both id and name come from the entry's "id". String.valueOf turns a missing id
                // into the text "null", not a JSON null.
                rowJSON.put("id", String.valueOf(audit.get("id")));
                rowJSON.put("name", String.valueOf(audit.get("id")));
                
                attributesJSON = new JSONObject();
                addAttribute(attributesJSON, "status", audit.get("status"), DATATYPE_STRING);
                // eventDate must be a Long of epoch milliseconds. The four-argument addAttribute
                // turns it into an ISO date string, and any other non-null type fails the cast.
                addAttribute(attributesJSON, "eventDate", audit.get("eventDate"), DATATYPE_TIMESTAMP);
                String originator = (String)audit.get("originator");
                // The lookup runs only when both a connection and an originator exist; otherwise
                // the raw originator string is stored. Synchronizing on the connection keeps
                // threads that share it from looking up users at the same time.
                if (connection != null && originator != null) {
                    synchronized (connection) {
                        User user = connection.retrieveUser(originator);
                        addAttribute( attributesJSON, "originator", user.get_DisplayName(), DATATYPE_STRING );
                    }
                } else {
                    addAttribute(attributesJSON, "originator", originator, DATATYPE_STRING);
                }
                // The short name is always the raw originator, even when "originator" holds the
                // resolved display name.
                addAttribute(attributesJSON, "originatorShortName", originator, DATATYPE_STRING);
                addAttribute(attributesJSON, "eventInfo", audit.get("eventInfo"), DATATYPE_STRING);
                addAttribute(attributesJSON, "eventType", audit.get("eventType"), DATATYPE_LONG);
                
                // These flags are copied as stored in the role object, so an absent key gives a
                // null value.
                rowJSON.put("privTaskUserPermission", taskSecurityRoles.get("isTaskUser"));
                rowJSON.put("privTaskAdminPermission", taskSecurityRoles.get("isTaskAdmin"));
                rowJSON.put("privTaskAuditorPermission", taskSecurityRoles.get("isTaskAuditor"));
                  
                // The whole source entry is serialized only when debug logging is on, so that cost
                // is not paid otherwise.
                if (Logger.isDebugLogged())
                    Logger.logDebug(this, "buildTableRows", request, audit.serialize());
    
                rowJSON.put("attributes", attributesJSON);

                auditsJSON.add(rowJSON);
            }
        }
        return auditsJSON;
   
    }
    
    /* (non-Javadoc)
     * @see com.ibm.ecm.mediator.AsyncTaskResultSetMediator#buildTableColumns()
     */
    @Override
    protected JSONObject buildTableColumns() throws Exception {
    	
    	final String methodName = "buildTableColums"; //$NON-NLS-1$
    	Logger.logEntry(this, methodName, request);

    	JSONTableView tableView = new JSONTableView();
 	    JSONTableView.ColumnSet columnSet = tableView.createColumnSet();
 	    
 	    // There are five columns, in this order: status, type, user, start time and message. The
 	    // two-argument overload makes each one sortable with no decorator, and the base class
 	    // fixes the eventInfo column at 30em.
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.status"), 
 	    		"status"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.type"), 
 	    		"eventType"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.user"), 
 	    		"originator"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.startTime"), 
 	    		"eventDate"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.message"), 
 	    		"eventInfo"));
 	    
 	    Logger.logExit(this, methodName, request);
    	return tableView.toJson();
    }
}
