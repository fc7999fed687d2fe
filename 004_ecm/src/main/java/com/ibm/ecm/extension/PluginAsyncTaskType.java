package com.ibm.ecm.extension;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plug-in task type. Status values are distinct powers of two from 2 to 256, with 8 unused;
 * subclasses supply a localized name and a handler class name.
 */
public abstract class PluginAsyncTaskType {
    
    /**
     * An initial status is assigned to the task.
     */
    public static long TASK_STATUS_INIT  = 2;
    
    /**
     * Request received to run, but processing has not started.
     */
    public static long TASK_STATUS_PENDING  = 4;
    
    /**
     * Processing of the task has started.
     */
    public static long TASK_STATUS_INPROGRESS  = 16;
    
    /**
     * The task ran to completion.
     */
    public static long TASK_STATUS_COMPLETED  = 32;
    /**
     * The task has been suspended.
     */
    public static long TASK_STATUS_PAUSED  = 64;
    
    /**
     * A problem has occurred.
     */
    public static long TASK_STATUS_FAILED  = 128;
    
    /**
     * The task is scheduled to run later.
     */
    public static long TASK_STATUS_SCHEDULED  = 256;
        
    
    public abstract String getName(Locale locale);
    
    /**
     * Defaults to the handler class name, so two task types with the same handler share an id
     * unless one overrides this.
     */
    public String getId() {
        return getClassHandlerName();
    }
    
    public String getTaskCreationDialogDijitClass() {
        return "ecm/widget/taskManager/BaseTaskCreationDialog";
    }
    
    public String getTaskInformationDijitClass() {
        return "ecm/widget/taskManager/BaseTaskInformationPane";
    }

    public abstract String getClassHandlerName();
    
    public String getIconClass() {
        return "";
    }
    
    /**
     * By default every task type can create instances of the task type. Subclasses can
     * override this method and return false if this is not true.
     * @return Always true.
     */
    public boolean canCreate() {
        return true;
    }
    
    public String getCategorization() {
        return "Navigator";
    }
    
    
    public Map<String, String> getAsyncTaskContextMenuDefinitions(){
        // Keys are the decimal text of each status, e.g. "128" for TASK_STATUS_FAILED, and every
        // status maps to the same menu name. A new map is built on each call.
        Map<String, String> menuMap = new HashMap<String, String>() {
            {
                put(String.valueOf(TASK_STATUS_INIT), "AsyncTaskContextMenu");
                put(String.valueOf(TASK_STATUS_PENDING), "AsyncTaskContextMenu");
                put(String.valueOf(TASK_STATUS_INPROGRESS), "AsyncTaskContextMenu");
                put(String.valueOf(TASK_STATUS_COMPLETED), "AsyncTaskContextMenu");
                put(String.valueOf(TASK_STATUS_PAUSED), "AsyncTaskContextMenu");
                put(String.valueOf(TASK_STATUS_FAILED), "AsyncTaskContextMenu");
                put(String.valueOf(TASK_STATUS_SCHEDULED), "AsyncTaskContextMenu");
              }
          };
        return menuMap;
    }
    
    public Map<String, String> getAsyncTaskInstanceContextMenuDefinitions(){
        // Same keys as the task menu map, all pointing to the instance context menu; override to
        // vary the menu per status.
        Map<String, String> menuMap = new HashMap<String, String>() {
            {
                put(String.valueOf(TASK_STATUS_INIT), "AsyncTaskInstanceContextMenu");
                put(String.valueOf(TASK_STATUS_PENDING), "AsyncTaskInstanceContextMenu");
                put(String.valueOf(TASK_STATUS_INPROGRESS), "AsyncTaskInstanceContextMenu");
                put(String.valueOf(TASK_STATUS_COMPLETED), "AsyncTaskInstanceContextMenu");
                put(String.valueOf(TASK_STATUS_PAUSED), "AsyncTaskInstanceContextMenu");
                put(String.valueOf(TASK_STATUS_FAILED), "AsyncTaskInstanceContextMenu");
                put(String.valueOf(TASK_STATUS_SCHEDULED), "AsyncTaskInstanceContextMenu");
              }
          };
        return menuMap;
    }
}
