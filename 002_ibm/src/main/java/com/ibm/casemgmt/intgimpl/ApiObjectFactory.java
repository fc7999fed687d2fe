/*
 * Turns a CmTask into an API task object by asking registered handlers in order. The static block
 * loads each class in HANDLER_CLASSES by name, which runs that class's static code so it can
 * register a handler; if a class is missing, this class fails to initialize with an
 * IllegalStateException. Handlers are kept in descending class depth, so deeper handlers are tried
 * first. Both public methods lock the same list.
 */
package com.ibm.casemgmt.intgimpl;

import com.filenet.api.core.CmTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for creating API task objects from CM tasks. The class registers task
 * type handlers during static initialization and therefore does not expose
 * initialize() or destroy() methods for lifecycle management.
 *
 */
public final class ApiObjectFactory {
    private static final String API_PACKAGE_NAME = "com.ibm.casemgmt.api";
    private static final String[] HANDLER_CLASSES = {
        "com.ibm.casemgmt.api.tasks.DynamicTask",
        "com.ibm.casemgmt.api.tasks.Task"
    };

    public interface TaskHandler {
         int getClassDepth();
         boolean handlesCmTask(CmTask cmTask);
         Object initializeFromCmTask(CmTask cmTask);
    }

    private static final List<TaskHandler> taskHandlers = new ArrayList<TaskHandler>();

    static {
        // Make sure all the case management task handlers get registered.
        for (String className : HANDLER_CLASSES) {
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts before the first handler with a smaller depth, so equal depths keep registration
     * order. Example: with depths [2, 1], adding 1 gives [2, 1, 1], and adding 3 gives [3, 2, 1].
     */
    public static void registerTaskHandler(TaskHandler taskHandler) {
        synchronized (taskHandlers) {
            for (int pos = 0; pos < taskHandlers.size(); pos++) {
                TaskHandler curTaskHandler = taskHandlers.get(pos);
                if (taskHandler.getClassDepth() > curTaskHandler.getClassDepth()) {
                    taskHandlers.add(pos, taskHandler);
                    return;
                }
            }
            taskHandlers.add(taskHandler);
        }
    }

    /**
     * The first handler whose handlesCmTask returns true builds the result. It throws
     * IllegalStateException if no handler matches or if the matching one returns null.
     */
    public static Object initializeTaskFromCmTask(CmTask task) {
        synchronized (taskHandlers) {
            Object initTask = null;

            for (TaskHandler th : taskHandlers) {
                if (th.handlesCmTask(task)) {
                    initTask = th.initializeFromCmTask(task);
                    break;
                }
            }

            if (initTask == null)
                throw new IllegalStateException();

            return initTask;
        }
    }

    /**
     * The private constructor blocks instances, so only the static methods are used.
     */
    private ApiObjectFactory() { }
}
