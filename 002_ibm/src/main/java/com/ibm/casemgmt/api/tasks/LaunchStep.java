/*
 * Builds and holds the parameter state for launching one case task step, wrapping a
 * StepElementDataEx and the ParametersCollection created for it. The three package-private
 * factories fix the launch kind (new, in progress or backdoor) and call initialize, which chooses
 * the matching collection factory. When the case class gives a non-empty CmAcmExternalDataURI
 * default, an external data service can be asked for values. A new launch asks once during
 * initialize. fetchDependentParameterChanges and prepareSave ask again later, but only once
 * externDataIdent is non-null, and each fetch replaces that identifier. Around each fetch the
 * thread's CaseMgmtContext client context may be swapped for a merged one and is restored in a
 * finally block.
 */
package com.ibm.casemgmt.api.tasks;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.util.Id;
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

import filenet.pe.ce.casehandlers.StepElementDataEx;
import filenet.vw.api.VWStepProcessorInfo;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A step-processable object that is being launched with the effects of a launch step.
 * It can be a new step-processable being launched, an in-progress step-processable
 * being launched, or a step-processable launched from a backdoor step element.
 * Before saving, {@code prepareSave} fetches the final values from the external
 * data source when the case type is external data enabled.
 * 
 * @see Task
 * @see StepParameter
 *
 */
public final class LaunchStep
{
   private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
   
   /**
    * Launch kind, fixed at construction by the chosen factory. It decides which
    * ParametersCollection factory initialize calls, whether initialize fetches external data, and
    * whether the step element accessors below are allowed (NEW only).
    */
   private enum StepInstanceType
   {
      NEW,
      IN_PROGRESS,
      BACKDOOR
   }
   
   /**
    * Zero-length result returned by fetchDependentParameterChanges when no fetch happens; a
    * zero-length array has no elements to change, so one instance can be shared by every call.
    */
   private static final String[] STRING_ARRAY_PROTOTYPE = new String[0];
   
   private final StepInstanceType stepInstanceType;
   private final StepElementDataEx stepElemDataEx;
   private final ObjectStoreReference targetOSRef;
   private final ClassDescription caseClassDesc;
   private final ClassDescription taskClassDesc;
   private final Id caseId;
   /**
    * Assigned once in initialize, which every factory calls right after construction; all
    * parameter and non-step property methods delegate to it.
    */
   private ParametersCollection parametersCollection;
   /**
    * Opaque identifier handed back by the external data service. It stays null until a fetch or
    * setExternalDataIdentifier sets it, and while it is null the later fetches in
    * fetchDependentParameterChanges and prepareSave are skipped.
    */
   private String externDataIdent;
   /**
    * Cache for getStepProcessorInfo, filled on first call.
    */
   private VWStepProcessorInfo stepProcessorInfo;
   
   /**
    * Reads the case ID from the "Id" value of caseProps, so caseProps must be non-null here; both
    * property sets are then passed to initialize, which may call the external data service before
    * this returns.
    */
   static LaunchStep createNewLaunchStep(StepElementDataEx stepElemDataEx,
                                         ObjectStoreReference targetOSRef,
                                         ClassDescription caseClassDesc,
                                         ClassDescription taskClassDesc,
                                         CaseMgmtProperties caseProps,
                                         CaseMgmtProperties taskProps)
   {
      // The case ID is taken from the case properties.
      Id caseId = (Id) caseProps.getObjectValue("Id");
      
      // Construction only stores fields; initialize must run before the object is handed out,
      // because parametersCollection is null until then.
      LaunchStep launchStep = new LaunchStep(stepElemDataEx,
                                             StepInstanceType.NEW,
                                             targetOSRef,
                                             caseClassDesc,
                                             taskClassDesc,
                                             caseId);
      launchStep.initialize(caseProps, taskProps);
      return launchStep;
   }

   /**
    * Passes no case or task properties to initialize, so the collection is built from the step
    * element alone and no external fetch happens at creation.
    */
   static LaunchStep createInProgressLaunchStep(StepElementDataEx stepElemDataEx,
                                                ObjectStoreReference targetOSRef,
                                                ClassDescription caseClassDesc,
                                                ClassDescription taskClassDesc,
                                                Id caseId)
   {
      LaunchStep launchStep = new LaunchStep(stepElemDataEx,
                                             StepInstanceType.IN_PROGRESS,
                                             targetOSRef,
                                             caseClassDesc,
                                             taskClassDesc,
                                             caseId);
      launchStep.initialize(null, null);
      return launchStep;
   }

   /**
    * Same shape as the in-progress factory, but initialize builds the collection with the backdoor
    * variant of ParametersCollection.
    */
   static LaunchStep createLaunchStepFromBackdoorStepElementDataEx(StepElementDataEx stepElemDataEx,
                                                                   ObjectStoreReference targetOSRef,
                                                                   ClassDescription caseClassDesc,
                                                                   ClassDescription taskClassDesc,
                                                                   Id caseId)
   {
      LaunchStep launchStep = new LaunchStep(stepElemDataEx,
                                      StepInstanceType.BACKDOOR,
                                      targetOSRef,
                                      caseClassDesc,
                                      taskClassDesc,
                                      caseId);
      launchStep.initialize(null, null);
      return launchStep;
   }

   /**
    * Stores references only; no validation and no remote calls, so a null caseClassDesc is allowed
    * and handled later in initialize.
    */
   private LaunchStep(StepElementDataEx stepElemDataEx,
                      StepInstanceType stepInstanceType,
                      ObjectStoreReference targetOSRef,
                      ClassDescription caseClassDesc,
                      ClassDescription taskClassDesc,
                      Id caseId)
   {
      this.stepElemDataEx = stepElemDataEx;
      this.stepInstanceType = stepInstanceType;
      this.targetOSRef = targetOSRef;
      this.caseClassDesc = caseClassDesc;
      this.taskClassDesc = taskClassDesc;
      this.caseId = caseId;
   }
   
   /**
    * Builds parametersCollection for the launch kind, then, for a NEW launch on an external data
    * enabled case type, fetches initial values and stores the returned identifier. Any exception
    * from the fetch propagates after the client context is restored.
    */
   private void initialize(CaseMgmtProperties caseProps,
                           CaseMgmtProperties taskProps)
   {
      PropertyDescriptionList casePropDescList = null;
      int caseSuperClassCount = 0;
      String externDataURI = null;
      boolean supportExternalData = false;
      // With no case class description, the property list stays null, the superclass count stays 0
      // and external data is treated as off, so the fetch below is never attempted.
      if (caseClassDesc != null) {
         casePropDescList = caseClassDesc.get_PropertyDescriptions();
         caseSuperClassCount = caseClassDesc.get_SuperclassPropertyCount();
         externDataURI = getExternalDataURI();
         supportExternalData = externDataURI != null;
      }
      
      // The kind of ParametersCollection depends on the type of LaunchStep being created.
      if (stepInstanceType == StepInstanceType.NEW) {
         // Creates a ParametersCollection for a new step processable being launched.
         parametersCollection = ParametersCollection.createCollectionForNewLaunch(stepElemDataEx,
                                                                                  casePropDescList,
                                                                                  caseSuperClassCount,
                                                                                  caseProps,
                                                                                  taskClassDesc,
                                                                                  taskProps,
                                                                                  supportExternalData);
      }
      else if (stepInstanceType == StepInstanceType.IN_PROGRESS) {
         // Creates a ParametersCollection for an in-progress step processable being launched.
         parametersCollection = ParametersCollection.createCollectionForInProgressLaunch(stepElemDataEx,
                                                                                         casePropDescList,
                                                                                         caseSuperClassCount,
                                                                                         taskClassDesc,
                                                                                         supportExternalData);
      }
      else if (stepInstanceType == StepInstanceType.BACKDOOR) {
         parametersCollection = ParametersCollection.createCollectionForBackdoorLaunch(stepElemDataEx,
                                                                                       casePropDescList,
                                                                                       caseSuperClassCount,
                                                                                       taskClassDesc,
                                                                                       supportExternalData);
      }
      else {
         // Reached only if StepInstanceType gains a value that has no branch above.
         throw new IllegalStateException();
      }
      
      // Only a new launch step fetches its initial values from the external data source.
      if (stepInstanceType == StepInstanceType.NEW) {
         
         if (parametersCollection.hasCasePropertyFields() == false) {
            // This task's launch does not define step parameters for any case properties.
            // So don't pay the price to connect to the external data.
            externDataURI = null;
         }
         
         if (externDataURI != null) {
            // The case type is external data enabled and this task defines step parameters
            // for one or more case properties, so fetch their values from the external data source.
            
            // Prepare the client context so that the external data service can get access
            // to application specific objects needed to process the external data fetch.
            
            Map<String, Object> clientCtxMap = CaseMgmtContext.get().getClientContext();
            // Captured before any change so the finally block can put back exactly this map.
            Map<String, Object> dynCtx = null;
            DynamicClientContextProvider dynProvider = CaseMgmtContext.get().getDynamicClientContextProvider();
            if (dynProvider != null) {
               // Get any dynamic client context for this launch step.
               dynCtx = dynProvider.getContextForLaunchStep(this);
            }
            // The thread's client context is replaced only when the provider returned extra
            // context. Otherwise the existing map is used unchanged and nothing needs restoring.
            if (dynCtx != null) {
               Map<String, Object> mergedCtx = DynamicClientContextHelper.mergeDynamicClientContext(clientCtxMap,
                                                                                                    dynCtx);
               CaseMgmtContext.get().setClientContext(mergedCtx);
            }
            try {
               // caseClassDesc is non-null here, because externDataURI can only be non-null when
               // caseClassDesc was present.
               ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);
               List<InputProperty> inputProps = parametersCollection.getExternalDataInputProperties();
               
               // EXISTING_CASE mode with a null identifier, since this is the first fetch for the
               // launch; the input properties come from the just-built collection.
               ExternalCaseType.FetchExternalPropertiesData fetchData =
                     externCaseType.fetchExternalProperties(targetOSRef,
                                                            caseClassDesc.get_SymbolicName(),
                                                            caseId,
                                                            ExternalRequestMode.EXISTING_CASE,
                                                            inputProps,
                                                            null);
               
               // The list of changed names returned by the merge is not needed during
               // construction, so it is discarded here.
               parametersCollection.mergeExternalProperties(fetchData.getExternalProperties(), false);
               // Storing the new identifier is what later enables fetchDependentParameterChanges
               // and prepareSave to contact the service again.
               externDataIdent = fetchData.getNewOpaqueIdentifier();
            }
            finally {
               // Restore the client context before return.
               if (dynCtx != null) {
                  // Restored only when it was replaced above; because this runs in finally, a
                  // failed fetch still leaves the original context in place.
                  CaseMgmtContext.get().setClientContext(clientCtxMap);
               }
            }
         }
      }
   }
   
   /**
    * Re-read on every call from the case class's CmAcmExternalDataURI property description
    * default. An empty default is turned into null, so callers need only a null test; for example,
    * a default of "" yields null and external data is off.
    */
   private String getExternalDataURI()
   {
      String uri = null;
      if (caseClassDesc != null) {
         PropertyDescriptionString pd = (PropertyDescriptionString)
               CEObject.findRequiredPropertyDescription(caseClassDesc.get_PropertyDescriptions(),
                                                        "CmAcmExternalDataURI");
         uri = pd.get_PropertyDefaultString();
         if (uri != null) {
            if (uri.length() == 0) {
               uri = null;
            }
         }
      }
      return uri;
   }
   
   /**
    * Package-private access to the wrapped step element data for other classes in this package.
    */
   StepElementDataEx getStepElementDataEx()
   {
      return stepElemDataEx;
   }
   
   public boolean isNewLaunchStep()
   {
      return (stepInstanceType == StepInstanceType.NEW);
   }
   
   public String getExternalDataIdentifier()
   {
      return externDataIdent;
   }
   
   /**
    * For in-progress and backdoor launches, initialize never fetches, so this setter is the only
    * way their identifier becomes non-null and enables the later fetches.
    */
   public void setExternalDataIdentifier(String externDataIdent)
   {
      this.externDataIdent = externDataIdent;
   }
   
   /**
    * Allowed only for a NEW launch; any other kind gets an INCORRECT_STATE exception instead of
    * the step element's responses.
    */
   public String[] getStepResponses()
   {
      if (stepInstanceType != StepInstanceType.NEW) {
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0087E.UNEXPECTED_ERROR",
               ErrorCategory.INCORRECT_STATE);
      }
      return stepElemDataEx.getStepResponses();
   }
   
   public String getWorkflowName()
   {
      return stepElemDataEx.getWorkflowName();
   }
   
   public String getWorkObjectNumber()
   {
      return stepElemDataEx.getWorkObjectNumber();
   }
   
   public String getSubject()
   {
      return stepElemDataEx.getSubject();
   }
   
   public void setSubject(String subject)
   {
      stepElemDataEx.setSubject(subject);
   }
   
   public String getComment()
   {
      return stepElemDataEx.getComment();
   }
   
   public void setComment(String comment)
   {
      stepElemDataEx.setComment(comment);
   }
   
   /**
    * Any exception from the step element, such as a response it rejects, comes back as an
    * ILLEGAL_ARGUMENT case management exception carrying the original localized message.
    */
   public void setSelectedResponse(String response)
   {
      // CAUTION: API method may throw exceptions, so must catch here and encapsulate in the
      // CaseMgmtException.
      try {
         stepElemDataEx.setSelectedResponse(response);
      }
      catch (Exception e) {
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0006E.EXTERNAL_ERROR_MESSAGE", e, ErrorCategory.ILLEGAL_ARGUMENT, e.getLocalizedMessage());
      }
   }
   
   public String getSelectedResponse()
   {
      return stepElemDataEx.getSelectedResponse();
   }
   
   /**
    * NEW launches only; the name is read from the step element held by the step element data.
    */
   public String getStepName()
   {
      if (stepInstanceType != StepInstanceType.NEW) {
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0087E.UNEXPECTED_ERROR",
               ErrorCategory.INCORRECT_STATE);
      }
      return stepElemDataEx.getStepElement().getStepName();
   }
   
   /**
    * NEW launches only; the returned ID is the step element's work order ID.
    */
   public int getStepId()
   {
      if (stepInstanceType != StepInstanceType.NEW) {
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0087E.UNEXPECTED_ERROR",
               ErrorCategory.INCORRECT_STATE);
      }
      return stepElemDataEx.getStepElement().getWorkOrderId();
   }
   
   /**
    * NEW launches only; returns the step element's current map name, while getAuthoredMapName
    * returns its authored form.
    */
   public String getMapName()
   {
      if (stepInstanceType != StepInstanceType.NEW) {
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0087E.UNEXPECTED_ERROR",
               ErrorCategory.INCORRECT_STATE);
      }
      return stepElemDataEx.getStepElement().getCurrentMapName();
   }

   public String getAuthoredMapName()
   {
      if (stepInstanceType != StepInstanceType.NEW) {
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0087E.UNEXPECTED_ERROR",
               ErrorCategory.INCORRECT_STATE);
      }
      return stepElemDataEx.getStepElement().getAuthoredCurrentMapName();
   }
   
   public String getStepDescription()
   {
      if (stepInstanceType != StepInstanceType.NEW) {
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0087E.UNEXPECTED_ERROR",
               ErrorCategory.INCORRECT_STATE);
      }
      return stepElemDataEx.getStepElement().getStepDescription();
   }
   
   /**
    * NEW launches only. The first call fetches the processor info from the step element and later
    * calls return the cached object; if the fetch yields null, the next call fetches again.
    */
   public VWStepProcessorInfo getStepProcessorInfo()
   {
      if (stepInstanceType != StepInstanceType.NEW) {
         throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
               "A0087E.UNEXPECTED_ERROR",
               ErrorCategory.INCORRECT_STATE);
      }
      if (stepProcessorInfo == null) {
         stepProcessorInfo = stepElemDataEx.getStepElement().fetchStepProcessorInfo();
      }
      return stepProcessorInfo;
   }

   /**
    * The parameter lookups and setters from here down pass straight through to
    * parametersCollection; which names exist depends on how initialize built it for this launch
    * kind.
    */
   public String[] getParameterNames()
   {
      return parametersCollection.getParameterNames();
   }

   public String[] getParameterAuthoredNames()
   {
      return parametersCollection.getParameterAuthoredNames();
   }
   
   public StepParameter getParameter(String name)
   {
      return parametersCollection.getParameter(name);
   }
   
   public StepParameter getParameterByAuthoredName(String authName)
   {
      return parametersCollection.getParameterByAuthoredName(authName);
   }
   
   public String[] getParameterSymbolicNames(String propertyProvider)
   {
      return parametersCollection.getParameterSymbolicNames(propertyProvider);
   }
   
   /**
    * Looks a parameter up by the property provider plus the symbolic name of its property, rather
    * than by step parameter name.
    */
   public StepParameter getParameterBySymbolicName(String propertyProvider,
                                                   String propertySymbolicName)
   {
      return parametersCollection.getParameterBySymbolicName(propertyProvider, propertySymbolicName);
   }
   
   public Object getParameterValue(String name)
   {
      return parametersCollection.getParameterValue(name);
   }
   
   public void setParameterValue(String name, Object value)
   {
      parametersCollection.setParameterValue(name, value);
   }
   
   public void setReferenceParameterValue(String name,
                                          Object value, 
                                          int valueType)
   {
      parametersCollection.setReferenceParameterValue(name, value, valueType);
   }
   
   /**
    * Non-step properties are values kept by the collection alongside the step parameters, with
    * their own name, value and description accessors.
    */
   public String[] getNonStepPropertyNames()
   {
      return parametersCollection.getNonStepPropertyNames();
   }
   
   public Object getNonStepPropertyValue(String name)
   {
      return parametersCollection.getNonStepPropertyValue(name);
   }
   
   public PropertyDescription getNonStepPropertyDescription(String name)
   {
      return parametersCollection.getNonStepPropertyDescription(name);
   }
   
   public void setNonStepPropertyValue(String name, Object value)
   {
      parametersCollection.setNonStepPropertyValue(name, value);
   }
   
   /**
    * This method will fetch any dependent parameter changes from the external data enabled source
    * to reflect changes made by external data business processes. 
    * 
    * @return  String array of names of the dependent parameters that changed as a result of
    * merging the changes from the external data source.  If external data is not in use
    * this is an empty array.
    */
   public String[] fetchDependentParameterChanges()
   {
      // Stays as the shared empty array when either the URI or the identifier is missing, so
      // callers never receive null.
      String[] changedProps = STRING_ARRAY_PROTOTYPE;
      
      String externDataURI = getExternalDataURI();
      
      // Both are needed. A NEW launch whose parameters cover no case properties never fetched and
      // so has no identifier, and other launch kinds have one only if setExternalDataIdentifier
      // was called.
      if (externDataURI != null && externDataIdent != null) {
         // The case type is external data enabled and the external data identifier
         // has previously been assigned.
         
         // Prepare the client context so that the external data service can get access
         // to application specific objects needed to process the external data fetch.
         
         Map<String, Object> clientCtxMap = CaseMgmtContext.get().getClientContext();
         Map<String, Object> dynCtx = null;
         DynamicClientContextProvider dynProvider = CaseMgmtContext.get().getDynamicClientContextProvider();
         if (dynProvider != null) {
            // Get any dynamic client context for this launch step.
            dynCtx = dynProvider.getContextForLaunchStep(this);
         }
         if (dynCtx != null) {
            Map<String, Object> mergedCtx = DynamicClientContextHelper.mergeDynamicClientContext(clientCtxMap,
                                                                                                 dynCtx);
            CaseMgmtContext.get().setClientContext(mergedCtx);
         }
         try {
            ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);
            List<InputProperty> inputProps = parametersCollection.getExternalDataInputProperties();
            
            // IN_PROGRESS_VALUES mode sends the current parameter inputs together with the
            // identifier from the previous fetch, so the service can work out dependent changes.
            ExternalCaseType.FetchExternalPropertiesData fetchData =
                  externCaseType.fetchExternalProperties(targetOSRef,
                                                         caseClassDesc.get_SymbolicName(),
                                                         caseId,
                                                         ExternalRequestMode.IN_PROGRESS_VALUES,
                                                         inputProps,
                                                         externDataIdent);
            
            // Unlike initialize and prepareSave, the names of the parameters changed by the merge
            // are kept and returned to the caller.
            changedProps = parametersCollection.mergeExternalProperties(fetchData.getExternalProperties(), false);
            // Each fetch replaces the identifier, so the next fetch always sends the most recent
            // one.
            externDataIdent = fetchData.getNewOpaqueIdentifier();
         }
         finally {
            // Restore the client context before return.
            if (dynCtx != null) {
               CaseMgmtContext.get().setClientContext(clientCtxMap);
            }
         }
      }
      
      return changedProps;
   }
   
   /**
    * Package-private final fetch before saving. It uses the same guard and context swapping as
    * fetchDependentParameterChanges, but with FINAL_EXISTING_CASE mode and a true merge flag; if
    * the guard fails, nothing is fetched and the current values are saved as they are.
    */
   void prepareSave()
   {
      // Fetch the final values from the external data source before saving.
      String externDataURI = getExternalDataURI();
      
      if (externDataURI != null && externDataIdent != null) {
         // The case type is external data enabled and the external data identifier
         // has previously been assigned.
         
         // Prepare the client context so that the external data service can get access
         // to application specific objects needed to process the external data fetch.
         
         Map<String, Object> clientCtxMap = CaseMgmtContext.get().getClientContext();
         Map<String, Object> dynCtx = null;
         DynamicClientContextProvider dynProvider = CaseMgmtContext.get().getDynamicClientContextProvider();
         if (dynProvider != null) {
            // Get any dynamic client context for this launch step.
            dynCtx = dynProvider.getContextForLaunchStep(this);
         }
         if (dynCtx != null) {
            Map<String, Object> mergedCtx = DynamicClientContextHelper.mergeDynamicClientContext(clientCtxMap,
                                                                                                 dynCtx);
            CaseMgmtContext.get().setClientContext(mergedCtx);
         }
         try {
            ExternalCaseType externCaseType = new ExternalCaseType(externDataURI);
            List<InputProperty> inputProps = parametersCollection.getExternalDataInputProperties();
            
            ExternalCaseType.FetchExternalPropertiesData fetchData =
                  externCaseType.fetchExternalProperties(targetOSRef,
                                                         caseClassDesc.get_SymbolicName(),
                                                         caseId,
                                                         ExternalRequestMode.FINAL_EXISTING_CASE,
                                                         inputProps,
                                                         externDataIdent);
            
            // The only merge called with true, and its list of changed names is ignored.
            parametersCollection.mergeExternalProperties(fetchData.getExternalProperties(), true);
            // The identifier is still replaced after this final fetch, so a later call would send
            // the newest one.
            externDataIdent = fetchData.getNewOpaqueIdentifier();
         }
         finally {
            // Restore the client context before return.
            if (dynCtx != null) {
               CaseMgmtContext.get().setClientContext(clientCtxMap);
            }
         }
      }
      return;
   }
}
