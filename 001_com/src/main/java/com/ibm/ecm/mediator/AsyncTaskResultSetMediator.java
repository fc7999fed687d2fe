/*
 * Base mediator that turns a JSONArray of task records into the JSON object a task table consumes.
 * toJSONObject adds to the parent's object the rows, the columns (left out for a continuation), a
 * fixed page size, any continuation data and the sort settings. Subclasses override the two
 * builders and reuse addAttribute, buildColumnProperty and the status and time helpers. Each
 * attribute is a four-element array: value, data type, a null choice list, and the display value.
 * Set the content list, flags and an optional P8 connection before toJSONObject, because nothing
 * is read earlier.
 */
package com.ibm.ecm.mediator;

import com.filenet.api.security.User;
import com.ibm.ecm.extension.PluginAsyncTaskType;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.task.Constants;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONTableView;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.TaskManagerUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class AsyncTaskResultSetMediator extends ResultSetMediator {
    
    static final long serialVersionUID = 13L;

    /**
     * When true, toJSONObject sends rows without column definitions.
     */
    protected boolean isContinuation = false;
    /**
     * This field is private, so each subclass that resolves user names keeps its own connection
     * field.
     */
    private P8Connection connection = null;
    
    /**
     * These defaults mean ascending order on column index 5. They are sent unchanged in every
     * toJSONObject result.
     */
    public int sortDirection = 1;
    public int sortIndex = 5;
    
    /**
     * While this is null, every row builder returns an empty array.
     */
    protected JSONArray contentList = null;
    
    /**
     * When true, buildTableColumns adds a repeat-cycle column.
     */
    protected boolean isRecurringDisplay = false;
    
    /**
    *  XXX: The specific data type for a group value in this search.
    */
    public static final String DATATYPE_GROUP = "xs:group";
    /**
     * XXX: The specific data type for a user value in this search.
     */
    public static final String DATATYPE_USER = "xs:user";
    /**
     * XXX: The specific data type for a string value in this search.
     */
    public static final String DATATYPE_STRING = "xs:string";
    /**
     * XXX: The specific data type for a long value in this search.
     */
    public static final String DATATYPE_LONG = "xs:long";
    /**
     * XXX: The specific data type for a Boolean value in this search.
     */
    public static final String DATATYPE_BOOLEAN = "xs:boolean";
    /**
     * XXX: The specific data type for a double value in this search.
     */
    public static final String DATATYPE_DOUBLE = "xs:double";
    /**
     * XXX: The specific data type for a timestamp value in this search.
     */
    public static final String DATATYPE_TIMESTAMP = "xs:timestamp";
    
    /**
     * The data type for a time value in this search.
     */
    public static final String DATATYPE_TIME = "xs:time";
    
    public AsyncTaskResultSetMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
        super(request, messageResources, locale);
    }  
    
    public void setContentList(JSONArray contentList) {
        this.contentList = contentList;
    }
    
    public void setIsRecurringDisplay(boolean isRecurringDisplay) {
        this.isRecurringDisplay = isRecurringDisplay;
    }
    
    /**
     * Returns the index of the column to sort on.
     * 
     * @return sort index
     */
    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Sets the index of the column to first sort on.
     * 
     * @param sortIndex
     */
    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Returns 1 if the sort order is ascending, -1 if the sort order is
     * descending.
     * 
     * @return sort direction
     */
    public int getSortDirection() {
        return sortDirection;
    }

    /**
     * Sets the sort order. 1 for ascending, -1 for descending.
     * 
     * @param sortDirection
     */
    public void setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
    }

    public void setP8Connection(P8Connection connection) {
        this.connection = connection;
    }

    /**
     * The value goes into a new four-slot array stored under the given name. A second call with
     * the same name replaces the earlier entry.
     */
    public void addAttribute(JSONObject attributesJSON, String name, Object value, String dataType, String displayName) {
        JSONArray attributeJSON = new JSONArray();
        attributeJSON.add(value);
        attributeJSON.add(dataType);
        attributeJSON.add(null); // choice list
        attributeJSON.add(displayName);

        attributesJSON.put(name, attributeJSON);
    }
    
    /**
     * Timestamp values must be Long epoch milliseconds; for example, 0L becomes the Date at the
     * epoch and is then formatted by DateUtil as an ISO string. A null timestamp stays null. Other
     * data types pass the value through unchanged, and the display value is always null.
     */
    public void addAttribute(JSONObject attributesJSON, String name, Object value, String dataType) {
        if(dataType.equals(DATATYPE_TIMESTAMP)){
            if(value!=null){
                Date date=new Date((Long)value);
                value = DateUtil.getISODateString(date, true);
            }      
        }
        addAttribute(attributesJSON,name, value, dataType,null);
    }

    
    /**
     * Creates a JSONObject from this object.
     * 
     * @return JSONObject
     */
    @Override
    public JSONObject toJSONObject() {
        // Any exception from the builders is logged and swallowed. The caller then gets the
        // parent's object with only the keys added before the failure, so a failure in building
        // rows leaves out every later key as well.
        final String METHODNAME = "toJSONObject";
        Logger.logEntry(this, METHODNAME, request);
        JSONObject jsonObject = super.toJSONObject();
        try {
            // rows
            jsonObject.put("rows", buildTableRows());
            // columns
            if (!isContinuation) {
                jsonObject.put("columns", buildTableColumns());
            }
            // The page size is 200 no matter how many rows were built.
            jsonObject.put("pageSize", 200);
            if (getContinuationData() != null) {
                jsonObject.put("continuationData", getContinuationData());
            }
            jsonObject.put("sortIndex", getSortIndex());
            jsonObject.put("sortDirection", getSortDirection());
        } catch (Exception e) {
            Logger.logError(this, METHODNAME, request, e);
        }
        Logger.logExit(this, METHODNAME, request);
        return jsonObject;
    }


    /**
     * Magazine view columns are not supported; returns an empty array.
     * 
     * @param detailsStructure
     * @return JSONArray
     */
    @Override
    protected JSONArray buildMagazineViewColumns(JSONObject detailsStructure) {
        // An empty array means no magazine-view columns are offered.
        return new JSONArray();
    }
    
    /**
     * Handle buildTableRows. Builds a row for each task in the content list
     * that has a task request.
     * 
     * @return JSONArray
     * @throws Exception 
     */
    @Override
    protected JSONArray buildTableRows() throws Exception {
        // A record gets a row only if it has a taskRequest string, so the rows array can be
        // shorter than the content list.
        JSONArray tasksJSON = new JSONArray();
        JSONObject task;
        JSONObject rowJSON;
        JSONObject attributesJSON;
        Map<String, PluginAsyncTaskType> pluginAsyncTypes;
        JSONObject taskSecurityRoles = TaskManagerUtil.getTaskManagerRoles(request);
        
        if (contentList != null){
            // The plugin task types are looked up once for each build, and only when there is
            // content. They are keyed by handler class.
            pluginAsyncTypes = PluginUtil.getAsyncTaskTypes(request);

            for (int i=0; i<contentList.size(); i++) {
                task = (JSONObject)contentList.get(i);
                rowJSON = new JSONObject();
                rowJSON.put("id", String.valueOf(task.get("taskId")));
                rowJSON.put("name", task.get("name"));
                
                attributesJSON = new JSONObject();
                
                JSONObject taskRequest;
                String taskRequestString = (String)task.get("taskRequest");
                if (taskRequestString != null) {
                    // A malformed taskRequest makes parse throw, which aborts the whole build
                    // rather than skipping the record.
                    taskRequest = JSONObject.parse((String)task.get("taskRequest"));
                    
                    // A handler class with no registered plugin type gives a null taskTypeName,
                    // while type still holds the raw handler class.
                    PluginAsyncTaskType pluginAsyncTaskType = pluginAsyncTypes.get(task.get("handlerClass"));
                    addAttribute(attributesJSON, "type", task.get("handlerClass"), DATATYPE_STRING);
                    addAttribute(attributesJSON, "taskTypeName", pluginAsyncTaskType != null?pluginAsyncTaskType.getName(locale):null, DATATYPE_STRING);
                    addAttribute(attributesJSON, "status", getTaskStatus(((Long)task.get("status"))), DATATYPE_LONG, getTaskStatusDisplay(((Long)task.get("status"))));
                    addAttribute(attributesJSON, "description", task.get("description"), DATATYPE_STRING);
                    addAttribute(attributesJSON, "name", task.get("name"), DATATYPE_STRING);

                    addAttribute(attributesJSON, "startTime", task.get("startTime"), DATATYPE_TIMESTAMP);
                    // The scheduled start and end come from the parsed request, not the record.
                    // Like the other timestamps, they must be Longs.
                    addAttribute(attributesJSON, "scheduledStartTime", taskRequest.get("startDateTime"), DATATYPE_TIMESTAMP);
                    addAttribute(attributesJSON, "endTime", task.get("stopTime"), DATATYPE_TIMESTAMP);
                    addAttribute(attributesJSON, "scheduledEndTime", taskRequest.get("endDateTime"), DATATYPE_TIMESTAMP);
                    
                    String createdBy = (String)task.get("createdBy");
                    if (connection != null && createdBy != null) {
                        synchronized (connection) {
                            User user = connection.retrieveUser(createdBy);
                            addAttribute( attributesJSON, "createdBy", user.get_DisplayName(), DATATYPE_STRING );
                        }
                    } else {
                        addAttribute(attributesJSON, "createdBy", createdBy, DATATYPE_STRING);
                    }
                    addAttribute(attributesJSON, "createdByShortName", createdBy, DATATYPE_STRING);
                    
                    // The repeat cycle keeps its raw millisecond value, and getTimeDisplay
                    // supplies the display form.
                    addAttribute(attributesJSON, "repeatCycle", task.get("repeatCycle"), DATATYPE_LONG, getTimeDisplay(task.get("repeatCycle")));
                    addAttribute(attributesJSON, "handlerClass", task.get("handlerClass"), DATATYPE_STRING);
                    
                    String requestor = (String)task.get("requestor");
                    if (connection != null && requestor != null) {
                        synchronized (connection) {
                            User user = connection.retrieveUser(requestor);
                            addAttribute( attributesJSON, "requestor", user.get_DisplayName(), DATATYPE_STRING );
                        }
                    } else {
                        addAttribute(attributesJSON, "requestor", requestor, DATATYPE_STRING);
                    }
                    addAttribute(attributesJSON, "requestorShortName", requestor, DATATYPE_STRING);
                    
                    addAttribute(attributesJSON, "specificTaskRequest", task.get("specificTaskRequest"), DATATYPE_STRING);
                    addAttribute(attributesJSON, "totalCount", task.get("totalCount"), DATATYPE_LONG);
                    addAttribute(attributesJSON, "successCount", task.get("successCount"), DATATYPE_LONG);
                    
                    addAttribute(attributesJSON, "mode", (Long)task.get("taskMode"), DATATYPE_LONG);
                    // A missing taskMode makes the unboxing here throw. isRecurring is true only
                    // for the interval and calendar action modes.
                    addAttribute(attributesJSON, "isRecurring", ((Long)task.get("taskMode")).longValue() == Constants.TASK_INTERVAL_ACTION ||
                            ((Long)task.get("taskMode")).longValue() == Constants.TASK_CALENDAR_ACTION, DATATYPE_BOOLEAN);
                    // Timer information is optional; without it the row has no nextScheduledTime
                    // or timeRemaining attributes. Both values go through the timestamp
                    // conversion, so they must be Long milliseconds.
                    JSONObject timerInfo = (JSONObject)taskRequest.get("timerInformation");
                    if (timerInfo != null) {
                        if (timerInfo != null) {
                            addAttribute(attributesJSON, "nextScheduledTime", timerInfo.get("nextTimeOut"), DATATYPE_TIMESTAMP);
                            addAttribute(attributesJSON, "timeRemaining", timerInfo.get("timeRemaining"), DATATYPE_TIMESTAMP);
                        }
                    }
                    
                    // Task admins count as task users. Both flags must be present Booleans, or the
                    // unboxing throws.
                    boolean isTaskUser = ((Boolean)taskSecurityRoles.get("isTaskUser")).booleanValue() || ((Boolean)taskSecurityRoles.get("isTaskAdmin")).booleanValue();
                    rowJSON.put("privTaskUserPermission", isTaskUser);
                    rowJSON.put("privTaskAdminPermission", taskSecurityRoles.get("isTaskAdmin"));
                    rowJSON.put("privTaskAuditorPermission", taskSecurityRoles.get("isTaskAuditor"));
                     
                    if (Logger.isDebugLogged())
                        Logger.logDebug(this, "buildTableRows", request, task.serialize());

                    rowJSON.put("attributes", attributesJSON);

                    tasksJSON.add(rowJSON);
                }
             }
        }
        return tasksJSON;
   
    }
    
    /**
     * Handle buildTableColumns
     * 
     * @return Serialized JSONObject with table columns
     * @throws Exception 
     */
    @Override
    protected JSONObject buildTableColumns() throws Exception {
    	
    	final String methodName = "buildTableColums"; //$NON-NLS-1$
    	Logger.logEntry(this, methodName, request);

    	JSONTableView tableView = new JSONTableView();
 	    JSONTableView.ColumnSet columnSet = tableView.createColumnSet();
 	    
 	    // Columns are added in this order: type, name, description, creator (under the user
 	    // label), status, start, end, and then the repeat cycle if it is enabled. Only type is not
 	    // sortable.
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.type"), 
 	    		"type", false, "AsyncTaskViewDecorator.typeDecorator")); 
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.name"), 
 	    		"name"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.description"), 
 	    		"description"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.user"), 
 	    		"createdBy"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.status"), 
 	    		"status", true, "AsyncTaskViewDecorator.statusDecorator"));

 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.startTime"), 
 	    		"startTime"));
 	    
 	    columnSet.addColumnProperty(buildColumnProperty(
 	    		messageResources.getMessage(getLocale(), "taskManager.column.endTime"), 
 	    		"endTime"));
 	    
 	    // The repeat-cycle column appears only for a recurring display, so its position after the
 	    // end-time column depends on that flag.
 	    if (isRecurringDisplay) {
 	        columnSet.addColumnProperty(buildColumnProperty(
 	                messageResources.getMessage(getLocale(), "taskManager.column.repeatCycle"), 
 	                "repeatCycle"));  
 	    }
 	    
 	    Logger.logExit(this, methodName, request);
    	return tableView.toJson();
    }

    /**
     * Builds a column property map.
     * 
     * @param displayName column name
     * @param symbolicName item attribute
     * @param sortable whether the column can be sorted
     * @param decorator decorator name (optional)
     * @param cellValue cellValue attribute (optional)
     * @return column property
     */
    protected Map<String,Object> buildColumnProperty(String displayName, String symbolicName, boolean sortable, String decorator, String cellValue) {
 	  Map<String,Object> propertyMap = new HashMap<String,Object>();
 	  propertyMap.put("name", displayName);
      // Description, type and eventInfo get fixed widths. Every other column is sized from its
      // display name by calculateWidth.
      if (symbolicName.equals("description")) {
          propertyMap.put("width", "26em");
      } 
      else if (symbolicName.equals("type")) {
          propertyMap.put("width", "17em");
      }
      else if (symbolicName.equals("eventInfo")) {
          propertyMap.put("width", "30em");
      }
      else
          propertyMap.put("width", calculateWidth(displayName));
 	  // Both field and columnName are set to the symbolic name, which must match the attribute key
 	  // used in the rows.
 	  propertyMap.put("field", symbolicName);
 	  propertyMap.put("columnName", symbolicName);
 	  propertyMap.put("sortable", sortable);
      // Keys for the decorator and the cell widget are added only when their arguments are
      // non-null, so the defaults leave them out.
      if (decorator != null)
          propertyMap.put("decorator", decorator);
      
 	  if (cellValue != null) {
 	     propertyMap.put("widgetsInCell", true);
 	     propertyMap.put("setCellValue", cellValue);
 	  }
 	  return propertyMap;
 	}

    /**
     * This overload leaves out the cell value, so no widgets-in-cell keys are set.
     */
    protected Map<String,Object> buildColumnProperty(String displayName, String symbolicName, boolean sortable, String decorator) {
    	return buildColumnProperty(displayName, symbolicName, sortable, decorator, null);
    }
    
    /**
     * This overload makes the column sortable with no decorator and no cell value.
     */
    protected Map<String,Object> buildColumnProperty(String displayName, String symbolicName) {
    	return buildColumnProperty(displayName, symbolicName, true, null);
    }

    /**
     * The width is the larger of the name length and 15, times 0.7, in em. For example, a
     * 6-character name is raised to 15, giving about "10.5em". A null name throws.
     */
    protected String calculateWidth(String name) {
    	double size = 15.0; // make 15 characters the minimum
    	
    	size = Math.max(name.length(), size);
    	size = (size * 0.7);
    	String width = formatSize(size) + "em";
    	return width;
    }
    
   	
 	/**
 	 * Format column size
 	 * @param val the unformatted column size
 	 * @return formatted size
 	 */
 	protected static String formatSize(final double val) {
 	   // Two decimal places are kept by truncating, not rounding; for example, 10.499 becomes 1049
 	   // and then "10.49". Double.toString always shows a decimal point, so 14 prints as "14.0".
 	   final int ix = (int)(val * 100);
 	   final double rounded = (double)ix / 100;
 	   return Double.toString(rounded);
 	}
 	
 	/**
 	 * Init, pending and started all read as in progress, and pausing and paused both read as
 	 * paused. A status outside the listed codes gives null. A null Long passed in by a caller
 	 * throws when it is unboxed.
 	 */
 	public String getTaskStatusDisplay(long status){
        if (status == Constants.TASK_STATUS_INIT || status == Constants.TASK_STATUS_PENDING || status == Constants.TASK_STATUS_STARTED) 
            return messageResources.getMessage(getLocale(), "taskManager.status.inProgress");
        else if (status == Constants.TASK_STATUS_PAUSING || status == Constants.TASK_STATUS_PAUSED)
            return messageResources.getMessage(getLocale(), "taskManager.status.paused");
        else if (status == Constants.TASK_STATUS_COMPLETED)
            return messageResources.getMessage(getLocale(), "taskManager.status.completed");
        else if (status == Constants.TASK_STATUS_FAILED)
            return messageResources.getMessage(getLocale(), "taskManager.status.failed");
        else if (status == Constants.TASK_STATUS_SCHEDULED)
            return messageResources.getMessage(getLocale(), "taskManager.status.scheduled");

        return null;
    }

    /**
     * Maps the task status to the status value used for display.
     * @param status the task status
     * @return the display status value
     */
    public String getTaskStatus(long status) {
        // This groups codes the same way as the display method: the in-progress codes collapse to
        // STARTED and pausing collapses to PAUSED. Every other code, including completed and
        // scheduled, is returned unchanged as a string.
        if (status == Constants.TASK_STATUS_INIT || status == Constants.TASK_STATUS_PENDING || status == Constants.TASK_STATUS_STARTED) 
            return String.valueOf(Constants.TASK_STATUS_STARTED);
        else if (status == Constants.TASK_STATUS_PAUSING || status == Constants.TASK_STATUS_PAUSED)
            return String.valueOf(Constants.TASK_STATUS_PAUSED);
        else if (status == Constants.TASK_STATUS_FAILED)
            return String.valueOf(Constants.TASK_STATUS_FAILED);
        else
            return String.valueOf(status);
    }
    
    /**
     * The value is split into days, hours and minutes, and seconds are dropped. For example,
     * 90061000 ms gives 1 day, 25 % 24 = 1 hour and 1501 % 60 = 1 minute, so "1 d, 1 h, 1 min". A
     * null value gives an empty string, and a value that is not a Long fails the cast.
     */
    public String getTimeDisplay(Object timeString) {
        if (timeString != null) {
            long time = ((Long)timeString).longValue();
            return String.format("%d d, %d h, %d min",TimeUnit.MILLISECONDS.toDays(time),
                    TimeUnit.MILLISECONDS.toHours(time) % 24,
                    TimeUnit.MILLISECONDS.toMinutes(time) % 60);
        }
        else return "";
    }
}
