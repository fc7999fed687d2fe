/*
 * Runs one stored task as CommonJ work and gives subclasses helpers to persist its status, local
 * state, audits, errors and batches through a shared entities mediator. run sets up a per-task log
 * file, repairs a missing status, calls the subclass's performTask unless a pause is already
 * requested, records any exception as a failure, and always closes the log file again. The batch
 * and subtask helpers run work either on the calling thread or on the CommonJ work manager with at
 * most a given number of items active at once. Between rounds of scheduling they poll shouldPause,
 * which combines the volatile stop flag with the pause state held by the mediator.
 */
package com.ibm.ecm.task.commonj.work;

import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.ResourcesLocator;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.TaskAudit;
import com.ibm.ecm.task.entities.TaskExecutionRecord;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;

import commonj.work.Work;
import commonj.work.WorkItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Subclasses supply performTask. A caller may set an execution record and raise the stop flag from
 * another thread while run is in progress.
 */
public abstract class BaseTask implements Work {

    /**
     * Looked up once in the constructor and passed to every processor and chain task this class
     * creates, so all of them use the same mediator.
     */
    private EntitiesMediator entitiesMediator;
    /**
     * Volatile so that a stop set by another thread through setStopFlag is seen by shouldPause
     * inside the scheduling loops.
     */
    private volatile boolean stopFlag;
    /**
     * Set by setupLogger at the start of run and cleared by closeupLogger at the end. Both stay
     * null when there is no log directory or the file could not be opened.
     */
    private Logger taskLogger;
    private FileHandler fileHandler;

    /**
     * This same object is injected into every batch processor. Status and local state changes made
     * here and by processors therefore act on one shared in-memory instance.
     */
    protected Task task;
    /**
     * A null directory means no per-task log file is written.
     */
    protected File logDirectory;
    /**
     * Stays null until setTaskExecutionRecord is called. Processors get whatever value is set when
     * they are created.
     */
    protected TaskExecutionRecord taskExecutionRecord;

    /**
     * Constructs a new instance.
     */
    public BaseTask(Task task, File logDirectory) throws IOException {
        TaskLogger.fine("BaseTask", "Constructor", "Construct BaseTask: task=" + task
                + ", logDirectory=" + logDirectory);
        this.task = task;
        this.logDirectory = logDirectory;
        // The mediator comes from the resource locator rather than from the caller. A task built
        // before the locator is ready would get whatever the locator returns at that moment.
        this.entitiesMediator = ResourcesLocator.getEntitiesMediator();
    }

    /**
     * Procedure to run the task.
     */
    @Override
    public void run() {
        try {
            this.setupLogger();
            // A null status is replaced with the started status and written to the store before
            // any work begins. The status is compared with null, so it is a wrapper type here.
            if (this.task.getStatus() == null) {

                TaskLogger.fine("BaseTask", "Constructor",
                        "Humm, not sure why the status is NULL.. In anyway resetting...");
                // 16 = processing
                this.task.setStatus(Constants.TASK_STATUS_STARTED);
                this.entitiesMediator.updateTask(task);
            }

            TaskLogger.fine("BaseTask", "run", "Enter run");
            // When a stop or a stored pause is already pending, performTask is skipped entirely.
            // The task keeps its current status and no error is recorded.
            if (!this.shouldPause()) {
                this.performTask();
            }
        } catch (Exception e) {
            TaskLogger.severe("BaseTask", "run", "Exception", e);
            // 128 = error status, 1 = general error code
            this.setTaskStatus(Constants.TASK_STATUS_FAILED);
            // Prefers the localized message and falls back to getMessage; both may be null.
            // setTaskStatus runs first, so if saving the failed status throws, this error record
            // is never added. The finally block still closes the log.
            this.entitiesMediator.addError(task.getId(), Constants.ERROR_TASK_PROCESSING_UNKNOWN,
                    e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage());

        } finally {
            TaskLogger.fine("BaseTask", "run", "Exit run");
            // Runs on success, failure and skip alike. The file handler is then never left
            // attached to the named logger after run returns.
            this.closeupLogger();
        }
    }

    /**
     * Returns null when the task has no notify info or the status is not one of the four handled
     * values. For example, with a task named X and the started status, the result is "Task X
     * started!".
     */
    public String getEmailNotificationContent(long status) {

        if (task.getNotifyInfo() != null) {
            if (status == Constants.TASK_STATUS_INIT)
                return "Task " + task.getName() + " accepted!";
            else if (status == Constants.TASK_STATUS_STARTED)
                return "Task " + task.getName() + " started!";
            else if (status == Constants.TASK_STATUS_FAILED)
                return "Task " + task.getName() + " failed!";
            else if (status == Constants.TASK_STATUS_COMPLETED)
                return "Task " + task.getName() + " completed!";
            else
                return null;
        } else {
            return null;
        }
    }

    /**
     * Uses the same status-to-text mapping and null cases as getEmailNotificationContent, so
     * subject and content come out as identical strings.
     */
    public String getEmailSubject(long status) {
        if (task.getNotifyInfo() != null) {
            if (status == Constants.TASK_STATUS_INIT)
                return "Task " + task.getName() + " accepted!";
            else if (status == Constants.TASK_STATUS_STARTED)
                return "Task " + task.getName() + " started!";
            else if (status == Constants.TASK_STATUS_FAILED)
                return "Task " + task.getName() + " failed!";
            else if (status == Constants.TASK_STATUS_COMPLETED)
                return "Task " + task.getName() + " completed!";
            else
                return null;
        } else {
            return null;
        }

    }

    /**
     * Actual procedure to fulfill the task - this must be implemented by each specific class.
     */
    public abstract void performTask();

    /**
     * Under CommonJ, true marks the work as long-running, so the work manager may give it its own
     * thread rather than a pooled one.
     */
    @Override
    public boolean isDaemon() {
        return true;
    }

    /**
     * Does nothing. Stopping a running task is done through setStopFlag, which shouldPause reads.
     */
    @Override
    public void release() {
    }

    public boolean isStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(boolean stopFlag) {
        this.stopFlag = stopFlag;
    }

    protected Logger getLogger() {

        // Make sure we return the correct logger
        // to handle task log and global log.
        return TaskLogger.get();
    }

    public Task getTask() {
        return task;
    }

    public String getHandlerClassName() {
        return this.task.getHandlerName();
    }

    /**
     * Unboxes the task's status, so a null status throws NullPointerException here. run replaces a
     * null status, so this is only safe to call after run has started.
     */
    public long getTaskStatus() {
        return this.task.getStatus();

    }

    public void setTaskExecutionRecord(TaskExecutionRecord execRecord) {
        this.taskExecutionRecord = execRecord;

    }

    /**
     * Fills a new audit from the mediator with the task's creator as originator, the current time,
     * and the task id, then stores it. The stored audit is returned so a caller can change it
     * later and pass it to updateAuditRecord. Mediator exceptions are not caught and reach the
     * caller. In that case the exit log shows null if getNewAudit itself failed.
     */
    protected TaskAudit addAuditRecord(String eventType, String eventAction, String status,
            String eventInfo) {
        TaskLogger.fine("BaseTask", "createAuditRecord", "Enter createAuditRecord: eventType=" + eventType
                + ", eventAction=" + eventAction + ", status=" + status + ", eventInfo=" + eventInfo);
        TaskAudit audit = null;
        try {
            audit = entitiesMediator.getNewAudit();
            audit.setOriginator(this.task.getCreatedBy());
            audit.setEventDate(new Timestamp(System.currentTimeMillis()));
            audit.setEventAction(eventAction);
            audit.setEventType(eventType);
            audit.setStatus(status);
            audit.setEventInfo(eventInfo);
            audit.setTaskID(task.getId());
            entitiesMediator.createAudit(audit);
            TaskLogger.fine("BaseTask", "createAuditRecord",
                    "Updated the audit ID " + audit.getId() + " for the task " + task.getId());

        } finally {
            TaskLogger.fine("BaseTask", "createAuditRecord", "Exit createAuditRecord: result=" + audit);
        }
        return audit;
    }

    protected void updateAuditRecord(TaskAudit audit) {
        TaskLogger.fine("BaseTask", "updateAuditRecord", "Enter updateAuditRecord: audit=" + audit);
        try {
            entitiesMediator.updateAudit(audit);
        } finally {
            TaskLogger.fine("BaseTask", "updateAuditRecord", "Exit updateAuditRecord");
        }
    }

    protected void addError(Long errorCode, String errorMessage) {
        TaskLogger.fine("BaseTask", "addError",
                "Enter addError: errorCode=" + errorCode + ", errorMessage=" + errorMessage);
        try {
            entitiesMediator.addError(task.getId(), errorCode, errorMessage);
        } finally {
            TaskLogger.fine("BaseTask", "addError", "Exit addError");
        }
    }

    /**
     * Records the exception under the generic unknown-processing error code, with the same message
     * fallback as run. It is logged under the method name run, so log lines from here look like
     * failures of run.
     */
    protected void addError(Exception exception) {
        TaskLogger.fine("BaseTask", "addError", "Enter addError: exception=" + exception);
        try {
            entitiesMediator.addError(task.getId(), Constants.ERROR_TASK_PROCESSING_UNKNOWN,
                    exception.getLocalizedMessage() != null ? exception.getLocalizedMessage()
                            : exception.getMessage());
            TaskLogger.severe("BaseTask", "run", "Exception", exception);
        } finally {
            TaskLogger.fine("BaseTask", "addError", "Exit addError");
        }
    }

    protected void addBatch(Long sequenceId, byte[] batchData) throws Exception {
        // The batch is stored under the task's creator and the task id. The caller's sequence id
        // keeps batches of one task ordered.
        entitiesMediator.addBatch(task.getCreatedBy(), task.getId(), sequenceId, batchData);

    }

    protected boolean shouldPause() {
        // The stop flag is checked first and short-circuits, so no mediator lookup is made once a
        // stop is set. Otherwise the stored pause state decides.
        return stopFlag || entitiesMediator.shouldPauseTask(this.task.getId());
    }

    /**
     * Writes the whole in-memory task. Any checked or unchecked failure is logged and rethrown as
     * RuntimeException, so callers need no throws clause. setTaskStatus, setLocalState and
     * updateTaskExecutionRecord follow the same pattern.
     */
    protected void updateTask() {
        TaskLogger.fine("BaseTask", "updateTask", "Enter updateTask ");
        try {
            this.entitiesMediator.updateTask(task);
        } catch (Exception e) {
            TaskLogger.severe("BaseTask", "updateTask", "Exception", e);
            throw new RuntimeException(e);
        } finally {
            TaskLogger.fine("BaseTask", "updateTask", "Exit updateTask");
        }
    }

    protected void updateTaskExecutionRecord() {
        TaskLogger.fine("BaseTask", "updateTaskExecutionRecord", "Enter updateTaskExecutionRecord ");
        try {
            this.entitiesMediator.updateTaskExecutionRecord(this.taskExecutionRecord);
        } catch (Exception e) {
            TaskLogger.severe("BaseTask", "updateTaskExecutionRecord", "Exception", e);
            throw new RuntimeException(e);
        } finally {
            TaskLogger.fine("BaseTask", "updateTaskExecutionRecord", "Exit updateTaskExecutionRecord");
        }
    }

    /**
     * Changes the shared in-memory task first and then stores it. If the store fails, the
     * in-memory status has already changed.
     */
    protected void setTaskStatus(long status) {
        TaskLogger.fine("BaseTask", "setTaskStatus", "Enter setTaskStatus: status=" + status);
        try {
            task.setStatus(status);
            this.entitiesMediator.updateTask(task);
        } catch (Exception e) {
            TaskLogger.severe("BaseTask", "setTaskStatus", "Exception", e);
            throw new RuntimeException(e);
        } finally {
            TaskLogger.fine("BaseTask", "setTaskStatus", "Exit setTaskStatus");
        }
    }

    /**
     * Reads the value from a freshly loaded copy of the task, not from this.task, and does not
     * copy it back. If the lookup returns null, the NullPointerException is wrapped like any other
     * failure. The exit log then shows -1.
     */
    protected long getLocalState() {
        TaskLogger.fine("BaseTask", "getLocalState", "Enter getLocalState");
        long localStat = -1;
        Task refreshedTask = null;
        try {
            refreshedTask = this.entitiesMediator.findTaskById(task.getId());
            localStat = refreshedTask.getLocalState();
            return localStat;
        } catch (Exception e) {
            TaskLogger.severe("BaseTask", "getLocalState", "Exception", e);
            throw new RuntimeException(e);
        } finally {
            TaskLogger.fine("BaseTask", "getLocalState", "Exit getLocalState: result=" + localStat);
        }

    }

    /**
     * Because the whole task is stored, any other unsaved changes on the shared task object, such
     * as a status, are written too.
     */
    protected void setLocalState(long localState) {
        TaskLogger.fine("BaseTask", "setLocalState", "Enter setLocalState: localState=" + localState);
        try {
            this.task.setLocalState(localState);
            this.entitiesMediator.updateTask(task);
        } catch (Exception e) {
            TaskLogger.severe("BaseTask", "setLocalState", "Exception", e);
            throw new RuntimeException(e);
        } finally {
            TaskLogger.fine("BaseTask", "setLocalState", "Exit setLocalState");
        }

    }

    /**
     * Sets every batch returned for this task back to the initial batch status on the returned
     * objects. An empty list changes nothing.
     */
    protected void resetAllBatchStatus() {
        TaskLogger.fine("BaseTask", "resetAllBathStatus", "Enter resetAllBathStatus");
        try {
            List<Batches> batches = entitiesMediator.getAllBatchesByTaskID(this.task.getId());
            for (Batches b : batches) {
                b.setStatus(Constants.BATCH_STATUS_INIT);
            }
        } finally {
            TaskLogger.fine("BaseTask", "resetAllBathStatus", "Exit resetAllBathStatus");
        }
    }

    protected List<Batches> getAllBatches() {
        return entitiesMediator.getAllBatchesByTaskID(this.task.getId());
    }

    /**
     * Returns every batch of this task whose status is anything other than completed. It passes
     * the same Integer.MAX_VALUE and 0 final arguments as getBatchesByStatus.
     */
    protected List<Batches> getAllBatchesNotCompletedYet() {
        // 3 = completed batch status
        return entitiesMediator.getBatchesNotWithStatus(this.task.getId(),
                Constants.BATCH_STATUS_COMPLETED, Integer.MAX_VALUE, 0);
    }

    protected List<Batches> getBatchesByStatus(long status) {
        return entitiesMediator.getBatchesByStatus(this.task.getId(), status, Integer.MAX_VALUE,
                0);
    }

    /**
     * Builds one chain task that holds all the batches and one fresh instance of each processor
     * class, in array order. It then runs the chain on the calling thread rather than through the
     * work manager. An empty batch list does nothing. This path does not check shouldPause or
     * refresh the task status.
     */
    protected void executeBatchesWithProcessorChainSequentially(
            Class[] batchProcessorClasses, List<Batches> batches) throws Exception {

        TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChainSequentially",
                "Enter executeBatchesWithProcessorChainSequentially: batchProcessorClasses="
                        + batchProcessorClasses + ", batches=" + batches);
        try {

            if (batches.size() > 0) {
                TaskLogger.fine("BaseTask", "",
                        "Creating a batch chain worker with all batches sequentially processing...");
                // A single chain over the whole list means batches go through the processors one
                // after another in list order.
                BatchChainTask chainTask = new BatchChainTask(this.entitiesMediator,
                        batches);
                for (Class processorClass : batchProcessorClasses) {
                    // Each created processor gets the task injected
                    // so it can access the task directly.
                    BatchProcessor processor = this.createBatchProcessor(processorClass);
                    chainTask.addProcessor(processor);
                }

                chainTask.run();
            }

        } finally {
            TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChainSequentially",
                    "Exit executeBatchesWithProcessorChainSequentially");
        }
    }

    /**
     * A concurrency of 1 or less hands off to the sequential method. Otherwise each batch gets its
     * own chain task with its own processor instances, and no more than concurrencyNumber of them
     * are scheduled at once. Example: 5 batches and a concurrency of 2 first schedules batches 0
     * and 1. Each finished item then frees a slot for the next batch, until batch 4 is scheduled
     * and the remaining items are awaited. Nothing is scheduled if a pause is already pending or
     * the list is empty.
     */
    protected void executeBatchesWithProcessorChain(int concurrencyNumber,
            Class[] batchProcessorClasses, List<Batches> batches) throws Exception {
        TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                "Enter executeBatchesWithProcessorChain: batchProcessorClasses="
                        + batchProcessorClasses + ", batches=" + batches);
        try {

            if (concurrencyNumber <= 1) {
                TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                        "Executing batches sequentially...");
                this.executeBatchesWithProcessorChainSequentially(batchProcessorClasses,
                        batches);
            } else {
                int numBatches = batches.size();
                TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                        "Number of batches: " + numBatches);
                if (!this.shouldPause() && numBatches > 0) {
                    List<WorkItem> workItems = new ArrayList<WorkItem>();
                    boolean allDone = false;
                    // Uses a sliding window only when there are more batches than slots. With 3
                    // batches and a concurrency of 5, the else branch schedules all 3 at once and
                    // waits for them.
                    if (numBatches > concurrencyNumber) {
                        for (int i = 0; i < concurrencyNumber; i++) {
                            Batches batch = batches.get(i);
                            BatchChainTask worker = this.createBatchChainTask(batchProcessorClasses,
                                    batch);

                            workItems.add(ResourcesLocator.getCommonJWorkManager().schedule(worker,
                                    new BatchChainTaskStatusListener(worker)));

                        }

                        // Index of the first batch not yet scheduled. The first concurrencyNumber
                        // batches are already running.
                        int nextIndex = concurrencyNumber;
                        do {

                            // The timeout lets the loop wake up even when nothing finishes, so a
                            // pause request is noticed between completions. On timeout the
                            // collection is empty and only the pause check below runs.
                            Collection<WorkItem> itemsFinished = ResourcesLocator
                                    .getCommonJWorkManager().waitForAny(workItems, Constants.DEFAULT_TASK_CHECK_WAIT_TIME);
                            int numberOfFinishedItems = itemsFinished.size();
                            TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                    "Number of finished workers: " + numberOfFinishedItems);
                            if (numberOfFinishedItems > 0) {
                                for (WorkItem item : itemsFinished) {
                                    TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                            "Removing finished work item " + item);
                                    // Finished items are dropped so later waits cover only work
                                    // that is still active.
                                    workItems.remove(item);
                                }

                                // Runs once per finished item, so each freed slot is refilled by
                                // at most one new batch. A pause stops refilling, and the check
                                // after this loop drains the active items.
                                for (int i = 0; i < numberOfFinishedItems; i++) {

                                    if (this.shouldPause()) {
                                        break;
                                    }

                                    if (nextIndex < numBatches) {
                                        Batches batch = batches.get(nextIndex++);
                                        TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                                "Creating a new batch chain task worker...");
                                        BatchChainTask worker = this.createBatchChainTask(
                                                batchProcessorClasses, batch);

                                        WorkItem wi = ResourcesLocator.getCommonJWorkManager().schedule(
                                                worker, new BatchChainTaskStatusListener(worker));
                                        workItems.add(wi);

                                    } else {
                                        TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                                "Waiting for all batches done...");
                                        // All batches have been scheduled,
                                        // waiting for the all done now.
                                        allDone = ResourcesLocator.getCommonJWorkManager().waitForAll(
                                                workItems, Long.MAX_VALUE);
                                        TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                                "All batches done");
                                    }
                                }

                            }

                            if (this.shouldPause()) {

                                TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                        "Waiting for active batch processing done...");
                                // Waits for every batch still running, so none is active when this
                                // method returns. Batches from nextIndex onward are never
                                // scheduled in this call.
                                allDone = ResourcesLocator.getCommonJWorkManager().waitForAll(workItems,
                                        Long.MAX_VALUE);
                                TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                        "All batches done");
                                break;
                            }
                        } while (allDone == false);
                    } else {
                        TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                "Processing all batches (" + numBatches + ") concurrently...");
                        for (Batches batch : batches) {
                            BatchChainTask worker = this.createBatchChainTask(batchProcessorClasses,
                                    batch);

                            workItems.add(ResourcesLocator.getCommonJWorkManager().schedule(worker,
                                    new BatchChainTaskStatusListener(worker)));

                        }
                        TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                "Waiting for all batches (" + numBatches + ") done...");
                        // All batches have been scheduled, waiting for the all
                        // done now.
                        allDone = ResourcesLocator.getCommonJWorkManager().waitForAll(workItems,
                                Long.MAX_VALUE);
                        TaskLogger.fine("BaseTask", "",
                                "All batches (" + numBatches + ") done.");
                    }

                    TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                            "Exiting executeBatchesWithProcessorChain...");
                    Task refreshedTask = null;
                    try {
                        // The stored status is read rather than this.task's, because a pausing
                        // request can be written to the store by another party while batches run.
                        refreshedTask = this.entitiesMediator.findTaskById(task.getId());
                        // 16 = processing, 8 = pausing, 64 = paused
                        if (this.stopFlag && refreshedTask
                                .getStatus() == Constants.TASK_STATUS_STARTED) {

                            TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                    "Setting Constants.TASK_STATUS_PAUSED because it was stopped...");
                            // Only the in-memory task is changed here; this method makes no call
                            // that writes it back.
                            this.task.setStatus(Constants.TASK_STATUS_PAUSED);
                            TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                    "Setting Constants.TASK_STATUS_PAUSED done");
                        }
                        // This is a separate check, not an else branch, so a stored pausing status
                        // gives the paused status whether or not the stop flag is set.
                        if (refreshedTask.getStatus() == Constants.TASK_STATUS_PAUSING) {

                            TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                    "Setting Constants.TASK_STATUS_PAUSED because it was pausing...");
                            this.task.setStatus(Constants.TASK_STATUS_PAUSED);
                            TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                                    "Setting Constants.TASK_STATUS_PAUSED done");
                        }
                    } catch (Exception e) {
                        TaskLogger.severe("BaseTask", "executeBatchesWithProcessorChain",
                                "Exception", e);
                        throw new RuntimeException(e);
                    }

                }
            }

        } finally {
            TaskLogger.fine("BaseTask", "executeBatchesWithProcessorChain",
                    "Exit executeBatchesWithProcessorChain");
        }

    }

    /**
     * The class must be a BatchProcessor subclass, or asSubclass throws ClassCastException. It
     * must also have a public constructor that takes exactly an EntitiesMediator, or
     * getConstructor throws NoSuchMethodException. Each call makes a new instance, so concurrent
     * chains never share a processor object. The task and the current execution record are
     * injected before the processor is returned.
     */
    private BatchProcessor createBatchProcessor(Class batchProcessorClass)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        TaskLogger.fine("BaseTask", "createBatchProcessor",
                "Enter createBatchProcessor: batchProcessorClass=" + batchProcessorClass);
        BatchProcessor processor = null;
        try {
            Class<? extends BatchProcessor> runClass = batchProcessorClass
                    .asSubclass(BatchProcessor.class);
            final Class<?>[] parmTypes = { EntitiesMediator.class };
            final Constructor<? extends BatchProcessor> ctor = runClass.getConstructor(parmTypes);
            final Object[] parms = { this.entitiesMediator };
            processor = (BatchProcessor) ctor.newInstance(parms);

            processor.setTask(this.task);
            processor.setTaskExecutionRecord(this.taskExecutionRecord);
            return processor;

        } finally {
            TaskLogger.fine("BaseTask", "createBatchProcessor",
                    "Exit createBatchProcessor: result=" + processor);
        }
    }

    /**
     * Reflection exceptions from any processor abort creation of the whole chain and reach the
     * scheduling loop. Batches already scheduled keep running.
     */
    private BatchChainTask createBatchChainTask(Class[] batchProcessors, Batches batch)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        TaskLogger.fine("BaseTask", "createBatchChainTask",
                "Enter createBatchChainTask: batchProcessors=" + batchProcessors + ", batch="
                        + batch);
        BatchChainTask chainTask = null;
        try {
            TaskLogger.fine("BaseTask", "createBatchChainTask",
                    "Creating a batch chain task worker...");
            chainTask = new BatchChainTask(this.entitiesMediator, batch);

            // Add all the processors one by one to the chain task.
            for (Class processorClass : batchProcessors) {
                BatchProcessor processor = this.createBatchProcessor(processorClass);
                chainTask.addProcessor(processor);
            }

            return chainTask;
        } finally {
            TaskLogger.fine("BaseTask", "createBatchChainTask",
                    "Exit createBatchChainTask: result=" + chainTask);
        }

    }

    /**
     * Runs each subtask on the calling thread in array order. It returns early as soon as one
     * reports that processing should end, so the later subtasks never run. An empty array does
     * nothing. Pause requests are not checked on this path.
     */
    protected void executeSubtasksSequentially(
            IRunnableSubTask[] runnableObjects) throws Exception {

        TaskLogger.fine("BaseTask", "executeSubtasksSequentially",
                "Enter executeSubtasksSequentially: runnableObjects=" + runnableObjects);
        try {

            if (runnableObjects.length > 0) {
                TaskLogger.fine("BaseTask", "executeSubtasksSequentially",
                        "Creating a batch chain worker with all batches sequentially processing...");

                for (IRunnableSubTask processorClass : runnableObjects) {
                    processorClass.run();
                    if (processorClass.shouldTerminateProcessing()) {
                        return;
                    }
                }
            }

        } finally {
            TaskLogger.fine("BaseTask", "executeSubtasksSequentially",
                    "Exit executeSubtasksSequentially: executeSubtasksSequentially");
        }
    }

    /**
     * Uses the same sliding-window scheme as executeBatchesWithProcessorChain. Each subtask is
     * wrapped in a RunnableSubTask with its own listener. Example: 4 subtasks and a concurrency of
     * 3 start subtasks 0 to 2 and schedule subtask 3 when the first one finishes. Unlike the batch
     * version, it does not refresh the task or change its status afterwards.
     */
    protected void executeSubtasks(int concurrencyNumber, IRunnableSubTask[] runnableObjects)
            throws Exception {
        TaskLogger.fine("BaseTask", "executeSubtasks",
                "Enter executeSubtasks: concurrencyNumber=" + concurrencyNumber
                        + ", runnableObjects=" + Arrays.toString(runnableObjects));
        try {

            if (concurrencyNumber <= 1) {
                TaskLogger.fine("BaseTask", "executeSubtasks",
                        "Executing subtasks sequentially...");
                this.executeSubtasksSequentially(runnableObjects);
            } else {
                int numSubtasks = runnableObjects.length;
                TaskLogger.fine("BaseTask", "executeSubtasks",
                        "Number of subtasks: " + numSubtasks);
                if (!this.shouldPause() && numSubtasks > 0) {
                    List<WorkItem> workItems = new ArrayList<WorkItem>();
                    boolean allDone = false;
                    if (numSubtasks > concurrencyNumber) {
                        for (int i = 0; i < concurrencyNumber; i++) {
                            IRunnableSubTask batch = runnableObjects[i];
                            RunnableSubTask worker = new RunnableSubTask(batch);

                            workItems.add(ResourcesLocator.getCommonJWorkManager().schedule(worker,
                                    new RunnableSubTaskListener(worker)));

                        }

                        // Index of the next subtask waiting for a free slot.
                        int nextIndex = concurrencyNumber;
                        do {

                            Collection<WorkItem> itemsFinished = ResourcesLocator
                                    .getCommonJWorkManager().waitForAny(workItems, Constants.DEFAULT_TASK_CHECK_WAIT_TIME);
                            int numberOfFinishedItems = itemsFinished.size();
                            TaskLogger.fine("BaseTask", "executeSubtasks",
                                    "Number of finished subtasks: " + numberOfFinishedItems);
                            if (numberOfFinishedItems > 0) {
                                for (WorkItem item : itemsFinished) {
                                    TaskLogger.fine("BaseTask", "executeSubtasks",
                                            "Removing finished work item " + item);
                                    workItems.remove(item);
                                }
                                for (int i = 0; i < numberOfFinishedItems; i++) {

                                    if (this.shouldPause()) {
                                        break;
                                    }

                                    if (nextIndex < numSubtasks) {
                                        IRunnableSubTask subtask = runnableObjects[nextIndex++];
                                        TaskLogger.fine("BaseTask", "executeSubtasks",
                                                "Creating a new batch chain task worker...");
                                        RunnableSubTask worker = new RunnableSubTask(subtask);

                                        WorkItem wi = ResourcesLocator.getCommonJWorkManager().schedule(
                                                worker, new RunnableSubTaskListener(worker));
                                        workItems.add(wi);
                                    } else {
                                        TaskLogger.fine("BaseTask", "executeSubtasks",
                                                "Waiting for all subtasks done...");
                                        // All subtasks have been scheduled,
                                        // waiting for the all done now.
                                        allDone = ResourcesLocator.getCommonJWorkManager().waitForAll(
                                                workItems, Long.MAX_VALUE);
                                        TaskLogger.fine("BaseTask", "executeSubtasks",
                                                "All subtasks done");
                                    }
                                }

                            }

                            if (this.shouldPause()) {

                                TaskLogger.fine("BaseTask", "executeSubtasks",
                                        "Waiting for active subtask processing done...");
                                // Drains the subtasks still running. Subtasks from nextIndex
                                // onward are skipped for this call.
                                allDone = ResourcesLocator.getCommonJWorkManager().waitForAll(workItems,
                                        Long.MAX_VALUE);
                                TaskLogger.fine("BaseTask", "executeSubtasks",
                                        "All subtasks done");
                                break;
                            }
                        } while (allDone == false);
                    } else {
                        TaskLogger.fine("BaseTask", "executeSubtasks",
                                "Processing all subtasks (" + numSubtasks + ") concurrently...");
                        for (IRunnableSubTask subtask : runnableObjects) {
                            RunnableSubTask worker = new RunnableSubTask(subtask);

                            workItems.add(ResourcesLocator.getCommonJWorkManager().schedule(worker,
                                    new RunnableSubTaskListener(worker)));

                        }
                        TaskLogger.fine("BaseTask", "executeSubtasks",
                                "Waiting for all subtasks (" + numSubtasks + ") done...");
                        // All subtasks have been scheduled, waiting for the all
                        // done now.
                        allDone = ResourcesLocator.getCommonJWorkManager().waitForAll(workItems,
                                Long.MAX_VALUE);
                        TaskLogger.fine("BaseTask", "executeSubtasks",
                                "All subtasks (" + numSubtasks + ") done.");
                    }

                }
            }

        } finally {
            TaskLogger.fine("BaseTask", "executeSubtasks", "Exit executeSubtasks");
        }

    }

    /**
     * The logger name includes the task id, so repeated runs of the same task get the same named
     * logger from java.util.logging. That is why closeupLogger must detach the file handler each
     * time. The file handler appends to task_<id>.log in the log directory and is registered with
     * TaskLogger, so getLogger writes there. If the file cannot be opened, both fields are cleared
     * and the start line goes to whatever logger TaskLogger returns.
     */
    private final void setupLogger() {

        String loggerName = "ECMTaskManagerApplication.CNTask" + this.task.getId();
        taskLogger = Logger.getLogger(loggerName);
        taskLogger.setLevel(Utils.getLogLevel(this.task.getLoggingLevel()));
        if (this.logDirectory != null) {
            File logFile = new File(this.logDirectory, "task_" + this.task.getId() + ".log");
            try {

                fileHandler = new FileHandler(logFile.getPath(), true);
                fileHandler.setFormatter(new SimpleFormatter());
                taskLogger.addHandler(fileHandler);
                TaskLogger.set(taskLogger);
            } catch (IOException e) {
                TaskLogger.severe("BaseTask", "Creating task logger", "Exception", e);
                fileHandler = null;
                taskLogger = null;

            }
            this.getLogger().info("Starting new task log at " + new Date().toString() + " ====>");
        } else {
            fileHandler = null;
            taskLogger = null;
        }

    }

    /**
     * Does nothing unless setupLogger attached a file handler. Detaching before closing stops
     * later runs of the same task id from writing through a closed handler on the shared named
     * logger. The fields are cleared even if closing fails.
     */
    private final void closeupLogger() {
        if (taskLogger != null && fileHandler != null) {
            try {
                taskLogger.removeHandler(fileHandler);
                fileHandler.close();
            } catch (Exception ex) {
                TaskLogger.severe("BaseTask", "Closing task logger", "Exception", ex);
            } finally {
                taskLogger = null;
                fileHandler = null;
            }

        }
    }

}
