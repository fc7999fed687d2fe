package com.ibm.casemgmt.api;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.BatchItemHandle;
import com.filenet.api.core.UpdatingBatch;
import com.ibm.casemgmt.api.constants.ModificationIntent;
import com.ibm.casemgmt.api.objectref.DomainReference;
import com.ibm.casemgmt.api.tasks.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The CaseMgmtUpdatingBatch class is a processing mechanism that 
 * aggregates several individual updates into a batch.
 * <br><br>
 * CaseMgmtUpdatingBatch provides an API extension to the updating batch provided by the  
 * IBM ECM Content Engine. In contrast to the Content Engine's UpdatingBatch class, CaseMgmtUpdatingBatch
 * provides support for IBM Case Manager objects. 
 * CaseMgmtUpdatingBatch aggregates changes to IBM Case Manager 
 * objects like {@link com.ibm.casemgmt.api.Case} and 
 * {@link com.ibm.casemgmt.api.tasks.Task}.
 *
 * <p><table class="requirements" border="0" cellspacing="0">
 * <tr><th>Permissions Required</th><td>none</td></tr>
 * <tr><th>Design Model Equivalent</th><td>n/a</td></tr>
 * <tr><th>IBM Case Manager API Requirements</th><td>none</td></tr>
 * <tr><th>IBM Case Manager Object Type</th><td>n/a</td></tr>
 * </table></p>
 *
 * <p><b>New instance of a CaseMgmtUpdatingBatch</b><br>
 * From an IBM Case Manager API domain, use the 
 * {@link #createUpdatingBatchInstance(DomainReference, RefreshMode)} 
 * method to construct a new instance of an updating batch. Once the new instance has
 * been constructed, use "add" APIs to add IBM Case Manager objects to the 
 * updating batch. For example, specify a {@link com.ibm.casemgmt.api.Case} object
 * with 
 * {@link #add(Case)}. When all objects have been added, 
 * use {@link #updateBatch()} to apply the updates to all the objects.</p>
 *
 * <p><b>Adding objects to the updating batch</b><br>
 * When an object is added to an updating batch, a BatchItemHandle object is returned 
 * for it.</p>
 *
 * <p><b>Updating batch abandoned without updating the batch</b><br>
 * If objects were added to the updating batch and the updating batch was abandoned 
 * without a call to "updateBatch", the update requests will not be executed.</p>
 * <br>
 *
 */
public class CaseMgmtUpdatingBatch
{
  private final UpdatingBatch ub;
  private final RefreshMode refresh;
  private Map<Case, BatchItemHandle> pendingPostProcessCases = new HashMap<Case, BatchItemHandle>();
  private Map<Task, BatchItemHandle> pendingPostProcessTasks = new HashMap<Task, BatchItemHandle>();
  private Map<ExternalDocumentReference,BatchItemHandle> pendingPostProcessExtDocs = new HashMap<ExternalDocumentReference,BatchItemHandle>();
  
  private CaseMgmtUpdatingBatch(UpdatingBatch ub, RefreshMode refresh) {
    this.ub = ub;
    this.refresh = refresh;
  }

 /**
 * Creates a new UpdatingBatch instance for the specified IBM Case Manager domain.
  * <br>
  * The specified refresh mode is applied to all of the objects that are added to the updating batch 
  * with #add. The added objects are refreshed after {@link #updateBatch()} 
  * if the refresh mode parameter is set to REFRESH.
  * <br><br><b>Permissions:</b>
  * none
 * @param domain Reference to the domain.
 * @param refresh The refresh type that is applied to all objects that are added to the updating batch
 * @return UpdatingBatch A new instance of a UpdatingBatch, which will contain the addded objects for updating
 */
  public static CaseMgmtUpdatingBatch createUpdatingBatchInstance(DomainReference domain, RefreshMode refresh)
 {
    UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(domain.getFetchlessCEObject(), refresh);
    return new CaseMgmtUpdatingBatch(ub, refresh);
  }
  
  /**
   * Adds the specified Case to the updating batch.
   * <br>
   * This Case will be added to the list of Cases to be updated when the updating batch 
   * is processed.
   * <br>
   * @param c The Case to add to the updating batch
   * @return BatchItemHandle A new instance of BatchItemHandle for the Case
   */
  public BatchItemHandle add(Case c)
  {
    BatchItemHandle bih = c.addToBatch(ub);
    if (refresh == RefreshMode.REFRESH) {
      pendingPostProcessCases.put(c, bih);
    }
    return bih;
  }
  
  /**
   * Adds the specified Task to the UpdatingBatch.
   * <br>
   * The Task will be added to list of objects to be processed by the updating batch.
   * <br>
   * @param t The Task to add to the updating batch
   * @return BatchItemHandle A new instance of BatchItemHandle for the Task
   */
  public BatchItemHandle add(Task t)
  {
	  BatchItemHandle bih = t.addToBatch(ub);
	  if (refresh == RefreshMode.REFRESH)
	  {
		  pendingPostProcessTasks.put(t, bih);
	  }
	  return bih;
  }

  /**
   * Adds the specified ExternalDocumentReference to the UpdatingBatch.
   * <br>
   * The ExternalDocumentReference will be added to the list of objects to be processed by the updating batch.
   * <br>
   * @param extDoc The ExternalDocumentReference to add to the updating batch
   * @return BatchItemHandle A new instance of BatchItemHandle for the ExternalDocumentReference
   */
  public BatchItemHandle add(ExternalDocumentReference extDoc)
  {
	  BatchItemHandle bih = extDoc.addToBatch(ub);
	  if (refresh == RefreshMode.REFRESH)
	  {
		  pendingPostProcessExtDocs.put(extDoc, bih);
	  }
	  return bih;
  }
  
  /**
   * Returns true if the UpdatingBatch contains objects that were added to the 
   * updating batch, but have not yet been processed.
   * <br>
   * <br><br><b>Permissions:</b>
   * <br>
   * none
   * <br>
   * @return boolean true if there are objects to be processed and false if there are no objects.
   */
  public boolean hasPendingExecute(){
    return ub.hasPendingExecute(); 
  }
  
  /**
   * Updates the objects that were added to the updating batch.
   * <br>
   * This method processes the underlying UpdatingBatch in a single batched update. 
   * If the refresh mode was set to REFRESH, each added Case, Task and 
   * ExternalDocumentReference is then refreshed from the batch.
   *  
   * <br><br><b>Permissions:</b>
   * <br>
   * No permissions are required.
   * <br>
   * <br><br><b>IBM Case Manager API Requirements:</b><br>
   * none
   * 
   * @throws EngineRuntimeException
   */
  public void updateBatch(){
    ub.updateBatch();
    if (!pendingPostProcessCases.isEmpty()) {
      Iterator<Map.Entry<Case, BatchItemHandle>> it = pendingPostProcessCases.entrySet().iterator();
      while(it.hasNext()) {
        Map.Entry<Case, BatchItemHandle> entry = it.next();
        Case c = entry.getKey();
        BatchItemHandle bih = entry.getValue();
        if (refresh == RefreshMode.REFRESH) {
          c.refreshFromBatch(ub, bih, ModificationIntent.MODIFY);
        }
      }
    }
    if (!pendingPostProcessTasks.isEmpty())
    {
      Iterator<Map.Entry<Task, BatchItemHandle>> it = pendingPostProcessTasks.entrySet().iterator();
      while(it.hasNext())
      {
        Map.Entry<Task, BatchItemHandle> entry = it.next();
        Task t = entry.getKey();
        BatchItemHandle bih = entry.getValue();
        if (refresh == RefreshMode.REFRESH)
        {
          t.refreshFromBatch(ub, bih);
        }
      }
    }
    if (!pendingPostProcessExtDocs.isEmpty())
    {
      Iterator<Map.Entry<ExternalDocumentReference, BatchItemHandle>> it = pendingPostProcessExtDocs.entrySet().iterator();
      while(it.hasNext())
      {
        Map.Entry<ExternalDocumentReference, BatchItemHandle> entry = it.next();
        ExternalDocumentReference extDoc = entry.getKey();
        BatchItemHandle bih = entry.getValue();
        if (refresh == RefreshMode.REFRESH)
        {
          extDoc.refreshFromBatch(ub, bih);
        }
      }
    }
  }


}
