package com.ibm.casemgmt.api.tasks;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.constants.PropertyState;
import com.filenet.api.core.Factory;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionBoolean;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.intgimpl.AuthorizationAnalysis;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskTypeClassBridge;
import com.ibm.casemgmt.intgimpl.constants.WorkflowType;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.DeployedTaskTypeInfo;
import com.ibm.casemgmt.intgimpl.targetos.DeployedTaskTypeInfoCache;

/**
 * A class describing a Case Manager task type (a task class).
 * 
 * <p>
 * {@code TaskType} objects also provide a way to determine if the client
 * connected to the target object store has the security rights to create a new 
 * task of this type, and to check if a new task of this type requires launch
 * information (such as launch step properties or a launch map).
 */
public final class TaskType
{
   /**
    * Exposes only the class bridge. TaskType has no instance bridge, so getInstanceBridge throws
    * for any instance.
    */
   private final static class BridgeExtractorImpl
   implements BridgeExtractor
   {
      public ClassBridge getClassBridge()
      {
         return classBridgeImpl;
      }
      
      public InstanceBridge getInstanceBridge(Object instance)
      {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * Lets bridge users build a TaskType through createNewInstance, which is private to this class.
    */
   private final static class ClassBridgeImpl
   implements TaskTypeClassBridge
   {
      public TaskType newInstance(ObjectStoreReference targetOS,
                                  CaseConfiguration.Unmodifiable caseConfig,
                                  ClassDescription taskClassDesc)
      {
         return createNewInstance(targetOS, caseConfig, taskClassDesc);
      }
   }
   
   /**
    * Both bridge objects are declared before the static block. Static initializers run in textual
    * order, so extractorImpl is non-null when it is registered.
    */
   private static final TaskTypeClassBridge classBridgeImpl = new ClassBridgeImpl();

   private static final BridgeExtractor extractorImpl = new BridgeExtractorImpl();
   
   /**
    * Runs once, when TaskType is initialized. Until then the registry holds no extractor for this
    * class name.
    */
   static
   {
      // Register the bridge extractor for this class.
      BridgeRegistry.addExtractor(TaskType.class.getName(), extractorImpl);
   }

   private final Id taskClassId;
   private final String taskName;
   private final String taskDisplayName;
   private final String description;
   private final boolean requiresLaunchInfo;
   private final ObjectStoreReference targetOS;
   private final boolean isHidden;
   private final boolean isContainer;
   private final boolean isToDo;
   private final String defaultView;
   
   /**
    * Package-private; outside this package TaskType objects come from createNewInstance through
    * the class bridge.
    */
   TaskType(ObjectStoreReference targetOS,
            Id taskClassId,
            String taskName,
            String taskDisplayName,
            String description,
            boolean requiresLaunchInfo,
            boolean isHidden,
            boolean isContainer,
            boolean isToDo,
            String defaultView)
   {
      this.taskClassId = taskClassId;
      this.taskName = taskName;
      this.taskDisplayName = taskDisplayName;
      this.description = description;
      this.requiresLaunchInfo = requiresLaunchInfo;
      this.targetOS = targetOS;
      
      this.isHidden = isHidden;
      this.isContainer = isContainer;
      this.isToDo = isToDo;
      this.defaultView = defaultView;
   }
   
   /**
    * Reads all values from the class description once. Later changes to the class are not
    * reflected in this TaskType, except in hasInstanceCreationRights, which fetches the class
    * again on each call.
    */
   private static TaskType createNewInstance(ObjectStoreReference targetOS,
                                             CaseConfiguration.Unmodifiable caseConfig,
                                             ClassDescription taskClassDesc)
   {
      Id taskClassId = taskClassDesc.get_Id();
      String taskSymbolicName = taskClassDesc.get_SymbolicName();
      String taskDisplayName = taskClassDesc.get_DisplayName();
      String taskDescription = taskClassDesc.get_DescriptiveText();
      
      WorkflowType wfType = null;
      PropertyDescription typeInfoPd = CEObject.findRequiredPropertyDescription(taskClassDesc.get_PropertyDescriptions(),
                                                                                "CmAcmTaskTypeInfo");
      PropertyEngineObject defObjProp = (PropertyEngineObject) CEObject.findRequiredProperty(typeInfoPd.getProperties(),
                                                                                             "PropertyDefaultObject");
      // The task type info default object may not be set.
      DeployedTaskTypeInfo.Unmodifiable deployedTaskTypeInfo = null;
      // NO_VALUE means the default object is not set, so there is no DeployedTaskTypeInfo to look
      // up.
      if (defObjProp.getState() != PropertyState.NO_VALUE) {
         // The default object is set, so look up the DeployedTaskTypeInfo configuration object
         deployedTaskTypeInfo = DeployedTaskTypeInfoCache.getDeployedTaskTypeInfo(targetOS,
                                                                                  taskClassDesc.get_Id(),
                                                                                  new Id(defObjProp.getObjectReference().getObjectIdentity()));
      }
      
      // The cache lookup may also return null even when the default object is set. Both cases fall
      // back to the case configuration.
      if (deployedTaskTypeInfo != null) {
         // The DeployedTaskTypeInfo configuration object exists, so use its
         // user launched workflow type.
         wfType = deployedTaskTypeInfo.getUserLaunchedWorkflowType();
      }
      else {
         // The DeployedTaskTypeInfo configuration object is not available.
         // Fallback to using the case configuration object.
         wfType = caseConfig.getDiscretionaryTaskWorkflowType(taskClassId);
      }

      
      
      // isContainer stays false when the CmAcmIsContainer property is absent or its default is
      // null.
      boolean isHidden = taskClassDesc.get_IsHidden();
      boolean isContainer = false;
      PropertyDescription pdIsContainer =
            CEObject.findOptionalPropertyDescription(taskClassDesc.get_PropertyDescriptions(),
                                                     "CmAcmIsContainer");
      if (pdIsContainer != null) {
         Boolean boolIsContainer =
               ((PropertyDescriptionBoolean) pdIsContainer).get_PropertyDefaultBoolean();
         if (boolIsContainer != null) {
            isContainer = boolIsContainer.booleanValue();
         }
      }
      
      // A container task never requires launch info, whatever its workflow type. A non-container
      // task requires it only for the PE workflow type, so a null or other workflow type gives
      // false.
      boolean requiresLaunchInfo = (isContainer == false)
                                   &&
                                   (wfType == WorkflowType.PE);
      
      // Same defaulting as isContainer: false when the property is absent or has no default.
      boolean isToDo = false;
      PropertyDescription pdIsToDo = CEObject.findOptionalPropertyDescription(taskClassDesc.get_PropertyDescriptions(), "CmAcmIsToDo");
      if (pdIsToDo != null) {
         Boolean boolIsToDo = ((PropertyDescriptionBoolean) pdIsToDo).get_PropertyDefaultBoolean();
         if (boolIsToDo != null) {
            isToDo = boolIsToDo.booleanValue();
         }
      }
      
      String defaultView =
            caseConfig.getTaskDefaultViewReferenceName(taskSymbolicName);

      TaskType taskType = new TaskType(targetOS,
                                       taskClassId,
                                       taskSymbolicName,
                                       taskDisplayName,
                                       (taskDescription == null) ? "" : taskDescription,
                                       requiresLaunchInfo,
                                       isHidden,
                                       isContainer,
                                       isToDo,
                                       defaultView);
      return taskType;
   }
   
   /** 
    * Get the generated ID of the Task class.
    * @return  the task generated ID.
    */
   public Id getId()
   {
      return taskClassId;
   }

   /** 
    * Get the symbolic name of the Task class.
    * @return  the task symbolic name.
    */
   public String getName()
   {
      return taskName;
   }

   /** 
    * Get the display name of the Task class.
    * @return  the task display name.
    */
   public String getDisplayName()
   {
      return taskDisplayName;
   }

   /** 
    * Get the description of the Task class.
    * @return  the task description, or an empty string if there is none.
    */
  public String getDescription()
   {
      return description;
   }

   /**
    * Determines if additional launch information such as launch step
    * properties or a launch map is required in the launch of 
    * a new task of this type.
    * 
    * <p>
    * Tasks used as container tasks do not require any launch information.
    * 
    * @return
    *     true if additional launch information is required to launch a task of
    *     this type, otherwise false.
    */
   public boolean isLaunchInfoRequired()
   {
      return this.requiresLaunchInfo;
   }

   /** 
    * Determines if the client connected to the target object store has security 
    * rights to instantiate a new task of the task type.
    * 
    * @return  True if the connected user can launch a new task of the
    *    defined class on the target object store, otherwise false.
    */
   public boolean hasInstanceCreationRights()
   {
      // The class definition is fetched again on every call, so the answer reflects current
      // security and deletions rather than the state at creation.
      boolean has = false;
      // A fetchless CEObject is used for the object store.
      // If the class definition is not found, we catch the exception and just return false.
      try {
         // No property filter is passed (null).
         ClassDefinition cd = Factory.ClassDefinition.fetchInstance(targetOS.getFetchlessCEObject(),
                                                                    taskClassId,
                                                                    null);
         // 256 is the create instance access right.
         has = (new AuthorizationAnalysis()).analysis(cd, 256);
      }
      catch (EngineRuntimeException e) {
         // If the class does not exist then the TaskType object refers to
         // a meta repository object that used to exist but has since been
         // deleted after this TaskType object was created.
         if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
            throw e;
         }
         // An E_OBJECT_NOT_FOUND exception indicates the class definition has
         // been deleted from the meta repository.
      }
      return has;
   }
   
   public boolean isHidden()
   {
      return isHidden;
   }
   
   public boolean isContainer()
   {
      return isContainer;
   }
   
   public boolean isToDo()
   {
      return isToDo;
   }

   public String getDefaultView()
   {
      return defaultView;
   }
}
