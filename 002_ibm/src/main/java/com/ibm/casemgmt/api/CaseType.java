package com.ibm.casemgmt.api;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.RetrievingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionInteger32;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.CasePageType;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.context.CaseMgmtContext;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.tasks.TaskType;
import com.ibm.casemgmt.api.views.PageView;
import com.ibm.casemgmt.intgimpl.AuthorizationAnalysis;
import com.ibm.casemgmt.intgimpl.CEObject;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.tasks.TaskTypeClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.views.PageViewClassBridge;
import com.ibm.casemgmt.intgimpl.callcache.DeployedCaseTypeCallCache;
import com.ibm.casemgmt.intgimpl.callcache.DeployedSolutionCallCache;
import com.ibm.casemgmt.intgimpl.externdata.ExternalCaseType;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.targetos.CaseConfiguration;
import com.ibm.casemgmt.intgimpl.targetos.SolutionConfiguration;

import filenet.vw.api.VWSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** A representation of a Content Engine class corresponding to a Case
 * Type.  Case type configuration and the class description are loaded
 * lazily when first needed. */
public final class CaseType {

    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

    private final String name;

    private final ObjectStoreReference targetOS;

    private DeployedCaseTypeCallCache caseTypeCallCache;

    private ClassDescription caseClassDesc;

    /**
     * This map and the one keyed by name hold the same TaskType objects. Entries are only added,
     * never removed.
     */
    private final Map<Id, TaskType> discretionaryTaskTypesById = new HashMap<>();
    
    private final Map<String, TaskType> discretionaryTaskTypesByName = new HashMap<>();

    /**
     * This stays null until loadDiscretionaryTaskTypes runs. After that it is an unmodifiable list
     * and is not rebuilt.
     */
    private List<TaskType> discretionaryTaskTypes;

    /**
     * caseTypeCallCache and caseClassDesc may be null. Every accessor loads them on demand before
     * use.
     */
    private CaseType(String caseTypeName, ObjectStoreReference targetOS, DeployedCaseTypeCallCache caseTypeCallCache,
            ClassDescription caseClassDesc) {
        this.name = caseTypeName;
        this.targetOS = targetOS;
        this.caseTypeCallCache = caseTypeCallCache;
        this.caseClassDesc = caseClassDesc;
    }


    /** Creates a CaseType without fetching anything.  The call cache and
     *  the class description are loaded on first use.
     *  @param objStoreRef The object store reference of the object store in which
     *  the case type object is located.
     *  @param caseTypeName The symbolic name of the case type object to locate.
     *  @return A Fetchless instance of a CaseType. */
    public static CaseType getFetchlessInstance(ObjectStoreReference objStoreRef, String caseTypeName) {
        // No server call is made here. An unknown case type name or object store only surfaces
        // when a getter first needs the call cache or the class description.
        return new CaseType(caseTypeName, objStoreRef, null, null);
    }


    /** Creates a CaseType, loading its call cache and fetching its class
     *  description from the object store.
     *  @param objStoreRef The object store in which the case type object is located.
     *  @param caseTypeName The symbolic name of the case type object to locate.
     *  @return A CaseType instance. */
    public static CaseType fetchInstance(ObjectStoreReference objStoreRef, String caseTypeName) {
        // Both the call cache and the class description are loaded now, so an invalid case type
        // name fails at creation rather than on first use.
        DeployedCaseTypeCallCache caseTypeCallCache = DeployedCaseTypeCallCache.getInstance(objStoreRef, caseTypeName);
        ClassDescription caseClassDesc = fetchCaseClassDescription(objStoreRef, caseTypeName);
        return new CaseType(caseTypeName, objStoreRef, caseTypeCallCache, caseClassDesc);
    }


    /** Fetches the class description of the case type and returns it.
     *  An unknown class or object store is reported as a case management exception.
     */
    private static ClassDescription fetchCaseClassDescription(ObjectStoreReference targetOS, String caseTypeName) {
        ClassDescription caseClassDesc;
        try {
            PropertyFilter pf = new PropertyFilter();
            // Elements with depth 0 apply to the class description itself. Elements with depth 1
            // reach one level into the objects it references, such as the property descriptions
            // and their choice lists.
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "MaximumLengthString", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "IsValueRequired", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "IsHidden", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "IsOrderable", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "IsSelectable", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "IsSearchable", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "IsSystemOwned", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "Settability", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "RequiresUniqueElements", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "SymbolicName", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "Cardinality", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "HasHierarchy", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "DataType", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "DisplayName", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "ChoiceIntegerValue", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "ChoiceStringValue", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "Id", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "DescriptiveText", null));
            // getSuperclassPropertyCount reads this from the cached description, so it must be
            // fetched here.
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "SuperclassPropertyCount", null));
            // PropertyDescriptions must stay in the filter, because getPropertyDescriptionList and
            // getExternalDataURI read it from the cached description.
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "PropertyDescriptions", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyDefaultString", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyDefaultObject", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyDefaultBoolean", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyDefaultDateTime", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyDefaultFloat64", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyDefaultId", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyDefaultInteger32", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyMinimumDateTime", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyMaximumDateTime", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyMinimumFloat64", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyMinimumInteger32", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyMaximumFloat64", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "PropertyMaximumInteger32", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "MarkingSet", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "Markings", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "MarkingValue", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "ChoiceList", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "ChoiceValues", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "ChoiceType", null));
            // getExternalDataURI looks this property up among the property descriptions and reads
            // its default string.
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
                    null, Boolean.TRUE, "CmAcmExternalDataURI", null));
            // The class is looked up by symbolic name, so the name passed in must be the case
            // type's symbolic name.
            caseClassDesc = Factory.ClassDescription.fetchInstance(targetOS.getFetchlessCEObject(), caseTypeName, pf);
        } catch (EngineRuntimeException e) {
            // Only two engine errors are translated. An unknown class name becomes
            // CASE_TYPE_NOT_FOUND, and an object store that cannot be found becomes
            // OBJECT_STORE_NOT_FOUND. Every other engine error is rethrown unchanged.
            if (e.getExceptionCode() == ExceptionCode.E_BAD_CLASSID) {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0235E.INVALID_CASETYPENAME", e,
                        ErrorCategory.CASE_TYPE_NOT_FOUND, new Object[] {caseTypeName});
            } else if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0303E.OBJECT_STORE_NOT_FOUND", e,
                        ErrorCategory.OBJECT_STORE_NOT_FOUND, new Object[] {targetOS.getObjectStoreIdentity()});
            } else {
                throw e;
            }
        }
        return caseClassDesc;
    }


    /** Fetches the ClassDescription of the case type if it is not loaded yet. */
    private void loadCaseClassDescription() {
        // The description is fetched at most once per instance. If the fetch throws, the field
        // stays null and the next call tries again.
        if (caseClassDesc == null) {
            caseClassDesc = fetchCaseClassDescription(targetOS, name);
        }
    }

    /** Retrieves the DeployedCaseTypeCallCache. */
    private void loadCaseTypeCallCache() {
        // The call cache is obtained at most once per instance. If getInstance throws, the field
        // stays null and later calls retry.
        if (caseTypeCallCache == null) {
            caseTypeCallCache = DeployedCaseTypeCallCache.getInstance(targetOS, name);
        }
    }


    // ================================================
    // ====  DEPLOYED CASE TYPE SPECIFIC METHODS   ====
    // ================================================

    /** Returns the object store for the case type.
     * @return object store for the case type. */
    public ObjectStoreReference getObjectStoreReference() {
        return targetOS;
    }


    /** Returns a list of available discretionary task types.  A discretionary
     *  task type is one that can be started by a user as opposed to one started
     *  by automation.
     *
     * @return Collections.unmodifiableList of TaskTypes. */
    public List<TaskType> getDiscretionaryTaskTypes() {
        loadDiscretionaryTaskTypes();
        // The same unmodifiable list is returned on every call.
        return discretionaryTaskTypes;
    }


    /** Returns a specifically named <b>discretionary</b> task type.    
     *  @param taskTypeName The name of a discretionary task type object.  The
     *  Java object thereby returned is cached and reused for later calls.
     * @return A discretionary TaskType object. */
    public TaskType getDiscretionaryTaskType(String taskTypeName) {

    	// The cache is keyed by the name as given. A hit skips both the call cache and the server
    	// fetch.
    	if (!discretionaryTaskTypesByName.containsKey(taskTypeName)) {
    		loadCaseTypeCallCache();
    		CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
    		List<Id> taskClassIds = caseConfig.getTaskClassIds();
    		// The ids are copied into a set so the membership test below is a hash lookup rather
    		// than a list scan.
    		Set<Id> taskClassIdsSet = new HashSet<Id>();
    		taskClassIdsSet.addAll(taskClassIds);

    		// Fetch the class description of the named task type.
    		ClassDescription taskClassDesc = null;
    		try {
    			PropertyFilter pf = new PropertyFilter();
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
    					null, Boolean.TRUE, "PropertyDescriptions", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
    					null, Boolean.TRUE, "Id", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
    					null, Boolean.TRUE, "DisplayName", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
    					null, Boolean.TRUE, "DescriptiveText", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
    					null, Boolean.TRUE, "SymbolicName", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
    					null, Boolean.TRUE, "PropertyDefaultInteger32", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
    					null, Boolean.TRUE, "PropertyDefaultBoolean", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
    					null, Boolean.TRUE, "CmAcmLaunchMode", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(2),
    					null, Boolean.TRUE, "CmAcmTaskTypeInfo", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(2),
    					null, Boolean.TRUE, "PropertyDefaultObject", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
    					null, Boolean.TRUE, "CmAcmIsContainer", null));
    			pf.addIncludeProperty(new FilterElement(Integer.valueOf(1),
    					null, Boolean.TRUE, "CmAcmIsToDo", null));
                taskClassDesc = Factory.ClassDescription.fetchInstance(targetOS.getFetchlessCEObject(), taskTypeName, null);
    		} catch (EngineRuntimeException e) {
    			if (e.getExceptionCode() == ExceptionCode.E_BAD_CLASSID) {
    				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0174E.INVALID_SYMBOLIC_NAME", e,
    						new Object[] {taskTypeName, targetOS.getObjectStoreIdentity()});            
    			}
    			throw e;
    		}
    		Id taskClassId = taskClassDesc.get_Id();
    		// A class that exists in the object store but is not listed in this case type's
    		// configuration is rejected. The check runs before the discretionary check, so each
    		// failure gets its own message.
    		if (!taskClassIdsSet.contains(taskClassId)) {
    			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0745E.TASK_TYPE_INVALID", taskTypeName, this.getName());
    		}
    		// A null return means the class is a valid task type of this case type but is not
    		// discretionary.
    		TaskType taskType = processTaskTypeIfDiscretionary(taskClassDesc, caseConfig);
    		if (taskType == null) {
    			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0746E.TASK_TYPE_NOT_DISCRETIONARY", taskTypeName);        
    		}
    		// Both caches are filled, so loadDiscretionaryTaskTypes later reuses this object by id
    		// and does not fetch it again.
    		discretionaryTaskTypesById.put(taskClassId, taskType);
    		discretionaryTaskTypesByName.put(taskTypeName, taskType);
    	}
    	TaskType taskType = discretionaryTaskTypesByName.get(taskTypeName);
    	return taskType;
    }


    /** Loads private field - discretionary task types.    
     * Task types not cached yet are fetched in one batch, and those that
     * are discretionary are added to the caches and to the list.
     */
    private void loadDiscretionaryTaskTypes() {
        
        if (discretionaryTaskTypes == null) {
            
            loadCaseTypeCallCache();
            
            CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();

            // For efficiency reasons, batch the ClassDescription GETs.
            RetrievingBatch rb = null; 
            ArrayList<ClassDescription> batchedClassDescriptionList = new ArrayList<ClassDescription>();  

            PropertyFilter pf = new PropertyFilter();

            // Id and SymbolicName are read from each batched description after retrieval, and
            // PropertyDescriptions is needed to find CmAcmLaunchMode. Removing any of these filter
            // entries would break the loop below.
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "Id", null));
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "SymbolicName", null));
            pf.addIncludeProperty(new FilterElement(null, null, null, "DisplayName", null));
            pf.addIncludeProperty(new FilterElement(null, null, null, "DescriptiveText", null));
            pf.addIncludeProperty(new FilterElement(null, null, null, "IsHidden", null));		
            pf.addIncludeProperty(new FilterElement(null, null, null, "PropertyDescriptions", null));

            List<Id> taskClassIds = caseConfig.getTaskClassIds();
            Iterator<Id> it = taskClassIds.iterator();
            ArrayList<TaskType> tempTaskTypes = new ArrayList<TaskType>();
            while(it.hasNext()) {
                Id taskClassId = it.next();
                // Task types already loaded through getDiscretionaryTaskType are reused by id, so
                // they are not fetched again. Only the ids that are not cached go into the batch.
                if(this.discretionaryTaskTypesById.containsKey(taskClassId)){
                    TaskType tt = this.discretionaryTaskTypesById.get(taskClassId);
                    tempTaskTypes.add(tt);

                } else {
                    // The batch is created lazily. If every task class id is already cached, or
                    // the configuration lists no task classes, no server round trip is made and rb
                    // stays null.
                    if(rb == null){   
                        rb = RetrievingBatch.createRetrievingBatchInstance(targetOS.getParentObjectReference().getFetchlessCEObject());
                    }
                    // getInstance makes an unfetched object with no server call. Its properties
                    // are filled in when retrieveBatch runs, so it must not be read before then.
                    ClassDescription taskClassDesc = Factory.ClassDescription.getInstance(this.targetOS.getFetchlessCEObject(), taskClassId);
                    batchedClassDescriptionList.add(taskClassDesc);
                    rb.add(taskClassDesc, pf);
                }
            }
            if(rb != null){
                rb.retrieveBatch();

                // batchedClassDescriptionList holds the same objects that were added to the batch,
                // in the same order. After retrieveBatch they carry the properties named in pf.
                // Non-discretionary entries are dropped here.
                for(int i = 0; i < batchedClassDescriptionList.size(); i++) {
                    ClassDescription taskClassDesc = batchedClassDescriptionList.get(i);
                    TaskType taskType = processTaskTypeIfDiscretionary(taskClassDesc, caseConfig);
                    if(taskType != null){ // not all task types are discretionary

                        Id taskClassId = taskClassDesc.get_Id();
                        String taskSymbolicName = taskClassDesc.get_SymbolicName();	

                        tempTaskTypes.add(taskType);
                        discretionaryTaskTypesById.put(taskClassId, taskType);

                        // This map is keyed by the class symbolic name. getDiscretionaryTaskType
                        // keys it by the name the caller passed, so a lookup only hits the cache
                        // when the caller uses the same spelling.
                        discretionaryTaskTypesByName.put(taskSymbolicName, taskType);
                    }
                }
            }
            // The list is built only once per instance and never refreshed. Task types that were
            // already cached come first, in configuration order, and the newly fetched ones follow
            // in batch order. So the result keeps the configuration order only when nothing was
            // cached beforehand.
            discretionaryTaskTypes = Collections.unmodifiableList(tempTaskTypes);
        }
    }


    /** Returns a TaskType for the passed in Task Type class description or
     * null if it isn't a Discretionary Task Type. */
    private TaskType processTaskTypeIfDiscretionary(ClassDescription taskClassDesc, CaseConfiguration.Unmodifiable caseConfig) {
        PropertyDescriptionList taskClassPropDefs = taskClassDesc.get_PropertyDescriptions();
        PropertyDescriptionInteger32 taskTypePropDesc = (PropertyDescriptionInteger32)
                CEObject.findRequiredPropertyDescription(taskClassPropDefs, "CmAcmLaunchMode");
        // The cast requires CmAcmLaunchMode to be an Integer32 property. The class-level default
        // value is what decides whether the task type is discretionary.
        int launchMode = taskTypePropDesc.get_PropertyDefaultInteger32();

        TaskType taskType;

        // Launch mode 2 marks a discretionary task type.
        if (launchMode == 2) {		
            TaskTypeClassBridge classBridge = ApiBridge.getTaskTypeClassBridge();
            taskType = classBridge.newInstance(this.targetOS, caseConfig, taskClassDesc);
        } else {
            //null taskType means this is not a Discretionary Task Type
            taskType = null;
        }
        return taskType;
    }


    /** Returns the page identifier of the page of the given page type and role.
     *  @param pageType The case page type.
     *  @param role A role associated with a page identifier mapping.  May be
     *  null, in which case the default case page is used.
     * @return The page identifier. */
    public String getPageId(CasePageType pageType, String role) {
        String pageId = null;

        loadCaseTypeCallCache();
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();

        if (pageType == CasePageType.CASE_PAGE) {
            // For CASE_PAGE a role-specific page is tried first. A null role, or a role with no
            // mapping, falls back to the default case page.
            if (role != null){
                pageId = caseConfig.getCasePage(role);
            }
            if (pageId == null){
                pageId = caseConfig.getCasePage();
            }
        } else if (pageType == CasePageType.CASE_CREATION_PAGE) {
            pageId = caseConfig.getCaseCreationPage();
        } else if (pageType == CasePageType.CASE_SPLIT_PAGE) {
            pageId = caseConfig.getCaseSplitPage();
        } else if (pageType == CasePageType.DYNAMIC_TASK_STEP_PAGE) {
            pageId = caseConfig.getDynamicTaskStepPage();
        }
        return pageId;
    }


    /** Returns the page views associated to the Case Type.
     *
     * @return A List of PageView subclass objects. */
    public List<PageView> getPageViews() {
        loadCaseTypeCallCache();
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
        List<CaseConfiguration.UnmodifiablePageViewType> implPageViewTypes = caseConfig.getPageViewTypes();
        PageViewClassBridge pvBridge = ApiBridge.getPageViewClassBridge();
        List<PageView> pageViewTypes = new ArrayList<PageView>();
        // The solution name is resolved once, outside the loop, and shared by every page view.
        String solName = getSolutionName();

        // One PageView is made per configured page view type, in configuration order. An empty
        // configuration gives an empty list. A new modifiable list is returned on each call.
        for (int i = 0; i < implPageViewTypes.size(); i++) {
            PageView pageViewType = pvBridge.newInstance(solName, name, implPageViewTypes.get(i));
            pageViewTypes.add(pageViewType);
        }
        return pageViewTypes;
    }


    // =======================================================================
    // ====  DEPLOYED CASE TYPE SPECIFIC METHODS AS CASE CLASS DESCRIPTION  ====
    // =======================================================================

    /** Returns the name of the solution in which the case type exists.
     *  @return The solution name. */
    public String getSolutionName() {
        loadCaseTypeCallCache();
        return caseTypeCallCache.getSolutionName();
    }


    /** Returns the display name.
     * @return The display name. */
    public String getDisplayName() {
        loadCaseClassDescription();
        return caseClassDesc.get_DisplayName();
    }


    /** Returns the description of the case type.
     * @return The description of the case type. */
    public String getDescription() {
        loadCaseClassDescription();
        return caseClassDesc.get_DescriptiveText();
    }


    /** Returns the case type class id.
     * @return The case type class id. */
    public Id getId() {
        loadCaseClassDescription();
        return caseClassDesc.get_Id();
    }


    /** Returns the case type symbolic name.
     * @return The case type symbolic name. */
    public String getName() {
        // This is the name given at creation. It does not require the class description to be
        // loaded and is never checked against it.
        return name;
    }


    /** Return true if the case type is represented by external data.
     * @return True or false. */
    public boolean hasExternalData() {
        // This is true when either the class default or the test data fallback gives a non-empty
        // value.
        return (getExternalDataURI() != null);
    }


    /** Returns the external data URI of the case type, falling back to the
     *  test data URI, or null if there is none.
     *  @return The external data URI or null. */
	String getExternalDataURI() {
		String uri = null;
		this.loadCaseClassDescription();
		PropertyDescription pd = CEObject.findOptionalPropertyDescription(caseClassDesc.get_PropertyDescriptions(), "CmAcmExternalDataURI");
		if (pd != null) {
            // The cast requires CmAcmExternalDataURI to be a string property.
            PropertyDescriptionString spd = (PropertyDescriptionString) pd;
            uri = spd.get_PropertyDefaultString();
            // An empty default string counts as no URI, so hasExternalData returns false unless a
            // test data URI is available.
            if (uri != null && uri.length() == 0) {
                uri = null;
            }
        }
        // Try the test data value, as a testing convenience.
        if (uri == null) {
            // The test data URI is used only when the class supplies no non-empty URI.
            uri = ExternalCaseType.getTestDataURI();
        }
		return uri;
	}
	

    /** Obtains a reference to the case type folder that is associated to a case type.
     * @return A reference to a folder object. */
    public FolderReference getFolderReference() {
        loadCaseTypeCallCache();
        return caseTypeCallCache.getCaseTypeFolderReference();
    }


    /** Gets access to the property descriptions.
     * It is assumed that the PropertyDescriptionList will not
     * be modified.
     * @return The property description list. */
    PropertyDescriptionList getPropertyDescriptionList() {
        loadCaseClassDescription();
        return caseClassDesc.get_PropertyDescriptions();
    }


    /** Returns the superclass definitions property count.
     * @return The superclass property count. @see ClassDescription. */
     int getSuperclassPropertyCount() {
        loadCaseClassDescription();
        return caseClassDesc.get_SuperclassPropertyCount();
    }

    /** Returns the Case Title Property Symbolic Name.
     * @return The case title property name. */
    public String getCaseTitlePropertyName() {
        loadCaseTypeCallCache();       
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
        return caseConfig.getCaseTitlePropertyName();
    }


    // =======================================================================
    // ====  'HAS' METHODS - Authorization (AccessRights) checks   ===========
    // =======================================================================

    /** Returns true if the caller has the access rights (mask 16) on the
     *  case type folder to add annotations.  If the folder is not found,
     *  false is returned.
     *  @return True or false. */
    public boolean hasAnnotateCreationRights() {
        boolean has = false;
        try {
            // A folder-not-found error, whether from fetching the folder or from the rights
            // analysis, yields false. Any other engine error propagates to the caller.
            has = hasAnnotateCreationRights(getFolderReference().fetchCEObject());
        } catch (EngineRuntimeException e) {
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw e;
            }
        }
        return has;
    }


    /** Returns true if the caller has the access rights (mask 16) on the
     *  given case type folder to add annotations.  If the folder is not
     *  found, false is returned.
     *  @param caseTypeFolder A Case Type object Folder.
     *  @return True or false. */
    public boolean hasAnnotateCreationRights(Folder caseTypeFolder) {
        boolean has = false;
        try {
            // A folder-not-found raised during the analysis yields false. Any other engine error
            // propagates.
            has = new AuthorizationAnalysis().analysis(caseTypeFolder, 16);
        } catch (EngineRuntimeException e) {
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw e;
            }
        }
        return has;
    }


    /** Fetches the ClassDefinition of the case type to determine whether
     *  the caller can create case instances (access mask 256).
     *  If the class definition is not found, false is returned.
     *  @return True or false. */
    public boolean hasInstanceCreationRights() {
        boolean has = false;
        try {
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "AccessMask", null));
            // Only AccessMask is requested, which is all the rights analysis below reads from the
            // class definition.
            ClassDefinition cd = Factory.ClassDefinition.fetchInstance(this.targetOS.getFetchlessCEObject(), getName(), pf);
            has = new AuthorizationAnalysis().analysis(cd, 256);
        } catch (EngineRuntimeException e) {
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw e;
            }
        }
        return has;
    }


    /** Returns true if the caller has the access rights (mask 512) on the
     *  case type folder to create subfolders.  If the folder is not found,
     *  false is returned.
     *  @return True or false. */
    public boolean hasCreateSubfolderRights() {
        boolean has = false;
        try {
            // The folder is fetched on each call. If it cannot be found the result is false.
            has = hasCreateSubfolderRights(getFolderReference().fetchCEObject());
        } catch (EngineRuntimeException e) {
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw e;
            }
        }
        return has;
    }


    /** Returns true if the caller has the access rights (mask 512) on the
     *  given case type folder to create subfolders.  If the folder is not
     *  found, false is returned.
     *  @param caseTypeFolder A Case Type object Folder.
     *  @return True or false. */
    public boolean hasCreateSubfolderRights(Folder caseTypeFolder) {
        boolean has = false;
        try {
            // A folder-not-found raised during the analysis yields false. Any other engine error
            // propagates.
            has = new AuthorizationAnalysis().analysis(caseTypeFolder, 512);
        } catch (EngineRuntimeException e) {
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
                throw e;
            }
        }
        return has;
    }


    /** Obtains the VW session for the solution in which the case type
     *  resides.
     * @return A VWSession object. */
    public VWSession getVWSession() {
        // The solution name comes from the case type call cache. The process engine session is
        // then found by the Content Engine connection URI together with the solution's connection
        // point.
        DeployedSolutionCallCache solCache = DeployedSolutionCallCache.getInstance(targetOS, getSolutionName());
        SolutionConfiguration.Unmodifiable solConfig = solCache.getUnmodifiableSolutionConfiguration();
        VWSession session = CaseMgmtContext.get().getVWSessionCache().getVWSession(
                targetOS.getFetchlessCEObject().getConnection().getURI(),
                solConfig.getConnectionPoint());
        // The session cache returns null when no session can be built, and that case is turned
        // into a case management exception here.
        if (session == null) {
            // throw indicating that the session could not be constructed.
            throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0103E.MISSING_PROCESS_ENGINE_SESSION");
        }
        return session;
    }

    /** Returns an indicator of whether dynamic tasks can be used with the Case Type.
     * The value is read from the case type configuration.
     * @return True or false */
    public boolean isDynamicTaskAllowed() {
        loadCaseTypeCallCache();
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
        return caseConfig.getDynamicTaskSupport();
    }


    /** Returns an indicator of whether external documents can be used
     *  with the case type.
     * The value is read from the case type configuration.
     * @return True or false */
    public boolean isExternalDocumentsAllowed() {
        loadCaseTypeCallCache();
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
        return caseConfig.getExternalDocumentsSupport();
    }
    
    /**
     * Returns an indicator to indicate if external documents can be collaborated
     * on via Box.
     * 
     * @return indicator stating if collaboration using Box is allowed for this
     *         {@code caseType}.
     */
    public boolean isBoxCollaborationAllowed() {
    	loadCaseTypeCallCache();
    	CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
    	return caseConfig.getBoxCollaborationSupport();
    }

    /** Returns an indicator of whether the external document title should 
     * be copied when an external document is created.
     * The value is read from the case type configuration.
     * @return True or false */
    public boolean isCopyExternalDocumentTitleAllowed() {
        loadCaseTypeCallCache();
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
        return caseConfig.getCopyExternalDocumentTitle();
    }

    /** Fetches dynamic tasks - instances of the class whose symbolic name is the
     *  dynamic task class name registered for a case type.
     *  @param continuationToken null or a continuation token returned by a prior
     *  call to this method.
     *  @param additionalFilter A SQL WHERE string to be ANDed to the base query
     *  or null.
     *  @param orderByPropName The name of a property on which to sort.
     *  @param isDescending if true, order in descending order of property values,
     *  Otherwise order in ascending order of property values.
	 *  @return A FetchDynamicTasksResult object containing the result set and
	 *  a continuation token. */
	public FetchDynamicTasksResult fetchDynamicTasks(String continuationToken, String additionalFilter, String orderByPropName,
			boolean isDescending) {
		// A batch size of -1 is below 1, so the query keeps its default batch size.
		return fetchDynamicTasks(continuationToken, additionalFilter, orderByPropName, isDescending, -1);
	}


    /** Fetches dynamic tasks - instances of the class whose symbolic name is the
     *  dynamic task class name registered for a case type.
     *  @param continuationToken null or a continuation token returned by a prior
     *  call to this method.
     *  @param additionalFilter A SQL WHERE string to be ANDed to the base query
     *  or null.
     *  @param orderByPropName The name of a property on which to sort.
     *  @param isDescending if true, order in descending order of property values,
     *  Otherwise order in ascending order of property values.
	 *  @param batchSize A batch size; values below 1 leave the default batch size.
	 *  @return A FetchDynamicTasksResult object containing the result set and
	 *  a continuation token. */
	public FetchDynamicTasksResult fetchDynamicTasks(String continuationToken, String additionalFilter, String orderByPropName,
			boolean isDescending, int batchSize) {
		CaseMgmtLogger.entering(logger, "CaseType", "fetchDynamicTasks");
		loadCaseTypeCallCache();
		CaseMgmtLogger.trace(logger, "getting dynamic task class name");
		String dynamicTaskName = caseTypeCallCache.getUnmodifiableCaseConfiguration().getDynamicTaskClassName();
		CaseMgmtLogger.trace(logger, "done getting dynamic task class name");
		// A null or empty dynamic task class name means the case type does not support dynamic
		// tasks, and an exception is thrown instead of running a query.
		if (dynamicTaskName != null && dynamicTaskName.length() > 0) {
			CaseMgmtLogger.trace(logger, "setting up dynamic task query");
			DynamicTaskQuery query = new DynamicTaskQuery(targetOS, dynamicTaskName);
			query.setContinationToken(continuationToken);
			query.setAdditionalFilter(additionalFilter);
			// A batch size of 0 or less is ignored, and the query's own default applies.
			if (batchSize >= 1)
				query.setBatchSize(batchSize);
			query.setOrderByPropertyName(orderByPropName);
			query.setIsDescending(isDescending);
			CaseMgmtLogger.trace(logger, "done - setting up dynamic task query");
			CaseMgmtLogger.trace(logger, "executing query");
			query.query();
			CaseMgmtLogger.trace(logger, "done - executing query");
			// The exit trace is only logged on success. The exception path and query failures
			// leave no exiting entry.
			CaseMgmtLogger.exiting(logger, "CaseType", "fetchDynamicTasks");
			// Pass the returned continuation token back into this method to fetch the next page.
			// It may be null.
			return new FetchDynamicTasksResult(query.getResults(), query.getContinuationToken());
		} else {
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0621E.DYNAMIC_TASK_NOT_SUPPORTED", this.name);
		}
	}
	
	
	/** Definition of return value from {@link #fetchDynamicTasks} which contains the
	 *  query result set.  It also contains a continuation token that can be used for
	 *  subsequent 'page' fetches. */
	public static final class FetchDynamicTasksResult {       
		private final List<IndependentObject> results;
	    private final String continuationToken;
		      
		private FetchDynamicTasksResult(List<IndependentObject> results, String continuationToken) {
			// Collections.unmodifiableList wraps the query's list rather than copying it. Callers
			// cannot modify it through this result.
			this.results = Collections.unmodifiableList(results);
			this.continuationToken = continuationToken;
		}

		/** Gets the result set.
		 * @return A list of IndependentObjects.  This is immutable. */
		public List<IndependentObject> getResults() {
			return results;
		}
		
		/** Gets the continuation token from a FetchDynamicTasks operation.
		 * @return The continuation token or null */
		public String getContinuationToken() {
			return continuationToken;
		}
	}

	/** Gets the Default View reference name for the case type specified
     *
     * @return Default view reference name */
    public String getDefaultView() {
        loadCaseTypeCallCache();
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
        return caseConfig.getDefaultViewReferenceName();
    }    
    /** Returns true if the caller can create instances (access mask 256) of
     *  the dynamic task class of the case type.  False if the case type has
     *  no dynamic task class or it is not found.
     *  @return True or false. */
    public boolean hasDynamicTaskCreationRights() {
        boolean has = false;
        
        loadCaseTypeCallCache();
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
        String dynamicTaskClassName = caseConfig.getDynamicTaskClassName();
        
        // A null or empty dynamic task class name returns false without any server call.
        if ( dynamicTaskClassName == null || dynamicTaskClassName.equalsIgnoreCase("")){
            return has;
        }
        try {
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(new FilterElement(Integer.valueOf(0),
                    null, Boolean.TRUE, "AccessMask", null));
            ClassDefinition cd = Factory.ClassDefinition.fetchInstance(this.targetOS.getFetchlessCEObject(), dynamicTaskClassName, pf);
            has = new AuthorizationAnalysis().analysis(cd, 256);
        } catch (EngineRuntimeException e) {
            // A dynamic task class that is named in the configuration but missing from the object
            // store yields false rather than an error.
            if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {

                throw e;
            }
        }

        return has;
    }

    /** Gets the dynamic task step page name for the case type.
     *
     * @return Dynamic task step page name */
    public String getDynamicTaskStepPageName() {
        loadCaseTypeCallCache();
        CaseConfiguration.Unmodifiable caseConfig = caseTypeCallCache.getUnmodifiableCaseConfiguration();
        return caseConfig.getDynamicTaskStepPageName();
    }
}
