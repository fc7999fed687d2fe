/*
 * Processes one batch of a copy task. The batch data is split into document ids and the task's
 * parameters are loaded. A CopyToFolder instance is connected once and then asked to copy, move or
 * share each id in turn. The batch success count rises per item, and the loop stops early when
 * shouldPause reports that the task should pause. A failed connection marks the task failed and
 * ends the batch before any item is processed.
 */
package com.ibm.ecm.icntasks.copy;

import com.ibm.ecm.task.Constants;
import com.ibm.ecm.task.TaskLogger;
import com.ibm.ecm.task.commonj.work.BatchProcessor;
import com.ibm.ecm.task.entities.Batches;
import com.ibm.ecm.task.entities.Task;
import com.ibm.ecm.task.entities.controller.EntitiesMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class BatchProcessor1 extends BatchProcessor {
    private static final String CLASS_NAME = "BatchProcessor1"; //$NON-NLS-1$
    private EntitiesMediator entitiesMediator = null;
    /**
     * Overwritten at the start of each processBatch call from the batch's task, so it holds the
     * settings of the most recent batch.
     */
    private CopyToFolderParameters params = null;

    public BatchProcessor1(final EntitiesMediator entitiesMediator) {
        super(entitiesMediator);
        this.entitiesMediator = entitiesMediator; 
    }
    
    /**
     * Decodes the bytes with the platform default charset and splits them on semicolons.
     * StringTokenizer drops empty tokens, so "a;;b;" gives [a, b] and an empty byte array gives an
     * empty list.
     */
    private List<String> getDocItems(byte[] batchData) {
        String docs = new String(batchData);
        StringTokenizer stk = new StringTokenizer(docs, ";");
        List<String> docIDs = new ArrayList<String>();
        while (stk.hasMoreTokens()) {
            docIDs.add(stk.nextToken());
        }
        return docIDs;
    }

    @Override
    public void processBatch(final Batches batch, final Map<String, Object> properties) {
        String methodName = "processBatch"; //$NON-NLS-1$
        long numberOfItemsFailed = 0;
        getLogger().logp(Level.FINE, CLASS_NAME, methodName, CLASS_NAME + " - Thread ("+Thread.currentThread().toString()+") - starting to process batch " + batch); //$NON-NLS-1$

        List<String> items = getDocItems(batch.getBatchData());
        // The total is the number of ids parsed, with empty tokens not counted, and it is set
        // before any item is processed.
        batch.setTotalCount((long) items.size());

        getLogger().logp(Level.FINE, CLASS_NAME, methodName, CLASS_NAME + " - Thread ("+Thread.currentThread().toString()+") - batch total count = "+ batch.getTotalCount());

        getLogger().logp(Level.FINE, CLASS_NAME, methodName, CLASS_NAME + " - batch.getTaskID() = "+ batch.getTaskID());

        try {
            Task task = entitiesMediator.getTaskInfo(batch.getTaskID());
            params = new CopyToFolderParameters(task);
            
            CopyToFolder copyToBox = new CopyToFolder();

            try {
                copyToBox.connect(params);
                TaskLogger.fine(CLASS_NAME, methodName, "connected");
            } catch(Exception e) {
                // On a connect failure the batch is marked partial success and the task failed.
                // The exception is then rethrown so the outer catch logs it, and the item loop
                // never runs.
                batch.setStatus(Constants.BATCH_STATUS_PARTIAL_SUCCESS);
                TaskLogger.severe(CLASS_NAME, methodName, "connection failed and marking batch as faild:  ", e);
                task.setStatus(Constants.TASK_STATUS_FAILED);
                throw e;
            }

            // shouldPause is checked before each item, so a pause stops the loop between items and
            // the remaining ids are left unprocessed in this call.
            for (int i = 0; !shouldPause(batch.getTaskID()) && i < items.size(); ++i) {
                
                // Each id is sent alone in a one-element array, so a bad document fails only
                // itself.
                String[] ids = new String[1];
                ids[0] = items.get(i);
                
                TaskLogger.fine(CLASS_NAME, methodName, "Invoke copy for id: " + ids[0]);
                
                try {                    
                    // Copy and move both go through copyItems with the destination folders. For a
                    // mode other than copy, move or share, neither call is made, yet the item
                    // still counts as a success.
                    if (params.getMode() == CopyToFolder.MODE_COPY || (params.getMode() == CopyToFolder.MODE_MOVE)) {
                        TaskLogger.fine(CLASS_NAME, methodName, "Invoking copy or move ");
                        copyToBox.copyItems(params.getDestinationFolderIds(), ids);
                    } else if (params.getMode() == CopyToFolder.MODE_SHARE) {
                        TaskLogger.fine(CLASS_NAME, methodName, "Invoking share");
                        copyToBox.shareItems(ids);
                    }
                    TaskLogger.fine(CLASS_NAME, methodName, "Copy Complete");
                    batch.setSuccessCount(1 + batch.getSuccessCount());
                } catch (Exception e) {
                    ++numberOfItemsFailed;
                    
                    TaskLogger.severe(CLASS_NAME, methodName, "Error processing item:  " + ids[0], e);
                    
                }

            }

        } catch (Exception e) {
            // the task local is out of scope here, so this is the inherited task field
            task.setStatus(Constants.TASK_STATUS_FAILED);
            TaskLogger.severe(CLASS_NAME, methodName, "Error processing a batch ", e);
        }
        getLogger().logp(Level.FINE, CLASS_NAME, methodName, CLASS_NAME + " - Thread ("+Thread.currentThread().toString()+") - processed all items from batch " + batch); //$NON-NLS-1$
    }
}
