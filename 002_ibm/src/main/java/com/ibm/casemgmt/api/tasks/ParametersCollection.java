/*
 * Builds and holds the workflow step parameters for a case task step, linking each step field to a
 * case or task property when the field's attributes or authored name match one. Four factories
 * pick the parent kind. New launch and work item build the full parameter map eagerly in
 * initialize. In-progress and backdoor launches only index case property descriptions and keep the
 * task class description, whose task descriptions load lazily the first time a parameter asks the
 * collection context. Case property values are also kept as value holders for exchange with an
 * external data service. All lookups by field name, authored name or provider plus symbolic name
 * read one shared parameters map.
 */
package com.ibm.casemgmt.api.tasks;

import com.filenet.api.collection.PropertyDescriptionList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.properties.CaseMgmtProperties;
import com.ibm.casemgmt.intgimpl.PropertyValueHolder;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.externdata.ExternalProperty;
import com.ibm.casemgmt.intgimpl.externdata.InputProperty;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.pe.ce.casehandlers.StepElementDataEx;
import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWStepElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// package-level access on this class
class ParametersCollection
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	/**
	 * Passed to toArray only to fix the result type; having zero length, it never receives
	 * elements, so toArray allocates a correctly sized new array on each call and one shared
	 * instance suffices.
	 */
	private static final String[] STRING_ARRAY_PROTOTYPE = new String[] {};
	
	/**
	 * Argument label placed into the invalid-argument exceptions thrown by the name lookups below.
	 */
	private static final String ARGUMENT_NAME = "name";

	/**
	 * Selects which step source the collection reads, whether parameters are built eagerly
	 * (NEW_LAUNCH, WORK_ITEM) or on demand (the two other launches), and which setters accept
	 * names that are not yet tracked.
	 */
	private enum ParentInstanceType
	{
		NEW_LAUNCH,
		IN_PROGRESS_LAUNCH,
		BACKDOOR_LAUNCH,
		WORK_ITEM;
	}
	
	// construction parameters
	static ParametersCollection createCollectionForNewLaunch(
			StepElementDataEx stepElemDataEx, 
			PropertyDescriptionList casePropDescList, int caseSuperClassCount,
			CaseMgmtProperties caseProps,
			ClassDescription taskClassDesc, CaseMgmtProperties taskProps,
			boolean supportExternalData)
	{
		// New launch supplies case and task property values, so initialize can link both case and
		// task fields and push task values into the step fields.
		final ParametersCollection collection = new ParametersCollection(stepElemDataEx, null, ParentInstanceType.NEW_LAUNCH);
		collection.initialize(casePropDescList, caseSuperClassCount, caseProps,
								taskClassDesc, taskProps, null, null,
								supportExternalData);
		return collection;
	}
	// construction parameters
	static ParametersCollection createCollectionForInProgressLaunch(
			StepElementDataEx stepElemDataEx, 
			PropertyDescriptionList casePropDescList, int caseSuperClassCount,
			ClassDescription taskClassDesc,
			boolean supportExternalData)
	{
		// No property values are given, so initialize only indexes case descriptions and records
		// taskClassDesc for lazy loading; the parameters map starts empty and grows through
		// setParameterValue and setReferenceParameterValue.
		final ParametersCollection collection = new ParametersCollection(stepElemDataEx, null, ParentInstanceType.IN_PROGRESS_LAUNCH);
		collection.initialize(casePropDescList, caseSuperClassCount, null,
								taskClassDesc, null, null, null,
								supportExternalData);
		return collection;
	}
	// construction parameters
	static ParametersCollection createCollectionForBackdoorLaunch(
			StepElementDataEx stepElemDataEx, 
			PropertyDescriptionList casePropDescList, int caseSuperClassCount,
			ClassDescription taskClassDesc,
			boolean supportExternalData)
	{
		// Built like the in-progress launch, but the setters reject names not already tracked,
		// since they accept new names only for IN_PROGRESS_LAUNCH.
		final ParametersCollection collection = new ParametersCollection(stepElemDataEx, null, ParentInstanceType.BACKDOOR_LAUNCH);
		collection.initialize(casePropDescList, caseSuperClassCount, null,
								taskClassDesc, null, null, null,
								supportExternalData);
		return collection;
	}
	// construction parameters
	static ParametersCollection createCollectionForWorkItem(
			VWStepElement stepElem, 
			PropertyDescriptionList casePropDescList, int caseSuperClassCount,
			CaseMgmtProperties caseProps,
			Id caseTaskId, ObjectStoreReference targetOS,
			boolean supportExternalData)
	{
		// Work item reads the VWStepElement instead of StepElementDataEx; task descriptions come
		// from fetching the task by caseTaskId on targetOS, and only when a step field is provided
		// by the case task.
		final ParametersCollection collection = new ParametersCollection(null, stepElem, ParentInstanceType.WORK_ITEM);
		collection.initialize(casePropDescList, caseSuperClassCount, caseProps,
								null, null, caseTaskId, targetOS,
								supportExternalData);
		return collection;
	}
	
	/**
	 * Private so that a factory always follows construction with initialize; exactly one of the
	 * two step sources is non-null, chosen by the factory.
	 */
	private ParametersCollection(
			StepElementDataEx stepElemDataEx, VWStepElement stepElem, 
			ParentInstanceType parentInstanceType)
	{
		this.stepElemDataEx = stepElemDataEx; // null for work item
		this.stepElem = stepElem; // null unless work item
		this.parentInstanceType = parentInstanceType;
	}
	
	/**
	 * Indexes case descriptions first, then for the eager kinds links step fields in a fixed
	 * order: case properties, then task properties, then leftover plain fields. Leftover fields
	 * are recognised by their field name being absent from parameters, so this order matters.
	 */
	private void initialize(
			PropertyDescriptionList casePropDescList, int caseSuperClassCount,
			CaseMgmtProperties caseProps,
			ClassDescription taskClassDesc, CaseMgmtProperties taskProps,
			Id caseTaskId, ObjectStoreReference targetOS,
			boolean supportExternalData)
	{
		CaseMgmtLogger.entering(logger, this.getClass().getCanonicalName(), "initialize");
		
		// A null list leaves casePropDescs empty, so no case fields are linked and no property
		// values are tracked.
		if (casePropDescList != null) {
			CaseMgmtLogger.trace(logger, "processing case properties descriptions");
			
			// Counts only kept descriptions, so a stored index points into casePropDescs rather
			// than the original list; for [A string, B binary, C string], A maps to 0 and C maps
			// to 1.
			int collectedPropDescIdx = 0;
			for (int cePropDescIdx = 0; cePropDescIdx < casePropDescList.size(); cePropDescIdx++) {
				PropertyDescription propDesc = (PropertyDescription)casePropDescList.get(cePropDescIdx);
				if (propDesc.get_DataType() != TypeID.BINARY && propDesc.get_DataType() != TypeID.OBJECT) {
					// skip binary and object properties
					casePropDescs.add(propDesc);
					casePropDescNamesToIndexes.put(propDesc.get_SymbolicName(), collectedPropDescIdx);
					collectedPropDescIdx++;
					// Counts kept properties whose original position lies before
					// caseSuperClassCount; later checks treat a collected index below this count
					// as inherited. With a count of 2 and [A, B binary, C], only A counts, giving
					// 1.
					if (cePropDescIdx < caseSuperClassCount) {
						caseInheritedCount++;
					}
				}
			}

			CaseMgmtLogger.trace(logger, "done - processing case properties descriptions");
		}

		// defer processing task properties until/unless actually needed
		if (parentInstanceType == ParentInstanceType.NEW_LAUNCH || parentInstanceType == ParentInstanceType.WORK_ITEM) {
			// for new launch and work item, we create full parameter list here
			// for in-progress launch and backdoor launch, we'll just track information about property descs and dynamically
			//  determine if fields and properties are the same

			final Set<String> fieldAuthoredNames = new HashSet<String>();
			// Fields whose attributes name a provider are grouped by that provider and keyed by
			// their CmAcmSymName attribute, while every field is also recorded by authored name. A
			// property can therefore be matched by symbolic name first and by authored name as a
			// fallback.
			final Set<String> caseFieldSymbolicNames = new HashSet<String>();
			final Set<String> taskFieldSymbolicNames = new HashSet<String>();
			final Map<String, String> authoredNamesToFieldNames = new HashMap<String, String>();
			
			// map case property symbolic names to field names
			final Map<String, String> caseSymbolicdNamesToFieldNames = new HashMap<String, String>();
			// map task property symbolic names to field names
			final Map<String, String> taskSymbolicdNamesToFieldNames = new HashMap<String, String>();
			
			// New launch lists field names from stepElemDataEx and fetches each VWParameter from
			// its underlying step element; the work item branch gets the VWParameter objects
			// directly and names them with getName.
			if (parentInstanceType == ParentInstanceType.NEW_LAUNCH) {
				final String[] paramNames = stepElemDataEx.getParameterNames();
				if (paramNames != null) {
					for (String paramName : paramNames){
						VWParameter param = stepElemDataEx.getStepElement().getParameter(paramName);
	                                        VWAttributeInfo info = param.getAttributeInfo();
						// The provider is compared case-insensitively. Fields without attribute
						// info, or with another provider, are still recorded by authored name.
						// When two fields share a symbolic or authored name, the later field
						// replaces the map entry.
						if (info != null) {
					                String symbolicName = (String)info.getFieldValue("CmAcmSymName");
					                String provider = (String)info.getFieldValue("CmAcmProvider");
							if (provider!=null && provider.equalsIgnoreCase("F_CaseFolder")) {
								caseFieldSymbolicNames.add(symbolicName);
								caseSymbolicdNamesToFieldNames.put(symbolicName, paramName);
							} else if (provider!=null && provider.equalsIgnoreCase("F_CaseTask")) {
								taskFieldSymbolicNames.add(symbolicName);
								taskSymbolicdNamesToFieldNames.put(symbolicName, paramName);
							}
						}
						String authName = stepElemDataEx.getStepElement().getParameter(paramName).getAuthoredName();
						fieldAuthoredNames.add(authName);
						authoredNamesToFieldNames.put(authName, paramName);
					}
				}
			} else { 
				VWParameter[] params = stepElem.getParameters(127, 1);
			
				if (params != null) {
					for (VWParameter param : params){
						final VWAttributeInfo info = param.getAttributeInfo();
						if (info != null) {
					                final String symbolicName = (String)info.getFieldValue("CmAcmSymName");
					                final String provider = (String)info.getFieldValue("CmAcmProvider");
							if (provider!=null && provider.equalsIgnoreCase("F_CaseFolder")) {
								caseFieldSymbolicNames.add(symbolicName);
								caseSymbolicdNamesToFieldNames.put(symbolicName, param.getName());
							} else if (provider!=null && provider.equalsIgnoreCase("F_CaseTask")) {
								taskFieldSymbolicNames.add(symbolicName);
								taskSymbolicdNamesToFieldNames.put(symbolicName, param.getName());
							}
						}
						final String authName = param.getAuthoredName();
						fieldAuthoredNames.add(authName);
						authoredNamesToFieldNames.put(authName, param.getName());
					}
				}		
			}
			
			// Each kept case description yields at most one parameter, and a symbolic-name match
			// takes precedence over an authored-name match.
			if (casePropDescs.size() > 0) {
				CaseMgmtLogger.trace(logger, "processing fields for case properties");
				
				for (int cePropDescIdx = 0; cePropDescIdx < casePropDescs.size() ; cePropDescIdx++) {
					PropertyDescription propDesc = casePropDescs.get(cePropDescIdx);
					String propDescName = propDesc.get_SymbolicName();
					if (caseFieldSymbolicNames.contains(propDescName)) {
						String fieldName = caseSymbolicdNamesToFieldNames.get(propDescName);

						// found a symbolic name match in collection of symbolic names -- we have case field on step
						Object cePropValue = null;
						// caseProps is dereferenced whenever a case field matches, so callers that
						// pass case descriptions for an eager kind must also pass case properties;
						// an absent property leaves the initial value null.
						if (caseProps.isPropertyPresent(propDescName)) {
							cePropValue = caseProps.getObjectValue(propDescName);
						}
						StepParameter stepParam = null;
						// The inherited flag compares the collected index with caseInheritedCount,
						// matching the rule used by findCasePropertyDescription.
						if (parentInstanceType == ParentInstanceType.NEW_LAUNCH) {
							stepParam = StepParameter.createNewStepParameter(
									collectionContextImpl, 
									stepElemDataEx, fieldName, propDesc,
									(cePropDescIdx < caseInheritedCount), cePropValue);
						} else {
							stepParam = StepParameter.createWorkItemStepParameter(
									collectionContextImpl, 
									stepElem, fieldName, propDesc,
									(cePropDescIdx < caseInheritedCount), cePropValue);
						}
						// keep track of parameter field name -> parameter impl and authored name -> parameter impl
						parameters.put(fieldName, stepParam);
						parametersByAuthoredNames.put(stepParam.getAuthoredName(), stepParam);
					} else if (fieldAuthoredNames.contains(propDescName)) {
						String fieldName = authoredNamesToFieldNames.get(propDescName);
						
						// found an authored name match in collection of authored names -- we have case field on step
						Object cePropValue = null;
						if (caseProps.isPropertyPresent(propDescName)) {
							cePropValue = caseProps.getObjectValue(propDescName);
						}
						StepParameter stepParam = null;
						if (parentInstanceType == ParentInstanceType.NEW_LAUNCH) {
							stepParam = StepParameter.createNewStepParameter(
									collectionContextImpl, 
									stepElemDataEx, fieldName, propDesc,
									(cePropDescIdx < caseInheritedCount), cePropValue,
									"F_CaseFolder", propDescName);
						} else {
							stepParam = StepParameter.createWorkItemStepParameter(
									collectionContextImpl, 
									stepElem, fieldName, propDesc,
									(cePropDescIdx < caseInheritedCount), cePropValue,
									"F_CaseFolder", propDescName);
						}
						// keep track of parameter field name -> parameter impl and authored name -> parameter impl
						parameters.put(fieldName, stepParam);
						parametersByAuthoredNames.put(propDescName, stepParam);
					}
					// When external data is supported, every kept case property gets a holder with
					// its type, cardinality and uniqueness, filled with the current value if
					// present, whether or not a field links to it.
					if (supportExternalData) {
						// regardless of whether the property matches a step field,
						//  keep track of the current case property value for use by external data service integration
						PropertyValueHolder valueHolder = 
								PropertyValueHolder.createHolder(
									propDesc.get_DataType(), 
									propDesc.get_Cardinality(), 
									propDesc.get_RequiresUniqueElements());
						if (caseProps.isPropertyPresent(propDescName)) {
							valueHolder.setObjectValue(caseProps.getObjectValue(propDescName));
						}
						nonStepProperties.put(propDescName, valueHolder);
					}
				}
			
				CaseMgmtLogger.trace(logger, "done - processing fields for case properties");
			}

			// determine if case property fields exist on step
			casePropertyFieldsExist = parameters.size() > 0;
			// At this point parameters holds only case-linked entries, so an empty map means no
			// case fields exist on the step, and the holders are dropped;
			// getExternalDataInputProperties then returns nothing.
			if (!casePropertyFieldsExist)
			    	nonStepProperties.clear();
				
			// determine if must process task properties
			if (!taskFieldSymbolicNames.isEmpty()) {
				// must process task properties to link to step fields

				PropertyDescriptionList taskPropDescList = null;
				// Task descriptions come from one of three places. A task is fetched when neither
				// a class description nor properties were given but a task id exists (work item).
				// The supplied class description is used for new launch. Otherwise there is none,
				// and no task fields are linked.
				int taskSuperClassCount = 0;
				if (taskClassDesc == null && taskProps == null) {
					if (caseTaskId != null) {
						// need to fetch properties
						CaseMgmtLogger.trace(logger, "collecting task instance information");

						// The fetched task's properties replace the null taskProps, so the value
						// lookups below read from the fetched instance.
						Task task = Task.fetchInstance(targetOS, caseTaskId);
						taskProps = task.getProperties();
						ClassDescription taskClassDescription = task.getClassDescription();
						taskPropDescList = taskClassDescription.get_PropertyDescriptions();
						taskSuperClassCount = taskClassDescription.get_SuperclassPropertyCount();
						CaseMgmtLogger.trace(logger, "done - collecting task instance information");
					}
				} else {
					// was provided
					if (taskClassDesc != null) {
						taskPropDescList = taskClassDesc.get_PropertyDescriptions();
						taskSuperClassCount = taskClassDesc.get_SuperclassPropertyCount();
					}
				}
				if (taskPropDescList != null) {
					loadTaskPropertyDescriptions(taskPropDescList, taskSuperClassCount);
				}

				// Only fields whose provider was the case task are linked here; a task property
				// with no matching field gets no parameter and no holder.
				if (taskPropDescs.size() > 0) {
					CaseMgmtLogger.trace(logger, "processing fields for task properties");
					for (int cePropDescIdx = 0; cePropDescIdx < taskPropDescs.size() ; cePropDescIdx++) {
						PropertyDescription propDesc = taskPropDescs.get(cePropDescIdx);
						String propDescName = propDesc.get_SymbolicName();
						if (taskFieldSymbolicNames.contains(propDescName)) {
							final String fieldName = taskSymbolicdNamesToFieldNames.get(propDescName);

							// found a match in collection of symbolic names
							Object cePropValue = null;
							// An absent task property leaves the initial value null.
							if (taskProps.isPropertyPresent(propDescName)) {
								cePropValue = taskProps.getObjectValue(propDescName);
							}
							StepParameter stepParam = null;
							if (parentInstanceType == ParentInstanceType.NEW_LAUNCH) {
								// For a new launch the task value is written into the step field
								// before wrapping it, and a List is converted to an array first.
								// An empty List leaves the field unwritten, and the empty List
								// itself is then passed on as the initial value.
								if (cePropValue != null) {
									StepElementDataEx.StepElementParameter param = stepElemDataEx.getParameter(fieldName);
									if (cePropValue instanceof List) {
										if (!((List<?>)cePropValue).isEmpty()) {
										    // only set value if list is non-empty
										    final List<?> valList = (List<?>) cePropValue;
										    cePropValue = valList.toArray();
										    param.setValue(cePropValue);
										}
									} else {
									    param.setValue(cePropValue);
									}
								}
								// Inherited status uses taskInheritedCount, computed by
								// loadTaskPropertyDescriptions.
								stepParam = StepParameter.createNewStepParameter(
										collectionContextImpl, 
										stepElemDataEx, fieldName, propDesc,
										(cePropDescIdx < taskInheritedCount), cePropValue);
							} else {
								stepParam = StepParameter.createWorkItemStepParameter(
										collectionContextImpl, 
										stepElem, fieldName, propDesc,
										(cePropDescIdx < taskInheritedCount), cePropValue);
							}
							// keep track of parameter field name -> parameter impl and authored name -> parameter impl
							parameters.put(fieldName, stepParam);
							parametersByAuthoredNames.put(stepParam.getAuthoredName(), stepParam);
						}
					}
					
					CaseMgmtLogger.trace(logger, "done - processing fields for task properties");
				}
			}
			
			// loop through all field authored names, and create associated step parameters for fields that are not properties
			final Iterator<String> fieldAuthNamesIt = fieldAuthoredNames.iterator();
			// Each remaining field becomes a plain parameter with no description, not inherited
			// and no initial value; fields already linked to a property are skipped because their
			// field name is already in parameters.
			while (fieldAuthNamesIt.hasNext()) {
				final String authName = fieldAuthNamesIt.next();
				final String fieldName = authoredNamesToFieldNames.get(authName);
				
				if (!parameters.containsKey(fieldName)) {
					// didn't find field as a property -- create step param
					
					StepParameter stepParam = null;
					if (parentInstanceType == ParentInstanceType.NEW_LAUNCH) {
						stepParam = StepParameter.createNewStepParameter(
								collectionContextImpl, 
								stepElemDataEx, fieldName, null,
								false, null);
					} else {
						stepParam = StepParameter.createWorkItemStepParameter(
								collectionContextImpl, 
								stepElem, fieldName, null,
								false, null);
					}
					// keep track of parameter field name -> parameter impl and authored name -> parameter impl
					parameters.put(fieldName, stepParam);
					parametersByAuthoredNames.put(authName, stepParam);
				}
			}			
		}
		
		// Deferred kinds keep only the class description; findTaskPropertyDescription loads its
		// descriptions on first use. Without a taskClassDesc, task lookups simply find nothing.
		if ((parentInstanceType == ParentInstanceType.IN_PROGRESS_LAUNCH || parentInstanceType == ParentInstanceType.BACKDOOR_LAUNCH)
				&& taskClassDesc != null) {
			// task property descriptions are loaded on first lookup
			inprogressTaskPropDescsLoadNeeded = true;
			inprogressTaskClassDesc = taskClassDesc;
		}
		
		CaseMgmtLogger.exiting(logger, this.getClass().getCanonicalName(), "initialize");
	}
	
	/**
	 * Handed to every StepParameter created here so it can ask this collection for case and task
	 * property descriptions.
	 */
	private final StepParameter.CollectionContext collectionContextImpl = new CollectionContextImpl();
	
	/**
	 * Kept case descriptions in original order, without binary and object types; indexes in the
	 * following map point into this list.
	 */
	private final List<PropertyDescription> casePropDescs = new ArrayList<PropertyDescription>();
	private final Map<String, Integer> casePropDescNamesToIndexes = new HashMap<String, Integer>();

	/**
	 * Filled at most once, either in initialize for eager kinds or on the first task lookup for
	 * deferred kinds.
	 */
	private final List<PropertyDescription> taskPropDescs = new ArrayList<PropertyDescription>();
	private final Map<String, Integer> taskPropDescNamesToIndexes = new HashMap<String, Integer>();
	
	private final ParentInstanceType parentInstanceType;
	private final StepElementDataEx stepElemDataEx;
	private final VWStepElement stepElem;
	/**
	 * Primary store, keyed by step field name; every lookup and the symbolic-name searches scan or
	 * read this map.
	 */
	private final Map<String, StepParameter> parameters = new HashMap<String, StepParameter>();
	/**
	 * Filled only for the eager kinds; for deferred kinds getEffectiveParametersByAuthoredNames
	 * rebuilds the mapping from parameters instead.
	 */
	private final Map<String, StepParameter> parametersByAuthoredNames = new HashMap<String, StepParameter>();
	/**
	 * Holds value holders for case properties, including ones that also have step fields; filled
	 * in initialize when external data is supported, or by setNonStepPropertyValue for an
	 * in-progress launch.
	 */
	private final Map<String, PropertyValueHolder> nonStepProperties = new HashMap<String, PropertyValueHolder>();
	
	private int caseInheritedCount;
	private int taskInheritedCount;
	/**
	 * Set only by the eager branch of initialize, so it stays false for in-progress and backdoor
	 * launches.
	 */
	private boolean casePropertyFieldsExist;
	
	// state tracking to dynamically load task property descriptions
	private boolean inprogressTaskPropDescsLoadNeeded;
	/**
	 * Cleared once the lazy load has run.
	 */
	private ClassDescription inprogressTaskClassDesc;

	// package-level access on this method
	boolean hasCasePropertyFields()
	{
		return casePropertyFieldsExist;
	}
	
	// package-level access on this method
	String[] mergeExternalProperties(List<ExternalProperty> externProps, boolean finalValidate)
	{
		// Merges values returned by the external data service into case-linked step parameters and
		// returns the symbolic names that were merged, in the order of externProps; repeated names
		// appear repeatedly.
		final List<String> changedProps = new ArrayList<String>();
		final Iterator<ExternalProperty> it = externProps.iterator();
		// Case symbolic names are collected once into a set so each external property needs only a
		// membership check.
		final String[] caseSymNamesArr = this.getParameterSymbolicNames("F_CaseFolder");
		final Set<String> caseSymNames = new HashSet<String>();
		caseSymNames.addAll(Arrays.asList(caseSymNamesArr));
		while (it.hasNext()) {
			final ExternalProperty externProp = it.next();
			if (caseSymNames.contains(externProp.getSymbolicName())) {
				final StepParameter stepParam = 
						this.getParameterBySymbolicName("F_CaseFolder", externProp.getSymbolicName());
				// Final validation checks the value that would take effect: the external value
				// when the parameter is not dirty and the service specified a state, otherwise the
				// parameter's own value. The merge then keeps a dirty value.
				if (finalValidate) {
					Object valueToValidate;
					if (!stepParam.isDirty() && externProp.getValueState() != CaseMgmtPropertyState.UNSPECIFIED) {
						valueToValidate = externProp.getValue();
					} else {
						valueToValidate = stepParam.getValue();
					}
					externProp.validateValue(valueToValidate);
					stepParam.mergeExternalPropertyKeepDirtyValue(externProp);
				} else {
					stepParam.mergeExternalProperty(externProp);
				}
				changedProps.add(externProp.getSymbolicName());
			} else {
				// Properties without a case-linked parameter are only logged, with a message that
				// depends on whether a holder tracks them; they never appear in the returned
				// names.
				if (logger.isWarnEnabled()) {
					if (this.nonStepProperties.containsKey(externProp.getSymbolicName())) {
						CaseMgmtLogger.warn(logger, "External data service returned a property that is not represented by a step parameter.  Any information specified by the EDS cannot be used.");
					} else {
						CaseMgmtLogger.warn(logger, "External data service returned a property that is unknown as a step parameter or referenced as a non-step property.");
					}
				}
			}
		}
		
		return changedProps.toArray(STRING_ARRAY_PROTOTYPE);
	}
		
	/**
	 * Appends to taskPropDescs without clearing it and uses the same index and inherited counting
	 * as case descriptions; each collection calls it at most once, because the eager and lazy
	 * paths belong to different parent kinds.
	 */
	private void loadTaskPropertyDescriptions(PropertyDescriptionList taskPropDescList, int taskSuperClassCount)
	{
		CaseMgmtLogger.trace(logger, "processing task properties descriptions");
		
		int collectedPropDescIdx = 0;
		for (int cePropDescIdx = 0; cePropDescIdx < taskPropDescList.size(); cePropDescIdx++) {
			PropertyDescription propDesc = (PropertyDescription)taskPropDescList.get(cePropDescIdx);
			if (propDesc.get_DataType() != TypeID.BINARY && propDesc.get_DataType() != TypeID.OBJECT) {
				// skip binary and object properties
				taskPropDescs.add(propDesc);
				taskPropDescNamesToIndexes.put(propDesc.get_SymbolicName(), collectedPropDescIdx);
				collectedPropDescIdx++;
				if (cePropDescIdx < taskSuperClassCount) {
					taskInheritedCount++;
				}
			}
		}
		
		CaseMgmtLogger.trace(logger, "done - processing task properties descriptions");
	}

	// package-level access on this method
	List<InputProperty> getExternalDataInputProperties()
	{
		// Walks case descriptions in order. A dirty case-linked parameter supplies its own input
		// property, which takes precedence. Otherwise a tracked holder supplies a
		// NonStepInputPropertyImpl. A property with neither, or with a clean parameter and no
		// holder, is left out.
		final String[] caseSymNamesArr = this.getParameterSymbolicNames("F_CaseFolder");
		final Set<String> caseSymNames = new HashSet<String>();
		caseSymNames.addAll(Arrays.asList(caseSymNamesArr));
		final List<InputProperty> inputProps = new ArrayList<InputProperty>();
		for (int propDescIdx = 0; propDescIdx < casePropDescs.size(); propDescIdx++) {
			final PropertyDescription propDesc = casePropDescs.get(propDescIdx);
			final String propDescName = propDesc.get_SymbolicName();
			InputProperty inputProp = null;
			
			if (caseSymNames.contains(propDescName)) {
				// case step parameter with name... get its current value -- if dirty, then it will take precedence in EDS
				final StepParameter stepParam = 
						this.getParameterBySymbolicName("F_CaseFolder", propDescName);
				if (stepParam.isDirty()) {
					inputProp = stepParam.getInputProperty();
				}
			} 
			if (inputProp == null) {
				if (nonStepProperties.containsKey(propDescName)) {
					// tracking non-step property with name
					inputProp = new NonStepInputPropertyImpl(propDescName);
				}
			}
			if (inputProp != null)
				inputProps.add(inputProp);
		}
		
		return inputProps;
	}
	
	// package-level access on this method
	String[] getParameterNames() 
	{
		// Field names in HashMap order, which is unspecified.
		return parameters.keySet().toArray(STRING_ARRAY_PROTOTYPE);
	}

	// package-level access on this method
	String[] getParameterAuthoredNames() 
	{
		final Map<String, StepParameter> usingParametersByAuthoredNames = getEffectiveParametersByAuthoredNames();
		return usingParametersByAuthoredNames.keySet().toArray(STRING_ARRAY_PROTOTYPE);
	}

	// package-level access on this method
	StepParameter getParameter(String name)
	{
		// Unknown names raise an invalid-argument exception instead of returning null.
		StepParameter stepParam = parameters.get(name);
		if (stepParam == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge()
				.createException(
					"A0004E.ARGUMENT_INVALID_VALUE", 
					ErrorCategory.ILLEGAL_ARGUMENT,
					new Object[] {ARGUMENT_NAME, name});
		}
		return stepParam;
	}

	// package-level access on this method
	StepParameter getParameterByAuthoredName(String authName)
	{
		final Map<String, StepParameter> usingParametersByAuthoredNames = getEffectiveParametersByAuthoredNames();
		StepParameter stepParam = usingParametersByAuthoredNames.get(authName);
		if (stepParam == null) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge()
				.createException(
					"A0004E.ARGUMENT_INVALID_VALUE", 
					ErrorCategory.ILLEGAL_ARGUMENT,
					new Object[] {ARGUMENT_NAME, authName});
		}
		return stepParam;
	}
	
	/**
	 * Eager kinds return the stored map. Deferred kinds get a fresh map built from parameters on
	 * every call, skipping null authored names; when two parameters share an authored name, the
	 * one iterated last wins.
	 */
	private Map<String, StepParameter> getEffectiveParametersByAuthoredNames()
	{
		final Map<String, StepParameter> effectiveParamsBy;
		if (parentInstanceType == ParentInstanceType.NEW_LAUNCH || parentInstanceType == ParentInstanceType.WORK_ITEM) {
			// already have map for new launch and work item
			effectiveParamsBy = parametersByAuthoredNames;
		} else {
			effectiveParamsBy = new HashMap<String, StepParameter>();
			final Set<Map.Entry<String, StepParameter>> entries = parameters.entrySet();
			final Iterator<Map.Entry<String, StepParameter>> entriesIt = entries.iterator();
			while (entriesIt.hasNext()) {
				final Map.Entry<String, StepParameter> entry = entriesIt.next();
				StepParameter stepParam = entry.getValue();
				if (stepParam.getAuthoredName() != null) {
					effectiveParamsBy.put(stepParam.getAuthoredName(), stepParam);
				}
			}
		}
		return effectiveParamsBy;
	}

	// package-level access on this method
	String[] getParameterSymbolicNames(String propertyProvider) 
	{
		// A null provider gives an empty array. Matching uses exact, case-sensitive equality,
		// unlike the case-insensitive provider check in initialize.
		final List<String> symNames = new ArrayList<String>();
		if (propertyProvider != null) {
			final Set<Map.Entry<String, StepParameter>> entries = parameters.entrySet();
			final Iterator<Map.Entry<String, StepParameter>> entriesIt = entries.iterator();
			while (entriesIt.hasNext()) {
				final Map.Entry<String, StepParameter> entry = entriesIt.next();
				StepParameter stepParam = entry.getValue();
				final String paramProvider = stepParam.getPropertyProvider();
				if (paramProvider != null && paramProvider.equals(propertyProvider)) {
					symNames.add(stepParam.getPropertySymbolicName());
				}
			}
		}
		return symNames.toArray(STRING_ARRAY_PROTOTYPE);
	}
	
	// package-level access on this method
	StepParameter getParameterBySymbolicName(String propertyProvider, String propertySymbolicName)
	{
		// Linear scan returning the first match in HashMap order, or null when nothing matches or
		// either argument is null; the callers in this class pass names obtained from
		// getParameterSymbolicNames, so they expect a match.
		StepParameter foundStepParam = null;
		if (propertyProvider != null && propertySymbolicName != null) {
			final Set<Map.Entry<String, StepParameter>> entries = parameters.entrySet();
			final Iterator<Map.Entry<String, StepParameter>> entriesIt = entries.iterator();
			while (entriesIt.hasNext()) {
				final Map.Entry<String, StepParameter> entry = entriesIt.next();
				StepParameter stepParam = entry.getValue();
				final String paramProvider = stepParam.getPropertyProvider();
				final String paramSymName = stepParam.getPropertySymbolicName();
				if (paramProvider != null && paramSymName != null &&
					paramProvider.equals(propertyProvider) && paramSymName.equals(propertySymbolicName)) {
					foundStepParam = stepParam;
					break;
				}
			}
		}
		return foundStepParam;
	}
	
	// package-level access on this method
	Object getParameterValue(String name) 
	{
		return getParameter(name).getValue();
	}
	
	// package-level access on this method
	void setParameterValue(String name, Object value) 
	{
		// A tracked name just takes the value. An untracked name is accepted only for an
		// in-progress launch: the value is written to stepElemDataEx first, with any failure
		// rethrown as an illegal-argument error, and only then is a parameter tracked, so a failed
		// write tracks nothing.
		StepParameter currentParam = parameters.get(name);
		if (currentParam != null) {
			// we already know about the field -- just set the new value
			currentParam.setValue(value);
		} else {
			// we don't know about the field -- track it
			if (parentInstanceType != ParentInstanceType.IN_PROGRESS_LAUNCH) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge()
				.createException(
						"A0087E.UNEXPECTED_ERROR", 
						ErrorCategory.INCORRECT_STATE,
						new Object[0]);
			}
			try {
				stepElemDataEx.setParameterValue(name, value);
			} catch (Exception e) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException(
						"A0006E.EXTERNAL_ERROR_MESSAGE", e, 
						ErrorCategory.ILLEGAL_ARGUMENT, 
						new Object[] {e.getLocalizedMessage()});			
			}
			StepParameter newParam = StepParameter.createInProgressStepParameter(
					collectionContextImpl,
					stepElemDataEx, name);
			// keep track of parameter field name -> parameter impl
			parameters.put(name, newParam);
		}
	}
	
	// package-level access on this method
	void setReferenceParameterValue(String name, Object value, int valueType) 
	{
		// Like setParameterValue, but for an untracked name the value and valueType go straight to
		// the new reference parameter with no direct write to stepElemDataEx; valueType is unused
		// when the name is already tracked.
		StepParameter currentParam = parameters.get(name);
		if (currentParam != null) {
			// we already know about the field -- just set the new value
			currentParam.setReferenceValue(value);
		} else {
			// we don't know about the field -- track it
			if (parentInstanceType != ParentInstanceType.IN_PROGRESS_LAUNCH) {
				throw ApiBridge.getCaseMgmtExceptionClassBridge()
				.createException(
						"A0087E.UNEXPECTED_ERROR", 
						ErrorCategory.INCORRECT_STATE,
						new Object[0]);
			}
			
			StepParameter newParam = StepParameter.createInProgressReferenceStepParameter(
					collectionContextImpl,
					stepElemDataEx, name, value, valueType);
			// keep track of parameter field name -> parameter impl
			parameters.put(name, newParam);
		}
	}
	
	// package-level access on this method
	String[] getNonStepPropertyNames()
	{
		return nonStepProperties.keySet().toArray(STRING_ARRAY_PROTOTYPE);
	}

	// package-level access on this method
	Object getNonStepPropertyValue(String name)
	{
		// Returns null for an unknown name as well as for a holder with no value.
		Object value = null;
		final PropertyValueHolder holder = nonStepProperties.get(name);
		if (holder != null) {
			value = holder.getValue();
		}
		return value;
	}

	// package-level access on this method
	PropertyDescription getNonStepPropertyDescription(String name)
	{
		PropertyDescription cePropDesc = null;
		if (nonStepProperties.containsKey(name)) {
			// Every holder key comes from a kept case description, so the index lookup finds an
			// entry whenever the name is tracked.
			cePropDesc = casePropDescs.get(casePropDescNamesToIndexes.get(name));
		}
		
		return cePropDesc;
	}
	
	// package-level access on this method
	void setNonStepPropertyValue(String name, Object value)
	{
		// Only an in-progress launch may set these values. A missing holder is created from the
		// matching case description, and a name that matches no kept case property raises
		// IllegalArgumentException carrying the name.
		if (parentInstanceType != ParentInstanceType.IN_PROGRESS_LAUNCH) {
			throw ApiBridge.getCaseMgmtExceptionClassBridge()
					.createException(
							"A0087E.UNEXPECTED_ERROR", 
							ErrorCategory.INCORRECT_STATE,
							new Object[0]);
		}
		if (nonStepProperties.containsKey(name)) {
			final PropertyValueHolder holder = nonStepProperties.get(name);
			holder.setObjectValue(value);
		} else {
			if (casePropDescNamesToIndexes.containsKey(name)) {
				final PropertyDescription propDesc = casePropDescs.get(casePropDescNamesToIndexes.get(name));
				final PropertyValueHolder holder = PropertyValueHolder.createHolder(
						propDesc.get_DataType(), propDesc.get_Cardinality(),
						propDesc.get_RequiresUniqueElements());
				holder.setObjectValue(value);
				nonStepProperties.put(name, holder);
			} else {
				// name is not matching any case properties -- throw exception
				throw new IllegalArgumentException(name);
			}
		}
	}

	/**
	 * Reads its holder on every call, so later changes to nonStepProperties are seen; with no
	 * holder it reports UNSPECIFIED, a null type and cardinality, and false for uniqueness.
	 */
	private class NonStepInputPropertyImpl implements InputProperty
	{
		private final String symName;
		
		NonStepInputPropertyImpl(String symName)
		{
			this.symName = symName;
		}
		
		@Override
		public String getSymbolicName() 
		{
			return symName;
		}

		@Override
		public Object getValue() 
		{
			Object value = null;
			final PropertyValueHolder valueHolder = nonStepProperties.get(symName);
			if (valueHolder != null) {
				value = valueHolder.getValue();
			}
			return value;
		}

		@Override
		public CaseMgmtPropertyState getValueState() 
		{
			CaseMgmtPropertyState propState = CaseMgmtPropertyState.UNSPECIFIED;
			final PropertyValueHolder valueHolder = nonStepProperties.get(symName);
			if (valueHolder != null) {
				propState = valueHolder.getState();
			}
			return propState;
		}

		@Override
		public TypeID getPropertyType() 
		{
			TypeID dataType = null;
			final PropertyValueHolder valueHolder = nonStepProperties.get(symName);
			if (valueHolder != null) {
				dataType = valueHolder.getDataType();
			}
			return dataType;
		}

		@Override
		public Cardinality getCardinality() 
		{
			Cardinality card = null;
			final PropertyValueHolder valueHolder = nonStepProperties.get(symName);
			if (valueHolder != null) {
				card = valueHolder.getCardinality();
			}
			return card;
		}

		@Override
		public boolean getRequiresUniqueElements() 
		{
			boolean requires = false;
			final PropertyValueHolder valueHolder = nonStepProperties.get(symName);
			if (valueHolder != null) {
				requires = valueHolder.getRequiresUniqueElements();
			}
			return requires;
		}
	}
	
	private class CollectionContextImpl implements StepParameter.CollectionContext
	{
		@Override
		public StepParameter.CEPropertyDescriptionResult findCasePropertyDescription(
				String symName) 
		{
			StepParameter.CEPropertyDescriptionResult propDescResult = null;
			if (casePropDescNamesToIndexes.containsKey(symName)) {
				final int idx = casePropDescNamesToIndexes.get(symName);
				final PropertyDescription propDesc = casePropDescs.get(idx);
				// Inherited status follows the same collected-index rule as initialize.
				final boolean inherited = idx < caseInheritedCount;
				propDescResult = 
						new StepParameter.CEPropertyDescriptionResult(propDesc, inherited);
			}
			return propDescResult;
		}

		@Override
		public StepParameter.CEPropertyDescriptionResult findTaskPropertyDescription(
				String symName) 
		{
			// unless actually needed, don't load task property information
			if (inprogressTaskPropDescsLoadNeeded) {
				loadTaskPropertyDescriptions(
						inprogressTaskClassDesc.get_PropertyDescriptions(),
						inprogressTaskClassDesc.get_SuperclassPropertyCount());
				inprogressTaskPropDescsLoadNeeded = false;
				inprogressTaskClassDesc = null;
			}

			StepParameter.CEPropertyDescriptionResult propDescResult = null;
			if (taskPropDescNamesToIndexes.containsKey(symName)) {
				final int idx = taskPropDescNamesToIndexes.get(symName);
				final PropertyDescription propDesc = taskPropDescs.get(idx);
				final boolean inherited = idx < taskInheritedCount;
				propDescResult = 
						new StepParameter.CEPropertyDescriptionResult(propDesc, inherited);
			}
			return propDescResult;
		}
	}
}
