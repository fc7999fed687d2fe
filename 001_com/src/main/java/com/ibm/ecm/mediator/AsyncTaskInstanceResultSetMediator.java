/*
 * Builds table rows for the runs of a single task, from a list of execution records. The task name
 * and type are set once by the caller and stamped on every row instead of being read from each
 * record. Each run's execution info is attached as parsed JSON when it parses and as plain text
 * otherwise. Raw status codes are mapped through the base class's getTaskStatus and
 * getTaskStatusDisplay. Call the setters and setContentList before the base class's toJSONObject,
 * which calls both builders here.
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

public class AsyncTaskInstanceResultSetMediator extends AsyncTaskResultSetMediator {
    
    public static final long serialVersionUID = 17L;


    /**
     * These values are shared by every row that one build produces.
     */
    private String taskType = null;
    private String taskName = null;
    /**
     * This connection is separate from the base class's private one, and only this class's row
     * builder uses it.
     */
    private P8Connection connection = null;

       
    public AsyncTaskInstanceResultSetMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }
    
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * The parameter is stored as the task name, which fills both the row "name" and the "name"
     * attribute.
     */
    public void setTaskName(String description) {
        this.taskName = description;
    }
    
    @Override
    public void setIsRecurringDisplay(boolean isRecurringDisplay) {
        this.isRecurringDisplay = isRecurringDisplay;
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
        JSONArray tasksJSON = new JSONArray();
        JSONObject task;
        JSONObject rowJSON;
        JSONObject attributesJSON;
        
        JSONObject taskSecurityRoles = TaskManagerUtil.getTaskManagerRoles(request);
        
        if (contentList != null){
            for (int i=0; i<contentList.size(); i++) {
                
                task = (JSONObject)contentList.get(i);
                
                rowJSON = new JSONObject();
                // The row id is the record's taskId, while the name is the shared task name, so
                // every row in the table has the same name.
                rowJSON.put("id", String.valueOf(task.get("taskId")));
                rowJSON.put("name", taskName);
                
                // taskExecutionInfo must be a String or absent; any other type fails this cast.
                // When it is absent the row gets no "results" key.
                String results = (String)task.get("taskExecutionInfo");
                if (results != null) {
                    try {
                        // If parsing fails, the exception is caught and the raw text is kept, so
                        // text that is not JSON never aborts the build. The same raw string is
                        // also stored below as the taskInstanceInfo attribute.
                        JSONObject json = JSONObject.parse(results);
                        rowJSON.put("results", json);
                    } catch (Exception exp) {
                        // The results could be plain text or could be a JSON object
                        rowJSON.put("results",results);    
                    }
                }
                
                attributesJSON = new JSONObject();
                
                // A missing status makes the Long unboxing throw. That aborts the whole build, and
                // toJSONObject then logs the error and returns the object without rows. The stored
                // value is the normalized code, and the display value is the localized label.
                addAttribute(attributesJSON, "status", getTaskStatus(((Long)task.get("status"))), DATATYPE_LONG, getTaskStatusDisplay(((Long)task.get("status"))));
                addAttribute(attributesJSON, "startTime", task.get("startTime"), DATATYPE_TIMESTAMP);
                // Both branches give the same value. A missing stopTime stays null and skips the
                // timestamp conversion.
                addAttribute(attributesJSON, "endTime", task.get("stopTime") != null ? task.get("stopTime") : null, DATATYPE_TIMESTAMP);

                String requestor = (String)task.get("requestor");
                if (connection != null && requestor != null) {
                    synchronized (connection) {
                        User user = connection.retrieveUser(requestor);
                        addAttribute( attributesJSON, "requestor", user.get_DisplayName(), DATATYPE_STRING );
                    }
                } else {
                    // With no connection, or no requestor, the raw requestor id is stored as the
                    // displayed value.
                    addAttribute(attributesJSON, "requestor", requestor, DATATYPE_STRING);
                }
                addAttribute(attributesJSON, "requestorShortName", requestor, DATATYPE_STRING);
                addAttribute(attributesJSON, "type", taskType, DATATYPE_STRING);

                addAttribute(attributesJSON, "name", taskName, DATATYPE_STRING);
                addAttribute(attributesJSON, "totalCount", task.get("totalCount"), DATATYPE_LONG);
                addAttribute(attributesJSON, "successCount", task.get("successCount"), DATATYPE_LONG);
                
                addAttribute(attributesJSON, "taskInstanceInfo", task.get("taskExecutionInfo"), DATATYPE_STRING);
                
                // A user holds the task-user permission if they are a task user or a task admin.
                // Both flags must be present Booleans, or the unboxing throws.
                boolean isTaskUser = ((Boolean)taskSecurityRoles.get("isTaskUser")).booleanValue() || ((Boolean)taskSecurityRoles.get("isTaskAdmin")).booleanValue();
                rowJSON.put("privTaskUserPermission", isTaskUser);
                // Unlike the audit and base rows, instance rows carry no auditor flag.
                rowJSON.put("privTaskAdminPermission", taskSecurityRoles.get("isTaskAdmin"));
                
                if (Logger.isDebugLogged())
                    Logger.logDebug(this, "buildTableRows", request, task.serialize());

                rowJSON.put("attributes", attributesJSON);

                tasksJSON.add(rowJSON);
             }
        }
        return tasksJSON;
   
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
 	    
 	    // The type column is not sortable and uses the type decorator. The status column below is
 	    // sortable and uses the status decorator. The other four columns take the two-argument
 	    // defaults.
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.type"), 
 	    		"type", false, "AsyncTaskViewDecorator.typeDecorator")); 
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.name"), 
 	    		"name"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.user"), 
 	    		"requestor"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.status"), 
 	    		"status", true, "AsyncTaskViewDecorator.statusDecorator"));

 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.startTime"), 
 	    		"startTime"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.endTime"), 
 	    		"endTime"));
 	    
 	    Logger.logExit(this, methodName, request);
    	return tableView.toJson();
    }
}
