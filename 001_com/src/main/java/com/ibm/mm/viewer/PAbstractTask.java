package com.ibm.mm.viewer;

/**
 * Defines an abstract task that can be put on the Task Manager
 * for execution. 
 *
 */
abstract class PAbstractTask implements CMBViewerTask
{

    private PTaskManager taskManager;
    /**
     * The private no-argument constructor forces every subclass to supply a task manager.
     */
    private PAbstractTask() {}
    public PAbstractTask(PTaskManager manager)
    {
        this.taskManager = manager;
    }

    /**
     * Gets the task manager associated with the task.
     */
    PTaskManager getManager()
    {
        return taskManager;
    }

    /**
     * Executes the task.
     */
    public abstract boolean doIt();

    /**
     * Undoes the task.
     */
    public abstract boolean undoIt();

    /**
     * Gets the task description.
     */
    public abstract String getDescription();
} // end abstract class PAbstractTask
