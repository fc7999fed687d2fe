package com.ibm.casemgmt.api.tasks;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.core.Factory;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.MetadataCache;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.context.DynamicClientContextProvider;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.properties.CaseMgmtProperties;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.context.DynamicClientContextHelper;
import com.ibm.casemgmt.intgimpl.externdata.ExternalCaseType;
import com.ibm.casemgmt.intgimpl.externdata.ExternalRequestMode;
import com.ibm.casemgmt.intgimpl.externdata.InputProperty;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.vw.api.VWException;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWWorkObjectNumber;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The task manager's WorkItem API which encapsulates a workflow step that can be
 * processed in a TaskManager queue.
 * 
 */
public final class WorkItem {
  
  private static final Log logger = LogFactory
      .getLog("com.ibm.casemgmt.api");    

  private static final String[] STRING_ARRAY_PROTOTYPE = new String[0];
  private static final String F_CASE_FOLDER = "F_CaseFolder";
  private static final String F_CASE_TASK = "F_CaseTask";

  /** Represents the default work item fetch option. */
  public static final int FETCH_NO_OPTIONS = 0;
  
  /** 
   * Represents a query option for fetching a work item, indicating it should be 
   * locked. If a lock option is in effect and no work item is fetched, the fetch is
   * retried without the lock option before an exception is raised.
   */
  public static final int FETCH_LOCK_ITEM = 1;

  private final VWSession vwsession;
  private final ObjectStoreReference targetOS;
  private VWStepElement stepElem;
  private ParametersCollection parametersCollection;
  private Id caseFolderId;
  private ClassDescription caseClassDesc;
  private Id caseTaskId;
  private VWStepProcessorInfo stepProcessorInfo;
  private String externDataIdent;

  /**
   * Fetch a work item from the TaskManager based on the queue name and 
   * work object number.
   * @param vwsess the connection point session
   * @param queueName the name of the queue, which can be a process-centric queue name 
   * or a user-centric queue name
   * @param wobNum the work object number
   * @param targetOS specifies the target object store, either as an object store symbolic name
   * or as a string-formatted object store GUID. The target object store must match the 
   * object store associated with the connection point.
   * @param boundUser The bound user identifier, which can be expressed as a user ID or as a 
   * user name.
   * A null <i>boundUser</i> value implies that the API should not perform any special 
   * queue query based on the queue being user-centric.
   * @return a WorkItem instance based on the work object number
   */
  public static WorkItem fetchInstance(
    VWSession vwsess, String queueName,
    String wobNum, ObjectStoreReference targetOS,
    Object boundUser) {
    
    return fetchInstance(vwsess, queueName,
      wobNum, targetOS, boundUser, null, 
      null);  
  }

  /**
   * Fetch a work item from the TaskManager based on the queue name and 
   * work object number and instruction sheet ID and WorkOrderId.
   * @param vwsess the connection point session
   * @param queueName the name of the queue, which can be a process-centric queue name 
   * or a user-centric queue name
   * @param wobNum the work object number
   * @param targetOS specifies the target object store, either as an object store symbolic name
   * or as a string-formatted object store GUID. The target object store must match the 
   * object store associated with the connection point.
   * @param boundUser The bound user identifier, which can be expressed as a user ID or as a 
   * user name.
   * A null <i>boundUser</i> value implies that the API should not perform any special 
   * queue query based on the queue being user-centric.
   * @param instrSheetId the instruction sheet ID, see {@link #getMapName()}
   * @param workOrderId the work order ID, see {@link #getStepId()}
   * @return a WorkItem instance based on the work object number
   * @see #fetchInstance(VWSession, String, String, ObjectStoreReference, Object)
   */
  public static WorkItem fetchInstance(
    VWSession vwsess, String queueName,
    String wobNum, ObjectStoreReference targetOS,
    Object boundUser, Integer instrSheetId,
    Integer workOrderId) {
    
    return fetchInstance(vwsess, queueName,
      wobNum, targetOS, boundUser, instrSheetId,
      workOrderId, FETCH_NO_OPTIONS);
  }
  
  /**
   * Fetch a work item from the TaskManager based on the queue name and 
   * work object number and instruction sheet ID and WorkOrderId.
   * <p>
   * A queryFlagOption parameter allows for the work item to be locked after
   * it is fetched.
   * </p>
   * @param vwsess the connection point session
   * @param queueName the name of the queue, which can be a process-centric queue name 
   * or a user-centric queue name
   * @param wobNum the work object number
   * @param targetOS specifies the target object store, either as an object store symbolic name
   * or as a string-formatted object store GUID. The target object store must match the 
   * object store associated with the connection point.
   * @param boundUser The bound user identifier, which can be expressed as a user ID or as a 
   * user name.
   * A null <i>boundUser</i> value implies that the API should not perform any special 
   * queue query based on the queue being user-centric.
   * @param instrSheetId the instruction sheet ID, see {@link #getMapName()}
   * @param workOrderId the work order ID, see {@link #getStepId()}
   * @param queryFlagOption the query flags to be used be used when fetching a work item.
   * If no flags are required the #FETCH_NO_OPTIONS should be specified. If the work item
   * should be locked as it is fetched the #FETCH_LOCK_ITEM should be specified. If no
   * work item is found when the #FETCH_LOCK_ITEM is specfied, the fetch is retried without
   * the lock option.
   * @return a WorkItem instance based on the work object number
   * @see #fetchInstance(VWSession, String, String, ObjectStoreReference, Object)
   */  
  public static WorkItem fetchInstance(
    VWSession vwsess, String queueName,
    String wobNum, ObjectStoreReference targetOS,
    Object boundUser, Integer instrSheetId,
    Integer workOrderId, int queryFlagOption) {

    // A string that parses as an Id is compared with the session's object store GUID, and anything
    // else with its symbolic name. Both comparisons ignore case, so a GUID in lower or upper case
    // matches either way. A mismatch fails before any queue is touched.
    if (Id.isId(targetOS.getObjectStoreIdentity())) {
      String strObjStoreId = vwsess.getObjectStoreId().toString();
      if (!targetOS.getObjectStoreIdentity().equalsIgnoreCase(strObjStoreId)) {
        throw new IllegalStateException("Target object store -- " + 
            targetOS.getObjectStoreIdentity() +
            " -- does not equal conn pt object store -- " +
            strObjStoreId);
      }
    } else {
      if (!targetOS.getObjectStoreIdentity().equalsIgnoreCase(
          vwsess.getObjectStoreSymbolicName())) {
        throw new IllegalStateException("Target object store -- " + 
            targetOS.getObjectStoreIdentity() +
            " -- does not equal conn pt object store -- " +
            vwsess.getObjectStoreSymbolicName());
      }
    }    
    
    // The constructor is private, so every instance comes through here and always has a step
    // element loaded before it is returned.
    WorkItem witem = new WorkItem(vwsess, targetOS);
    witem.initializeStep(queueName, wobNum, boundUser, instrSheetId,
      workOrderId, queryFlagOption);
    CaseMgmtLogger.trace(logger, "Work item after fetching step element: ");
    CaseMgmtLogger.trace(logger, "    Work item step name: " + witem.getStepName());
    CaseMgmtLogger.trace(logger, "    "+
        "Work item workflow name: " + witem.getWorkflowName());
    // The lock participant is read only for tracing; a null value is normal for an item that
    // nobody has locked.
    VWParticipant lockUser = witem.getLockedUserParticipant();
    if(lockUser != null) {
      CaseMgmtLogger.trace(logger, "Locked user participant: "+ witem.getLockedUserParticipant().toString());
    }
    else {
      CaseMgmtLogger.trace(logger, "Locked user Participant is null");
    }      
    return witem;
  }

  /**
   * Only the session and object store are fixed. Everything else is filled in by initializeStep
   * and can be replaced by refreshStepElement.
   */
  private WorkItem(VWSession vwsess, ObjectStoreReference targetOS) {
    super();
    this.vwsession = vwsess;
    this.targetOS = targetOS;
  }

  /**
   * Re-fetches the step element and compensating objects for the work item from the
   * TaskManager, which can be useful to obtain a refreshed view of the information.
   * @param queueName the queue name (see {@link #fetchInstance(VWSession, String, String, ObjectStoreReference, Object)})
   * @param wobNum the work object number (see {@link #fetchInstance(VWSession, String, String, ObjectStoreReference, Object)})
   * @param boundUser the bound user identifier (see {@link #fetchInstance(VWSession, String, String, ObjectStoreReference, Object)})
   */
  public void refreshStepElement(
         String queueName, String wobNum, Object boundUser) {
    
    refreshStepElement(queueName, wobNum, boundUser, null, null);
  }
  
  /**
   * Re-fetches the step element and compensating objects for the work item from the
   * TaskManager, which can be useful to obtain a refreshed view of the information.
   * @param queueName the queue name (see {@link #fetchInstance(VWSession, String, String, ObjectStoreReference, Object)})
   * @param wobNum the work object number (see {@link #fetchInstance(VWSession, String, String, ObjectStoreReference, Object)})
   * @param boundUser the bound user identifier (see {@link #fetchInstance(VWSession, String, String, ObjectStoreReference, Object)})
   * @param instrSheetId the instruction sheet ID, see {@link #getMapName()}
   * @param workOrderId the work order ID, see {@link #getStepId()}
   * @see #fetchInstance(VWSession, String, String, ObjectStoreReference, Object, Integer, Integer)
   */  
  public void refreshStepElement(
         String queueName, String wobNum, Object boundUser,
         Integer instrSheetId, Integer workOrderId) {
    
    final String methodName = "refreshStepElement";
    CaseMgmtLogger.entering(logger, this.getClass().getCanonicalName(), methodName);
    
    // Refresh always queries without the lock flag. It reuses the caseFolderId and caseTaskId read
    // at initialization instead of reading them again from the new step element.
    stepElem = fetchStepElement(queueName,wobNum,boundUser,instrSheetId,workOrderId);
    stepProcessorInfo = null;
    
    CaseMgmtProperties caseProps = null;
    PropertyDescriptionList casePropDescList = null;
    int caseSuperClassCount = 0;
    String externDataURI = null;
    boolean supportExternalData = false;
    // Unlike initializeStep, refresh does not fetch external data again, so externDataIdent keeps
    // its previous value.
    if (caseFolderId != null) {
      CaseMgmtLogger.trace(logger, "collecting case instance information");
      
      Case caseInstance = Case.fetchInstance(this.targetOS, caseFolderId, null, null);
      caseProps = caseInstance.getProperties();
      String caseTypeName = caseInstance.getCaseType().getName();

      // Get the class description and property descriptions for the case type
      MetadataCache mCache = Factory.MetadataCache.getDefaultInstance();
      caseClassDesc = mCache.getClassDescription(this.targetOS.getFetchlessCEObject(), caseTypeName);
      casePropDescList = caseClassDesc.get_PropertyDescriptions();
      caseSuperClassCount = caseClassDesc.get_SuperclassPropertyCount();      

    externDataURI = getExternalDataURI();
    supportExternalData =  externDataURI != null;
      CaseMgmtLogger.trace(logger, "done - collecting case instance information");
    }
    
    // This runs even when there is no case folder. The collection is then built from the step
    // element alone, with null case properties and descriptions.
    parametersCollection = ParametersCollection.createCollectionForWorkItem(stepElem, casePropDescList,
        caseSuperClassCount, caseProps, caseTaskId, this.targetOS,
        supportExternalData);

    CaseMgmtLogger.exiting(logger, this.getClass().getCanonicalName(), methodName);
  }
  
  /**
   * Fetches a step element based on the specified queue name and work object number,
   * and creates an internal collection of the step element, case folder, and compensating
   * step element object used by the work item object.
   */
  private void initializeStep(
         String queueName, String wobNum, Object boundUser, Integer instrSheetId,
         Integer workOrderId, int queryFlagOption) {
    
    final String methodName = "initializeStep";
    CaseMgmtLogger.entering(logger, this.getClass().getCanonicalName(), methodName);
    
    // The lock option applies only to this first fetch. Later refreshes never ask for a lock.
    stepElem = fetchStepElement(queueName,wobNum,boundUser,instrSheetId,workOrderId, queryFlagOption);
    
    // Obtain the case folder ID and the case task ID from the step element, if present.

    try{
      // A workflow that has no such field raises VWException here. That exception is logged and
      // ignored, and the id stays null, so the work item is then treated as a non-case step.
      Object caseFoldIdProp = stepElem.getProperty(F_CASE_FOLDER);
      if (caseFoldIdProp != null) {
        caseFolderId = new Id(caseFoldIdProp.toString());
      }
    }catch(VWException e){
        CaseMgmtLogger.trace(logger, "Error obtaining F_CaseFolder from step element, possibly " +
                "non-Case workflow: " + e.getLocalizedMessage());
    }
    try{
      Object caseTaskIdProp = stepElem.getProperty(F_CASE_TASK);
    if (caseTaskIdProp != null) {
      caseTaskId = new Id(caseTaskIdProp.toString());
    }
    }catch(VWException e){
        CaseMgmtLogger.trace(logger, "Error obtaining F_CaseTask from step element, possibly " +
                "non-Case workflow: " + e.getLocalizedMessage());        
    }
    
    CaseMgmtProperties caseProps = null;
    PropertyDescriptionList casePropDescList = null;
    int caseSuperClassCount = 0;
    String externDataURI = null;
    boolean supportExternalData = false;
    // Case properties, class metadata and the external data URI are gathered only for case
    // workflows. Otherwise the count stays 0 and the lists stay null.
    if (caseFolderId != null) {
      CaseMgmtLogger.trace(logger, "collecting case instance information");
      
      Case caseInstance = Case.fetchInstance(this.targetOS, caseFolderId, null, null);
      caseProps = caseInstance.getProperties();
      String caseTypeName = caseInstance.getCaseType().getName();

      // Get the class description and property descriptions for the case type
      MetadataCache mCache = Factory.MetadataCache.getDefaultInstance();
      caseClassDesc = mCache.getClassDescription(this.targetOS.getFetchlessCEObject(), caseTypeName);
      casePropDescList = caseClassDesc.get_PropertyDescriptions();
      caseSuperClassCount = caseClassDesc.get_SuperclassPropertyCount();      

      externDataURI = getExternalDataURI();
      supportExternalData =  externDataURI != null;
      CaseMgmtLogger.trace(logger, "done - collecting case instance information");
    }
    
    // The collection must exist before the checks below, because both the decision about external
    // data and the input properties come from it.
    parametersCollection = ParametersCollection.createCollectionForWorkItem(stepElem, casePropDescList,
        caseSuperClassCount, caseProps, caseTaskId, this.targetOS,
        supportExternalData);
    
    // Unsupported TM case if there are no step/property fields!
    if( !parametersCollection.hasCasePropertyFields()) {
      externDataURI = null; // do not support external data here
    }
    
    // The dynamic client context is merged in only for the duration of the external call. The
    // original map is put back in the finally block even if the call throws.
    if (externDataURI != null) {
      Map<String,Object> clientCtxMap = CaseMgmtContext.get().getClientContext();
      Map<String,Object> dynCtx = null;
      DynamicClientContextProvider dynProvider = CaseMgmtContext.get().getDynamicClientContextProvider();
      if (dynProvider != null) {
        dynCtx = dynProvider.getContextForWorkItem(this);
      }
      // The context is changed only when the provider returned something, so it only needs
      // restoring in that case.
      if (dynCtx != null) {
        Map<String,Object> mergedCtx = DynamicClientContextHelper.
          mergeDynamicClientContext(clientCtxMap, dynCtx);
        CaseMgmtContext.get().setClientContext(mergedCtx);
      }
	      try {
      	// EXISTING_CASE is the first exchange for this item. It passes no prior identifier, and
      	// the returned opaque identifier starts the chain used by later calls.
      	ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);
	      
	      List<InputProperty> inputProps = parametersCollection.getExternalDataInputProperties();
	      ExternalCaseType.FetchExternalPropertiesData fetchData =
	        externCaseType.fetchExternalProperties(this.targetOS, caseClassDesc.get_SymbolicName(),
	            caseFolderId, ExternalRequestMode.EXISTING_CASE, inputProps, null);
	        
	        // Merging with false here, and in fetchDependentParameterChanges, differs from the
	        // final merge in prepareSave, which passes true.
	        parametersCollection.mergeExternalProperties(fetchData.getExternalProperties(), false);
	      
	      // Each external call hands back a new identifier that must be sent on the next call.
	      // Overwriting it keeps the sequence in order.
	      externDataIdent = fetchData.getNewOpaqueIdentifier();
	      }
	      finally {
	        if (dynCtx != null) {
	          CaseMgmtContext.get().setClientContext(clientCtxMap);
	        }
	      }
    }
    CaseMgmtLogger.exiting(logger, this.getClass().getCanonicalName(), methodName);
  }
  
  /*
   * Reads the external data URI from the default value of the case type's
   * CmAcmExternalDataURI property; an empty value means no external data.
   */
  private String getExternalDataURI() {
    String uri = null;
    // With no case class description, the result is null, so non-case work items never use
    // external data.
    if (caseClassDesc != null) {
      // The property lookup is required, so a case type that lacks CmAcmExternalDataURI fails here
      // and does not yield null.
      PropertyDescriptionString pd = (PropertyDescriptionString)
        CEObject.findRequiredPropertyDescription(caseClassDesc.get_PropertyDescriptions(),
            "CmAcmExternalDataURI");
      uri = pd.get_PropertyDefaultString();
      if (uri != null && uri.length() == 0) {
        uri = null;
      }
    }
    return uri;
  }
  
  /*
   * Fetch the step element from the task manager based on the specified queue 
   * name and work object number.
   */
  private VWStepElement fetchStepElement(String queueName, String wobNum, 
            Object boundUser, Integer instrSheetId, Integer workOrderId) {
    // Callers of this overload never lock the item.
    return fetchStepElement(queueName, wobNum, boundUser, instrSheetId, workOrderId, FETCH_NO_OPTIONS);
  }
  
  /*
   * Fetch the step element from the task manager based on the specified queue 
   * name and work object number.
   */
  private VWStepElement fetchStepElement(
      String queueName, String wobNum, Object boundUser,
      Integer instrSheetId, Integer workOrderId, int queryFlagsOption) {
    final String methodName = "fetchStepElement";       
    CaseMgmtLogger.entering(logger, this.getClass().getCanonicalName(), methodName);        
    // The loop body runs once. It repeats a single time only when a locked query finds nothing,
    // because the option is then reset to FETCH_NO_OPTIONS and cannot cause a further retry.
    boolean retryQuery = true;
    VWStepElement stepElem = null;
    try {
      while (retryQuery) {
        retryQuery = false;
        CaseMgmtLogger.trace(logger, methodName + "() called");
        
        VWQueue vwq = vwsession.getQueue(queueName);
        CaseMgmtLogger.trace(logger, "Obtained the queue: " + vwq.getName());
              
        // An index lookup with the same min and max array asks for an exact match on the work
        // object number.
        String index = "F_WobNum";
        Object[] minVal = new Object[]{wobNum};
        Object[] maxVal = minVal;
        String filter = null;
        Object[] subsVars = null;
        
        // is the queue user-centric (queue type 2) and current user is bind user, if not do query with filter
        if (vwq.getQueueType() == 2 && boundUser != null) {
          CaseMgmtLogger.trace(logger, "This is a user-centric queue and bound user was specified");
    
          long boundUserId;
          if (boundUser instanceof Number) {
            // A non-integral Number is truncated by longValue, for example 12.9 becomes 12.
            boundUserId = ((Number) boundUser).longValue();
            CaseMgmtLogger.trace(logger, "Bound user specified as ID: " + boundUserId);              
          } else {
            String strBoundUser = boundUser.toString();
            CaseMgmtLogger.trace(logger, "Bound user specified as text: " + strBoundUser);
            if (strBoundUser.length() > 0) {
              // Only plain ASCII digits take this path. A digit string beyond the range of long,
              // such as 20 nines, still fails parseLong and is reported as an invalid argument.
              if (strBoundUser.matches("\\d+")) {
                CaseMgmtLogger.trace(logger, "Bound user specified as numeric text");
                try {
                  boundUserId = Long.parseLong(strBoundUser);    
                } catch (NumberFormatException nfe) {
                  throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                            "A0004E.ARGUMENT_INVALID_VALUE", nfe, 
                            new Object[] { "boundUser", strBoundUser });          
                }
              } else {
                CaseMgmtLogger.trace(logger, "Bound user specified as name, converting to ID");
                // Any other text is looked up as a user name, so a name that is not found fails
                // inside the session call.
                VWUserInfo vui = vwsession.fetchUserInfo(strBoundUser);
                boundUserId = vui.getNamePx().getUserId();
                CaseMgmtLogger.trace(logger, "For bound user " + vui.getName() + ", ID is " + boundUserId);
              }
            } else {
              // Use a value of -1 to specify we know there is no bound user considering
              // the parameter is non-null but is empty
              boundUserId = -1;
              // Clearing boundUser makes the check below skip the filtered query. An empty string
              // therefore behaves like a null bound user, and the -1 is never used.
              boundUser = null;
            }
          } // End else branch of IF (boundUser instanceof Number)
            
          // if we have a bound user, see if we need to modify the query
          if (boundUser != null) {
            VWUserInfo curVui = vwsession.fetchCurrentUserInfo();
            CaseMgmtLogger.trace(logger, "Current user name: " + curVui.getName());
            CaseMgmtLogger.trace(logger, "Current user id: " + curVui.getNamePx().getUserId());
            // A queue counts as unbound only if "(0)" appears after the first character of the
            // name. A name that starts with "(0)" is not treated that way.
            boolean isUnboundQueue = queueName.indexOf("(0)") > 0;
            // The query is filtered when the bound user differs from the caller, or when the
            // caller already named the unbound queue. A caller who is the bound user and names the
            // user queue reads it directly.
            if (boundUserId != curVui.getNamePx().getUserId() || isUnboundQueue) {
              CaseMgmtLogger.trace(logger, 
                "Bound user is not the currently logged on user");
              if (!isUnboundQueue) {
                // The "(0)" form of the queue holds items for all users, so the F_BoundUser filter
                // is what narrows it to the requested user.
                vwq =vwsession.getQueue(queueName+"(0)");
              }
              CaseMgmtLogger.trace(logger, "Fetched non-user-bound queue " + vwq.getName());
              filter = "F_BoundUser = :A";
              subsVars = new Object[] { boundUserId };
            } else if (logger.isTraceEnabled()) {
              CaseMgmtLogger.trace(logger, "Bound user is the current user, no special queue query needed");
            }
          }
        } else if(instrSheetId!=null && workOrderId!=null){// using the mapName and instruction sheet id instead of the minVal,maxVal
          // Here the lookup is done by filter instead of by index. All three values must match, so
          // a stale work order id finds nothing.
          index=null;
          minVal=null;
          maxVal=null;
          filter ="F_WobNum = :A and F_InstrSheetId = :B and F_WorkOrderId = :C";
          // Inside the filter, the work object number is wrapped in VWWorkObjectNumber, while the
          // index lookup above passes the plain string.
          subsVars = new Object[] {new VWWorkObjectNumber(wobNum),instrSheetId,workOrderId};
        } // end else if over boundUser    
        // Query flag combinations: 114 when locking the item, 99 otherwise
        int queryFlags = 0;
        // Only FETCH_LOCK_ITEM selects 114. Any other int value, not just FETCH_NO_OPTIONS,
        // selects 99.
        if (queryFlagsOption == FETCH_LOCK_ITEM) {
          queryFlags = 114;
        } else {
          queryFlags = 99;
        }
        
        // Fetch type 5 returns step elements
        VWQueueQuery qq = vwq.createQuery(index, minVal, maxVal, 
                            queryFlags, filter, 
                            subsVars, 5);
                        
        stepElem = null;
        if (qq.hasNext()) {
          // Only the first match is used. Any further items matching the query are ignored.
          stepElem = (VWStepElement) qq.next();
        } else {
          // If we are trying to lock the item we want to retry the fetch without the locked flag
          // prior to raising an exception that the item was not found
          if (queryFlagsOption != FETCH_LOCK_ITEM) {
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                      "A0667E.STEP_ELEMENT_NOT_FOUND", ErrorCategory.NOT_FOUND,
                      new Object[] { wobNum, queueName });
          } else {
            // The retry drops the lock, so the caller can get an item that is locked by someone
            // else, or that cannot be locked at all.
            queryFlagsOption = FETCH_NO_OPTIONS;
            retryQuery = true;
          }
        }
        if (stepElem != null) {
          CaseMgmtLogger.trace(logger, "Found step element " + stepElem.getWorkObjectName() + 
                               ", number " + stepElem.getWorkObjectNumber());              
        }
      }
      
    } catch (VWException vwe) {
      // Session and queue errors from any part of the loop, including user lookups, are wrapped
      // with the queue name and work object number.
      throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
                        "A0741E.ERROR_FETCHING_STEP_ELEMENT", vwe,
                        new Object[] { queueName, wobNum, vwe.getMessage() });           
    }
    CaseMgmtLogger.exiting(logger, this.getClass().getCanonicalName(), methodName);        
    return stepElem;
  }

  /**
   * Gets the external data process engine opaque identifier. This identifier
   * is returned by the fetch external properties API and can be used in the next API
   * call or sent along for additional processing. 
   * @return the external data process engine opaque identifier
   */
  public String getExternalDataIdentifier() {
    return externDataIdent;
  }
  
  /**
   * Sets the external data process engine opaque identifier. This identifier
   * can be used to set a specific value to be used for subsequent external data calls.
   * @param externDataIdent the value of the new external data identifier to be used
   */
  public void setExternalDataIdentifier(String externDataIdent) {
    // The value replaces the chained identifier, so the next external data call (dependent changes
    // or save) sends it instead.
    this.externDataIdent = externDataIdent;
  }
  
  /**
   * Gets the queue name from the step element.
   * @return String containing the queue name
   */
  public String getQueueName() {
    
    // This and the other step accessors read the step element held since the last fetch or
    // refresh, not the live server state.
    return this.stepElem.getQueueName();
  }
  
  /**
   * Get the available step responses from the step element.
   * @return array of step responses
   */  
  public String[] getStepResponses() {
    
    return this.stepElem.getStepResponses();
  }
  
  /**
   * Get the workflow name from the step element.
   * @return String containing the workflow name
   */    
  public String getWorkflowName() {
    
    return this.stepElem.getWorkflowName();
  }

  /**
   * Get the work object number from the step element.
   * @return String containing the work object number
   */    
  public String getWorkObjectNumber() {
    
    return this.stepElem.getWorkObjectNumber();
  }
  
  /**
   * Get the subject from the step element.
   * @return String containing the subject
   */
  public String getSubject() {
    
    return this.stepElem.getSubject();
  }
  
  /**
   * Get the comment from the step element.
   * @return String containing the comment
   */
  public String getComment() {
    
    return this.stepElem.getComment();
  }
  
  /**
   * Set the comment in the step element.
   * @param comment the new comment
   */  
  public void setComment(String comment) {
    
    this.stepElem.setComment(comment);
  }
  
  /**
   * Get the selected response from the step element (selected by the user).
   * @return String containing the selected response
   */  
  public String getSelectedResponse() {
    
    return this.stepElem.getSelectedResponse();
  }
  
  /**
   * Set the selected response in the step element.
   * @param response the new selected response   
   */  
  public void setSelectedResponse(String response) {
    
    this.stepElem.setSelectedResponse(response);
  }
 
  /**
   * Get the parameter names from the step element.
   * @return array of parameter names
   */ 
  public String[] getParameterNames() {
    
    // Parameter accessors use the collection built at the last fetch or refresh. Values set here
    // reach the server only through saveStep or completeStep.
    return this.parametersCollection.getParameterNames();
  }

  /**
   * Get the parameter authored names from the step element.
   * @return array of parameter authored names
   */ 
  public String[] getParameterAuthoredNames() {
    
    return this.parametersCollection.getParameterAuthoredNames();
  }

  /**
   * Get the parameter based on its name.
   * @param name the parameter name
   * @return the StepParameter instance that was retrieved
   */
  public StepParameter getParameter(String name) {
    
    return this.parametersCollection.getParameter(name);
  }

  /**
   * Get the parameter based on its authored name.
   * @param authName the authored name of the parameter
   * @return the StepParameter instance that was retrieved
   */
  public StepParameter getParameterByAuthoredName(String authName) {
    
    return this.parametersCollection.getParameterByAuthoredName(authName);
  }
  
  /**
   * Get the parameter names from a property provider.
   * <p>
   * This method retrieves a list of property symbolic names from a particular
   * property provider (a step element, case folder, or compensating step
   * element).
   * </p>
   * @param propertyProvider specifies the property provider:<br/>
   * <ul>
   *   <li> StepParameter.FROM_SOURCE_CASE identifies the case folder</li>
   *   <li> StepParameter.FROM_SOURCE_STEP identifies the step element</li>
   *   <li> StepParameter.FROM_SOURCE_COMPENSATE identifies the compensation object</li>
   * </ul>
   * @return array of parameter symbolic names from the property provider
   */ 
  public String[] getParameterSymbolicNames(String propertyProvider) {
    
    return this.parametersCollection.getParameterSymbolicNames(propertyProvider);
  }

  /**
   * Get the parameter based on a property provider indication and its symbolic name.
   * @param propertyProvider a property provider indication (see {@link #getParameterSymbolicNames(String)}
   * of property provider)
   * @param propertySymbolicName a property symbolic name 
   * @return a StepParameter instance that was retrieved
   */
  public StepParameter getParameterBySymbolicName(String propertyProvider, String propertySymbolicName) {
    
    return this.parametersCollection.getParameterBySymbolicName(propertyProvider, propertySymbolicName);
  }
  
  /**
   * Get the value of the parameter specified by its name.
   * @param name the parameter name
   * @return the value of the parameter
   */
  public Object getParameterValue(String name) {
    
    return this.parametersCollection.getParameterValue(name);
  }
  
  /**
   * Set the value of the parameter specified by its name.
   * @param name the parameter name
   * @param value the value of the parameter  
   */
  public void setParameterValue(String name, Object value) {
    
    this.parametersCollection.setParameterValue(name, value);
  }

  /**
   * Retrieves the names of all case properties that are available for the
   * work item except those that are defined as step parameters.
   * <p>
   * For properties that are defined as step parameters, use the 
   * {@link #getParameterNames()} method.
   *  
   * @return the names of non-step parameter case properties
   */
  public String[] getNonStepPropertyNames() {
    return this.parametersCollection.getNonStepPropertyNames();
  }
  
  /**
   * Returns the value of a non-step parameter case property, as specified by
   * the property name. 
   * @param property name of the non-step parameter case property
   * @return the property value
   */
  public Object getNonStepPropertyValue(String property) {
    return this.parametersCollection.getNonStepPropertyValue(property);
  }
  
  /**
   * Get the property description of the non-step parameter case property specified by the
   * property name.
   * @param property the property symbolic name to obtain the property descriptions for 
   * @return the property description
   */
  public PropertyDescription getNonStepPropertyDescription(String property) {
    return this.parametersCollection.getNonStepPropertyDescription(property);
  }
  
  /**
   * Fetches dependent property changes based on the step field property values 
   * currently in the step element, and merges the changed property values into the step
   * element.
   * @return the parameter names of any changes
   */
  public String[] fetchDependentParameterChanges() {
    
    // The shared empty array is returned when external data does not apply. No values are merged
    // in that case.
    String[] changedProps = WorkItem.STRING_ARRAY_PROTOTYPE;
    String externDataURI = getExternalDataURI();
    // Dependent changes are requested only after an identifier exists, that is, after
    // initializeStep got one or a caller set one.
    if (externDataURI != null && this.externDataIdent != null) {
      Map<String,Object> clientCtxMap = CaseMgmtContext.get().getClientContext();
      Map<String,Object> dynCtx = null;
      DynamicClientContextProvider dynProvider = CaseMgmtContext.get().getDynamicClientContextProvider();
      if (dynProvider != null) {
        dynCtx = dynProvider.getContextForWorkItem(this);
      }
      if (dynCtx != null) {
        Map<String,Object> mergedCtx = DynamicClientContextHelper.
          mergeDynamicClientContext(clientCtxMap, dynCtx);
        CaseMgmtContext.get().setClientContext(mergedCtx);
      }
      try {
      	ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);
      
      List<InputProperty> inputProps = this.parametersCollection.getExternalDataInputProperties();
      // IN_PROGRESS_VALUES passes the current identifier. It is replaced afterwards, so a second
      // call continues from this one.
      ExternalCaseType.FetchExternalPropertiesData fetchData = 
        externCaseType.fetchExternalProperties(this.targetOS, caseClassDesc.get_SymbolicName(),
            this.caseFolderId, ExternalRequestMode.IN_PROGRESS_VALUES, inputProps,
            this.externDataIdent);
      changedProps = 
        this.parametersCollection.mergeExternalProperties(fetchData.getExternalProperties(), false);
      
      this.externDataIdent = fetchData.getNewOpaqueIdentifier();
      }
      finally {
        if (dynCtx != null) {
          CaseMgmtContext.get().setClientContext(clientCtxMap);
        }
      }
    }
    return changedProps;
  }
  
  /**
   * Runs the final external data exchange before a save or dispatch. It does nothing for non-case
   * items or when no identifier is held.
   */
  private void prepareSave() {
    String externDataURI = getExternalDataURI();
    if (externDataURI != null && this.externDataIdent != null) {
      Map<String,Object> clientCtxMap = CaseMgmtContext.get().getClientContext();
      Map<String,Object> dynCtx = null;
      DynamicClientContextProvider dynProvider = CaseMgmtContext.get().getDynamicClientContextProvider();
      if (dynProvider != null) {
        dynCtx = dynProvider.getContextForWorkItem(this);
      }
      if (dynCtx != null) {
        Map<String,Object> mergedCtx = DynamicClientContextHelper.
          mergeDynamicClientContext(clientCtxMap, dynCtx);
        CaseMgmtContext.get().setClientContext(mergedCtx);
      }
      try {
      	ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);
      
      List<InputProperty> inputProps = this.parametersCollection.getExternalDataInputProperties();
      // FINAL_EXISTING_CASE is the last exchange before persisting, and its merge passes true,
      // unlike the in-progress merges.
      ExternalCaseType.FetchExternalPropertiesData fetchData = 
        externCaseType.fetchExternalProperties(this.targetOS, caseClassDesc.get_SymbolicName(),
            this.caseFolderId, ExternalRequestMode.FINAL_EXISTING_CASE, inputProps,
            this.externDataIdent);
      
      // The merge has to happen before doSave or doDispatch so that the external values are part
      // of what gets written.
      this.parametersCollection.mergeExternalProperties(fetchData.getExternalProperties(), true);
      this.externDataIdent = fetchData.getNewOpaqueIdentifier();
      }
      finally {
        if (dynCtx != null) {
          CaseMgmtContext.get().setClientContext(clientCtxMap);
        }
      }
    }
  }
  
  /**
   * Get the step name from the step element.
   * @return step name
   */  
  public String getStepName() {
    
    return this.stepElem.getStepName();
  }
  
  /**
   * Get the step ID from the step element.
   * @return the step ID
   */  
  public int getStepId() {
    
    // The step ID exposed here is the work order id, the same value accepted as workOrderId when
    // fetching.
    return this.stepElem.getWorkOrderId();
  }
  
  /**
   * Get the map name from the step element.
   * @return the map name
   */  
  public String getMapName() {
    
    // The map name is the current map name. The fetch methods' instrSheetId parameter refers back
    // to this.
    return this.stepElem.getCurrentMapName();
  }
  
  /**
   * Get the authored map name from the step element.
   * @return the authored map name
   */  
  public String getAuthoredMapName() {
    
    return this.stepElem.getAuthoredCurrentMapName();
  }

  /**
   * Get the workflow number from the step element.
   * @return String containing the workflow number
   */    
  public String getWorkflowNumber() {
    
    return this.stepElem.getWorkflowNumber();
  }

  /**
   * Get the originator from the step element.
   * @return String containing the originator
   */    
  public String getOriginator() {
    
    return this.stepElem.getOriginator();
  }
  
  /**
   * Get the launch date from the step element.
   * @return the launch date
   */  
  public Date getLaunchDate() {
    
    return this.stepElem.getLaunchDate();
  }
  
  /**
   * Get the step description from the step element.
   * @return String containing the step description
   */    
  public String getStepDescription() {
    
    return this.stepElem.getStepDescription();
  }
  
  /**
   * Get the deadline from the step element.
   * @return the deadline
   */  
  public Date getDeadline() {
    
    return this.stepElem.getDeadline();
  }
  
  /**
   * Get the reminder from the step element.
   * @return the reminder
   */  
  public Date getReminder() {
    
    return this.stepElem.getReminder();
  }
  
  /**
   * Get the overdue status from the step element.
   * @return the overdue status
   */  
  public int getOverdueStatus() {
    
    return this.stepElem.getOverdue();
  }
  
  /**
   * Get the locked user participant from the step element.
   * @return the locked user participant
   */  
  public VWParticipant getLockedUserParticipant() {
    
    return this.stepElem.getLockedUserPx();
  }               
  
  /**
   * Get the case folder ID from the step element.
   * @return the case folder ID
   */
  public Id getCaseFolderId() {
    
    return this.caseFolderId;
  }
  
  /**
   * Get the case type name of the case folder.
   * @return the case type name
   */  
  public String getCaseTypeName() {
	  String caseTypeName = null;
	  // Null for non-case workflows, because the class description is loaded only when a case
	  // folder id was found.
	  if (caseClassDesc != null) {
		caseTypeName = this.caseClassDesc.get_SymbolicName();
	  }
	  return caseTypeName;
  }
  
  /**
   * Get the case task ID from the step element.
   * @return the case task ID
   */  
  public Id getCaseTaskId() {
    
    return this.caseTaskId;
  }
    
  /**
   * Get the step processor info object from the step element, if present.
   * @return the step processor info object
   */  
  public VWStepProcessorInfo getStepProcessorInfo() {

    // Create a step processor info instance on first request (or if null was retrieved)
    if (this.stepProcessorInfo == null) {
      this.stepProcessorInfo = this.stepElem.fetchStepProcessorInfo();
    }

    return this.stepProcessorInfo;
  }
  
  /**
   * Lock the step element in the TaskManager but keep the work item available in 
   * the API.
   */  
  public void lockStep() {

    // false requests a normal lock. overrideLockStep passes true to take over a lock held by
    // another user.
    this.stepElem.doLock(false);
  }
  
  /**
   * Perform an override lock of the step element in the TaskManager but keep the 
   * work item available in the API.
   */    
  public void overrideLockStep() {
    
    this.stepElem.doLock(true);
  }
  
  /**
   * Save the step element in the TaskManager to update the current values.
   */    
  public void saveStep() {
  
    // External data is finalized first. If that call throws, the step is not saved.
    prepareSave();

    this.stepElem.doSave(false);
  }

  /**
   * Abort the step element in the TaskManager.
   */    
  public void abortStep() {
    
    this.stepElem.doAbort();
  }
    
  /**
   * Complete the step element in the TaskManager by applying the updated 
   * values to the step; it is equivalent to calling the step element's doDispatch method.
   */   
  public void completeStep() {
    
    // As with saveStep, external data is finalized before the dispatch, and a failure there
    // prevents completing the step.
    prepareSave();
    this.stepElem.doDispatch();
  }
}
