package com.ibm.casemgmt.api.tasks;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.TypeID;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionString;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;
import com.ibm.casemgmt.api.constants.DisplayMode;
import com.ibm.casemgmt.api.constants.ErrorCategory;
import com.ibm.casemgmt.api.properties.CaseMgmtChoiceList;
import com.ibm.casemgmt.api.properties.ExternalDataModifications;
import com.ibm.casemgmt.intgimpl.PropertyValueHolder;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtChoiceListClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.ExternalDataModificationsClassBridge;
import com.ibm.casemgmt.intgimpl.externdata.ExternalChoiceList;
import com.ibm.casemgmt.intgimpl.externdata.ExternalProperty;
import com.ibm.casemgmt.intgimpl.externdata.InputProperty;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import filenet.pe.ce.casehandlers.StepElementDataEx;
import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWStepElement;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>StepParameter</code> represents a parameter for a step or work item and provides the means to get/set the parameter value, 
 * (sometimes) obtain a typed <code>ChoiceList</code> and determine any modifications to the parameter supplied by the external data service.
 * <p>
 * During in-progress step processing a parameter is defined and added. Subsequently the parameter value may be set.  
 * <p>
 * A CaseMgmtChoiceList instance may be created based on a CE Property Definition with a ChoiceList
 * (see {@link #getChoiceList()}).  Also ExternalDataModifications instances may be provided
 * (see {@link #getExternalDataModifications()}). 
 */
public final class StepParameter {
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api"); //$NON-NLS-1$
	
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * Parsed through PropertyValueHolder so the constant has the same normalised Date form as the
	 * values it is compared with and written as.
	 */
	private static final String PE_NOT_SET_DATE_SPECIAL_VALUE_STRING = "1906-08-16T20:26:40Z"; //$NON-NLS-1$
	private static final Date PE_NOT_SET_DATE_SPECIAL_VALUE;
	static { // The date PE uses to represent an unset date value
		PropertyValueHolder holder = PropertyValueHolder.createHolder(TypeID.DATE, Cardinality.SINGLE, false);
		holder.setValue(PE_NOT_SET_DATE_SPECIAL_VALUE_STRING);
		PE_NOT_SET_DATE_SPECIAL_VALUE = (Date) holder.getValue(); // Normalized date constant 
	}

	private enum ParameterInstanceType {
		NEW,
		IN_PROGRESS,
		WORK_ITEM
	}
	
	// Supplies the Content Engine property definition corresponding to a step parameter.
	interface CollectionContext {
		CEPropertyDescriptionResult findCasePropertyDescription(String casePropAuthoredName);
		CEPropertyDescriptionResult findTaskPropertyDescription(String taskPropAuthoredName);
	}
	
	static class CEPropertyDescriptionResult {
		private final PropertyDescription cePropDesc;
		private final boolean inherited;
		
		CEPropertyDescriptionResult(PropertyDescription cePropDesc, boolean inherited) {
			this.cePropDesc = cePropDesc;
			this.inherited = inherited;
		}
		
		PropertyDescription getCEPropertyDescription() {
			return this.cePropDesc;
		}
		
		boolean isInherited() {
			return this.inherited;
		}
	}

	static StepParameter createNewStepParameter(CollectionContext collectionContext, StepElementDataEx stepElemData, String fieldName,
			PropertyDescription cePropDesc, boolean inherited, Object cePropValue) {
		return new StepParameter(collectionContext, ParameterInstanceType.NEW, stepElemData, fieldName,
				null, 0, cePropDesc, inherited, cePropValue, null, null);
	}

	static StepParameter createNewStepParameter(CollectionContext collectionContext, StepElementDataEx stepElemData,
			String fieldName, PropertyDescription cePropDesc, boolean inherited, Object cePropValue, String propertyProvider,
			String propertySymbolicName) {
		return new StepParameter(collectionContext, ParameterInstanceType.NEW, stepElemData, fieldName, 
				null, 0, cePropDesc, inherited, cePropValue, propertyProvider, propertySymbolicName);
	}

	static StepParameter createInProgressStepParameter(CollectionContext collectionContext, StepElementDataEx stepElemData, String fieldName) {
		return new StepParameter(collectionContext, ParameterInstanceType.IN_PROGRESS, stepElemData, fieldName,
				null, 0, null, false, null, null, null);
	}

	static StepParameter createInProgressReferenceStepParameter(CollectionContext collectionContext, StepElementDataEx stepElemData,
			String fieldName, Object referenceValue, int referenceType) {
		return new StepParameter(collectionContext, ParameterInstanceType.IN_PROGRESS, stepElemData, fieldName,
				referenceValue, referenceType, null, false, null, null, null);
	}

	static StepParameter createWorkItemStepParameter(CollectionContext collectionContext, VWStepElement stepElem, String fieldName,
			PropertyDescription cePropDesc, boolean inherited, Object cePropValue) {
		return new StepParameter(collectionContext, stepElem, fieldName, cePropDesc, inherited, cePropValue, null, null);

	}

	static StepParameter createWorkItemStepParameter(CollectionContext collectionContext, VWStepElement stepElem, String fieldName,
			PropertyDescription cePropDesc, boolean inherited, Object cePropValue, String propertyProvider, String propertySymbolicName) {
		return new StepParameter(collectionContext, stepElem, fieldName, cePropDesc, inherited, 
				cePropValue, propertyProvider, propertySymbolicName);
	}

	/**
	 * New or in-progress StepParameter constructor.
	 * @param stepElemData  the PE StepElementDataEx instance for the parameter.
	 * @param fieldName     the name of the PE parameter.
	 * @param cePropDesc    the PropertyDescription for the case or task property, which is assumed to match the parameter data type and cardinality.
	 */
	private StepParameter(CollectionContext collectionContext, ParameterInstanceType paramInstanceType, StepElementDataEx stepElemData,
			String fieldName, Object referenceValue, int referenceType, PropertyDescription cePropDesc, boolean inherited,
			Object cePropValue, String propertyProvider, String propertySymbolicName) {
		this.collectionContext = collectionContext;
		this.paramInstanceType = paramInstanceType;
		this.stepElemData = stepElemData;
		// An in-progress parameter with referenceType > 0 is defined by reference: its value lives
		// only in this object until the first setValue() writes it into stepElemData. A
		// non-reference in-progress parameter starts out dirty.
		if (paramInstanceType == ParameterInstanceType.IN_PROGRESS) {
			if (referenceType > 0) {
				this.referenceValue = referenceValue;
				this.referenceFieldName = fieldName;
				this.referenceFieldType = referenceType;
				this.originalValue = referenceValue;
				if (referenceValue == null) {
					this.nullValueOverride = true;
				}
			}
			else {
				this.stepElemParameter = stepElemData.getParameter(fieldName);
				this.originalValue = this.stepElemParameter.getValue();
				this.dirty = true;
			}
		}
		else if (paramInstanceType == ParameterInstanceType.NEW) {
			this.stepElemParameter = stepElemData.getParameter(fieldName);
			Object origValue = this.stepElemParameter.getValue();
			// A PE placeholder is read as null only when a CE property backs the parameter, no CE
			// value was supplied and the field is single-valued. With a CE value present, a
			// genuine 0, "" or false is kept as a real value.
			if ((cePropDesc != null) && (cePropValue == null) && (this.stepElemParameter.isArray() == false) && 
				isSpecialPENullValue(this.stepElemParameter.getType(), origValue)) {
				origValue = null;
			}
			this.originalValue = origValue;
			if (origValue == null) {
				// While set, getValue() returns null even though PE still holds the placeholder,
				// so unset fields read as null to callers.
				this.nullValueOverride = true;
			}
			initializeProviderPropertyState(propertyProvider, propertySymbolicName, cePropDesc, inherited);
		}
		else {
			// WORK_ITEM parameters are built by the other constructor.
			throw new IllegalStateException();
		}
		// Final fields must be assigned on every path. New and in-progress parameters never have a
		// work item element.
		this.stepElem = null;
		this.vwParam = null;
	}
	
	private void initializeProviderPropertyState(String propertyProvider, String propertySymbolicName, PropertyDescription cePropDesc, boolean inherited) {
		this.cePropDesc = cePropDesc;
		this.inherited = inherited;
		if (cePropDesc != null) {
			// Only CE definitions that carry a choice list produce one. Otherwise the bridge's
			// optional result is stored as is.
			CaseMgmtChoiceListClassBridge bridge = ApiBridge.getCaseMgmtChoiceListClassBridge();
			this.cmgmtChoiceList = bridge.createOptionalChoiceListFromCE(cePropDesc);
		}
		else {
			this.cmgmtChoiceList = null;
		}
		this.choiceListIsExternal = false;
		this.propertyProvider = propertyProvider;
		this.propertySymbolicName = propertySymbolicName;
	}
	
	// PE represents unset single values with a placeholder per field type (0, empty string, false, 0.0 or a special date).
	private boolean isSpecialPENullValue(int fieldType, Object origValue) {
		boolean specialNull = false;
		switch (fieldType) {
		case 2:
			// Both null and an empty string count as unset.
			String strVal = origValue != null ? origValue.toString() : EMPTY_STRING;
			if (strVal.length() == 0) {
				specialNull = true;
			}
			break;

		case 1:
			if (origValue instanceof Number) {
				Number numVal = (Number) origValue;
				// intValue() truncates, so any Number whose integer part is 0 counts as the
				// placeholder.
				if (numVal.intValue() == 0) {
					specialNull = true;
				}
			}
			break;

		case 8:
			if (origValue instanceof Number) {
				Number numVal = (Number) origValue;
				// Both 0.0 and -0.0 compare equal to 0 here.
				if (numVal.doubleValue() == 0) {
					specialNull = true;
				}
			}
			break;
		
		case 4:
			if (origValue instanceof Boolean) {
				Boolean boolVal = (Boolean) origValue;
				if (boolVal.booleanValue() == false) {
					specialNull = true;
				}
			}
			break;
			
		case 16:
			if (origValue instanceof Date) {
				Date dateVal = (Date) origValue;
				// An exact comparison to the millisecond: any other date is a real value.
				if (dateVal.compareTo(PE_NOT_SET_DATE_SPECIAL_VALUE) == 0) {
					specialNull = true;
				}
			}
			break;
			
		default: // No special null value.
			break;
		}
		return specialNull;
	}
	
	/**
	 * Work item StepParameter constructor.    
	 * @param stepElem  the PE VWStepElement for the work item.
	 * @param fieldName the name of the PE parameter.
	 */
	private StepParameter(CollectionContext collectionContext, VWStepElement stepElem, String fieldName, PropertyDescription cePropDesc,
			boolean inherited, Object cePropValue, String propertyProvider, String propertySymbolicName) {
		this.collectionContext = collectionContext;
		this.paramInstanceType = ParameterInstanceType.WORK_ITEM;
		this.stepElemData = null;
		this.stepElemParameter = null;
		this.stepElem = stepElem;
		this.vwParam = stepElem.getParameter(fieldName);
		// The value is read through the step element, not the VWParameter, matching how getValue()
		// reads it later.
		Object origValue = stepElem.getParameterValue(fieldName);
		if ((cePropDesc != null) && (cePropValue == null) && (this.vwParam.isArray() == false) && 
			isSpecialPENullValue(this.vwParam.getFieldType(), origValue)) {
			origValue = null;
		}
		this.originalValue = origValue;
		if (origValue == null) {
			this.nullValueOverride = true;
		}
		initializeProviderPropertyState(propertyProvider, propertySymbolicName, cePropDesc, inherited);
	}
	
	void mergeExternalPropertyKeepDirtyValue(ExternalProperty externProp) {
		mergeExternalPropertyHelper(externProp, true);
	}

	void mergeExternalProperty(ExternalProperty externProp) {
		mergeExternalPropertyHelper(externProp, false);
	}
	
	/**
	 * Merge another version of the external property into this one.
	 * @param externProp  another version of the external property associated with this StepParameter, overwriting the values of this one.
	 */
	private void mergeExternalPropertyHelper(ExternalProperty externProp, boolean keepDirtyValue) {
		// Merging needs a CE property description. Parameters created without one cannot take
		// external data.
		if (this.cePropDesc == null) {
			throw new IllegalStateException();
		}
		
		// The check runs before any state changes, so a rejected merge leaves this parameter
		// untouched.
		externProp.verifyMergeCapability(this.cePropDesc);

		ExternalChoiceList externChoiceList = externProp.getChoiceList();
		CaseMgmtChoiceList localCmgmtChoiceList = null;
		if (externChoiceList != null) {
			CaseMgmtChoiceListClassBridge bridge = ApiBridge.getCaseMgmtChoiceListClassBridge();
			localCmgmtChoiceList = bridge.createChoiceListFromExtern(externChoiceList);
		}
				
		// setValue() marks the parameter dirty. After one external value has been applied, later
		// keep-dirty merges leave the value alone, and so do caller edits.
		if ((externProp.getValueState() != CaseMgmtPropertyState.UNSPECIFIED) && (!(keepDirtyValue && dirty)) ) {
			Object externVal = externProp.getValue();
			// An external list value is copied into a typed array before setValue(). For example,
			// a List of 3 strings on a type 2 field becomes a String[3].
			if ((this.cePropDesc.get_Cardinality() == Cardinality.LIST) && (externVal != null) && (externVal instanceof List<?>)) {
				externVal = externValListToPEArray((List<?>) externVal);
			}
			this.setValue(externVal);
		}

		// The external property is kept even when its value was not applied, because it still
		// supplies display mode, hidden, required, limits and validation errors.
		this.externalProperty = externProp;

		// A choice list from the CE definition is never replaced. An external one is replaced on
		// each merge, or cleared if the new external property has none.
		if ((this.cmgmtChoiceList == null) || this.choiceListIsExternal) {
			this.cmgmtChoiceList = localCmgmtChoiceList;
			this.choiceListIsExternal = this.cmgmtChoiceList != null;
		}
	}

	private Object[] externValListToPEArray(List<?> valList) {
		// Convert the external property value list to a PE array for setValue(), typed to match the parameter data type.
		// Default to an object array. 
		Object[] arr;
		int size = valList.size();
		switch (this.getType()) {
		case 2:
			arr = new String[size];
			break;
			
		case 1:
			arr = new Integer[size];
			break;
			
		case 8:
			arr = new Double[size];
			break;
			
		case 4:
			arr = new Boolean[size];
			break;
			
		case 16:
			arr = new Date[size];
			break;
			
		default:
			arr = new Object[size];
			break;
		}
        for (int i = 0; i < size; i++) {
        	Object val = valList.get(i);
        	// Storing an element of the wrong class in a typed array throws ArrayStoreException.
        	// This happens before setValue(), so it is not wrapped in a CaseMgmtException.
        	arr[i] = val;
        }
        return arr;
	}
	
	InputProperty getInputProperty() {
		return this.inputPropertyImpl;
	}
	
    /**
     * A live view of this parameter: every call reads the enclosing object's current CE
     * description and value. Metadata is null or false while no CE description is attached.
     */
    private class InputPropertyImpl implements InputProperty {    	

		@Override
		public String getSymbolicName() {
			String symName = null;
			if (cePropDesc != null) {
				symName = cePropDesc.get_SymbolicName();
			}
			return symName;
		}

		@Override
		public Object getValue() {
			return StepParameter.this.getValue();
		}

		@Override
		public CaseMgmtPropertyState getValueState() {
			// Input values are always reported as having a value state.
			return CaseMgmtPropertyState.VALUE;
		}

		@Override
		public TypeID getPropertyType() {
			TypeID dataType = null;
			if (cePropDesc != null) {
				dataType = cePropDesc.get_DataType();
			}
			return dataType;
		}

		@Override
		public Cardinality getCardinality() {
			Cardinality card = null;
			if (cePropDesc != null) {
				card = cePropDesc.get_Cardinality();
			}
			return card;
		}

		@Override
		public boolean getRequiresUniqueElements() {
			boolean requiresUnique = false;
			if (cePropDesc != null) {
				requiresUnique = cePropDesc.get_RequiresUniqueElements();
			}
			return requiresUnique;
		}
    	
    }

	/**
     * The name of the parameter should not be localized, so this method should be preferred over getDescription().
     * @return The name of the step parameter, which corresponds to a step element parameter name or reference field name.
     */
    public String getName() {
    	String name;
    	// The reference name takes precedence until the first setValue() clears it.
    	if (referenceFieldName != null) {
    		name = referenceFieldName;
    	}
    	else if (stepElemParameter != null) {
    		name = stepElemParameter.getName();
    	}
    	else {
    		name = vwParam.getName();
    	}
        return name;
    }
    
    /**
     * During in-progress processing this is the name assigned via {@link #setAuthoredName(String)}, which may be null.
     * @return The authored ID of the step parameter, which may result in an implicit mapping to a CE case property.
     */
    public String getAuthoredName() {
    	String authName;
    	// NEW parameters read the authored name from the step element's definition. In-progress
    	// parameters only report what setAuthoredAndSymbolicNames() stored, which may be null.
    	if (this.paramInstanceType != ParameterInstanceType.IN_PROGRESS) {
	    	if (this.stepElemParameter != null) {
	    		authName = this.stepElemData.getStepElement().getParameter(this.stepElemParameter.getName()).getAuthoredName();
	    	}
	    	else {
	    		authName = this.vwParam.getAuthoredName();
	    	}
    	}
    	else {
    		authName = this.inProgressAuthoredName;
    	}
    	return authName;
    }
    
    /**
     * Set the authored name of a parameter.  If it matches a CE case property, the parameter is mapped to that property.
     * This method is for in-progress processing only. 
     * @param authName  The authored name of the parameter.
     */
    public void setAuthoredName(String authName) {
    	setAuthoredAndSymbolicNames(authName, null, null);
    }
    	
    /**
     * Set the authored name and optionally a provider and symbolic name of a parameter, where the symbolic name is the CE case or task property's symbolic name.
     * This method is for in-progress processing only.  
     * @param authName         The authored name of the parameter.
     * @param providerName     The name of the property provider, "F_CaseFolder" for case properties, and "F_CaseTask" for task properties.
     * @param symbolicName     The symbolic name of the property.
     * <p>
     * If either a provider name or symbolic name is null, the authored name is used to look up a case property.
     */
    public void setAuthoredAndSymbolicNames(String authName, String providerName, String symbolicName) {
    	if (this.paramInstanceType != ParameterInstanceType.IN_PROGRESS) {
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", //$NON-NLS-1$
    				ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    	this.inProgressAuthoredName = authName;
    	boolean inherited = false;
    	CEPropertyDescriptionResult propDescResult;
		PropertyDescription cePropDesc = null;
		// The provider and symbolic name are used only together. An unknown provider gives no
		// result and a warning, with no fallback to the authored name.
		if ((providerName != null) && (symbolicName != null)) {
	    	propDescResult = null;
	    	if (providerName.equals("F_CaseFolder")) { //$NON-NLS-1$
	    		propDescResult = this.collectionContext.findCasePropertyDescription(symbolicName);
	        }
	        else if (providerName.equals("F_CaseTask")) { //$NON-NLS-1$
	        	propDescResult = this.collectionContext.findTaskPropertyDescription(symbolicName);
	        }
	    	if (logger.isWarnEnabled() && (propDescResult == null)) {
		    	CaseMgmtLogger.warn(logger, "Provider/SymbolicName of " + providerName + "/" + symbolicName + " was specified but it did not correspond to a CE property."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    	}
		}
		else {
			propDescResult = this.collectionContext.findCasePropertyDescription(authName);
		}
		if (propDescResult != null) {
    		cePropDesc = propDescResult.getCEPropertyDescription();
    		inherited = propDescResult.isInherited();
		}
		// This replaces the CE description and rebuilds the choice list, so it discards whatever
		// mapping the previous authored name set up.
		initializeProviderPropertyState(providerName, symbolicName, cePropDesc, inherited);
    }

	public int getType() {
		int type;
		// A reference type of 0 means the parameter is not defined by reference.
		if (this.referenceFieldType != 0) {
			type = this.referenceFieldType;
		}
		else if (this.stepElemParameter != null) {
    		type = this.stepElemParameter.getType();
    	}
    	else {
    		type = this.vwParam.getFieldType();
    	}
        return type;
    }
    
    /**
     * Gets the parameter mode.  Not available during in-progress step processing.
     * @return the PE parameter mode.
     */
    public int getMode() {
    	// In-progress parameters have no mode, so settability cannot be derived from it either.
    	if (this.paramInstanceType == ParameterInstanceType.IN_PROGRESS) {
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", //$NON-NLS-1$
    				ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    	
    	int mode;
    	if (this.stepElemParameter != null) {
    		mode = this.stepElemParameter.getMode();
    	}
    	else {
    		mode = vwParam.getMode();
    	}
    	return mode;
     }

    /**
     * Whether or not the parameter is represented as an array.
     * @return true if the parameter is array-valued, false otherwise.
     */
    public boolean isArray() {
    	boolean array;
    	if (this.referenceFieldType > 0) {
    		if (this.referenceValue != null) {
        		array = this.referenceValue.getClass().isArray();
    		}
    		else {
    			array = false;
    		}
    	}
    	else if (this.stepElemParameter != null) {
    		// In-progress data has no array flag, so the current value's class decides. A
    		// reference with a null value reports false.
    		if (this.paramInstanceType == ParameterInstanceType.NEW) {
    			array = this.stepElemParameter.isArray();
    		}
    		else {
        		// An in-progress StepElementDataEx parameter is checked for being an array by inspecting its value.
    			Object val = this.stepElemParameter.getValue();
        		array = (val != null) && val.getClass().isArray();
    		}
    	}
    	else {
    		array = vwParam.isArray();
    	}
    	return array;
     }

    /**
     * Sets the parameter value.  
     * The dataType of the provided value must be coercible to the parameter data type.
     * @param value   the new value to assign to the parameter.  A null value sets an empty value for a non-array parameter.     
     * Failures are wrapped in a CaseMgmtException.
     */
    public void setValue(Object value) {
    	try {
    		Object effectiveValue = value;
    		// A null for a single-valued field is stored as that type's placeholder, the same one
    		// isSpecialPENullValue() recognises. Other types, and arrays, receive the null itself.
    		if ((value == null) && (this.isArray() == false)) {
    			switch (this.getType()) {
    			case 2:
    				effectiveValue = EMPTY_STRING;
    				break;
    				
    			case 1:
    				effectiveValue = Integer.valueOf(0);
    				break;
    				
    			case 8:
    				effectiveValue = Double.valueOf(0);
    				break;
    				
    			case 4:
    				effectiveValue = Boolean.valueOf(false);
    				break;
    				
    			case 16:
    		    	effectiveValue = PE_NOT_SET_DATE_SPECIAL_VALUE;
    				break;
    			}
    		}
	    	// The first setValue() on a reference parameter turns it into an ordinary step element
	    	// parameter. Clearing the reference fields makes getName(), getType() and isArray()
	    	// read from stepElemParameter afterwards.
	    	if (this.referenceFieldType > 0) {
	    		this.stepElemData.setParameterValue(this.referenceFieldName, effectiveValue);
	    		this.stepElemParameter = this.stepElemData.getParameter(this.referenceFieldName);
	    		this.referenceValue = null;
	    		this.referenceFieldName = null;
	    		this.referenceFieldType = 0;
	    	}
	    	else if (this.stepElemParameter != null) {
	    		this.stepElemParameter.setValue(effectiveValue);
	    	}
	    	else {
	    		this.stepElem.setParameterValue(this.vwParam.getName(), effectiveValue, false);
	    	}
	    	// This is keyed on the caller's value, not the placeholder, so a null set here reads
	    	// back as null and not as 0, "" or false.
	    	this.nullValueOverride = (value == null);
    	}
    	catch (Exception e) {
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e, //$NON-NLS-1$
    				ErrorCategory.ILLEGAL_ARGUMENT, new Object[] {e.getLocalizedMessage()});    			
    	}
    	// This is reached only if the write succeeded. A wrapped failure leaves the dirty flag
    	// unchanged.
    	this.dirty = true;
    }

    /**
     * Sets the parameter value, but only for a parameter that was defined by reference.   
     * @param value   the new reference value to assign to the parameter.
     */
    public void setReferenceValue(Object value) {
    	// The value only changes locally: nothing is written to PE and the dirty flag is left as
    	// it is.
    	if (this.referenceFieldType <= 0) {
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", //$NON-NLS-1$
    				ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
		this.referenceValue = value;
    	this.nullValueOverride = (value == null);
    }
    
    /**
     * Gets the parameter value.
     * @return the value of the parameter.
     */
    public Object getValue() {
        Object val;
        // The override takes precedence over whatever placeholder PE holds.
        if (this.nullValueOverride) {
        	val = null;
        }
        else {
        	if (this.referenceFieldType > 0) {
        		val = this.referenceValue;
        	}
        	else if (this.stepElemParameter != null) {
            	val = stepElemParameter.getValue();
        	}
        	else {
        		val = stepElem.getParameterValue(vwParam.getName());
        	}
        }
        return val;
    }
    
    /**
     * Has the value of the parameter been set?  An in-progress parameter that is not defined by reference is by definition dirty.
     * @return true if the parameter value was set or the parameter is an in-progress non-reference parameter; false otherwise.
     */
    public boolean isDirty() {
    	return this.dirty;
    }
    
    /**
     * Gets any custom error message to indicate that the parameter value is invalid.
     * @return error message or null if no error.
     */   
    public String getCustomValidationError() {
    	String msg = null;
    	if (this.externalProperty != null) {
    		msg = this.externalProperty.getCustomValidationError();
    	}
    	return msg;
    }
    
    /**
     * Gets any custom error item indices to indicate that the parameter value contains invalid items (relevant only for array properties).
     * @return the invalid item indices or null if none.
     */
    public List<Integer> getCustomInvalidItems() {
    	List<Integer> invalidItems = null;
    	if (this.externalProperty != null) {
    		invalidItems = this.externalProperty.getCustomInvalidItems();
    	}
    	return invalidItems;
    }
    
    /**
     * Gets the parameter's value as it was on input, just prior to any updates.   
     */
    public Object getOriginalValue() {
    	return this.originalValue;
    }
    
    /**
     * Gets the parameter description.  If there is a corresponding CE property then the property description is used, which may still be null.
     * @return the parameter description.
     */
    public String getDescription() {
    	String desc;
    	if (this.cePropDesc != null) {
    		desc = this.cePropDesc.get_DescriptiveText();
    	}
    	else if (this.vwParam != null) {
    		desc = this.vwParam.getDescription();
    	}
    	else if (this.paramInstanceType == ParameterInstanceType.NEW) {
    		desc = this.stepElemData.getStepElement().getParameter(this.stepElemParameter.getName()).getDescription();
    	}
    	else {
    		// Not allowed during in-progress processing.
    		desc = EMPTY_STRING;
    	}
    	return desc;
    }
   
    /**
     * Gets the parameter display name.
     * @return  the display name of the parameter, falling back to the description and then the parameter name.
     */
    public String getDisplayName() {
    	String dispName;
    	if (this.cePropDesc != null) {
    		dispName = this.cePropDesc.get_DisplayName();
    	}
    	else {
    		dispName = getDescription();
    	}
		// Both null and empty fall back to the parameter name, so the result is never empty unless
		// the name is.
		if ((dispName == null) || (dispName.length() == 0)) {
			// No display name available, so return the parameter name. 
    		dispName = getName();
		}
    	return dispName;
    }
   
    public DisplayMode getDisplayMode() {
    	DisplayMode displayMode = null;
    	if (this.externalProperty != null) {
    		displayMode = this.externalProperty.getDisplayMode();
    	}
    	// Without external data, or when the service gives no mode, the parameter is editable.
    	if (displayMode == null) {
			displayMode = DisplayMode.READ_WRITE;
    	}
    	return displayMode;
    }
    
    /**
     * Determines the settability of the parameter, from the underlying CE property if there is one, otherwise from the parameter mode.
     * Not available during in-progress step processing.
     * @return  the settability of the parameter.  
     */
    public PropertySettability getSettability() {
    	if (this.paramInstanceType == ParameterInstanceType.IN_PROGRESS) {
    		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", //$NON-NLS-1$
    				ErrorCategory.INCORRECT_STATE, new Object[0]);
    	}
    	
    	PropertySettability rtn;
    	if (this.cePropDesc != null) {
    		rtn = this.cePropDesc.get_Settability();
    	}
        else if (this.getMode() == 1) {	            
	        rtn = PropertySettability.READ_ONLY;
        }
    	else {
	        rtn = PropertySettability.READ_WRITE;
    	}
        return rtn;
    }

    /**
     * Whether a case or work object property value is required.
     * @return  Boolean.TRUE if a value is required, Boolean.FALSE if not, or null if unknown. 
     *          This is determined from the CE property declaration and data from the external data service. 
     */
    public Boolean getRequired() {
    	Boolean boolReq = null;
    	if (this.cePropDesc != null) {
    		boolReq = cePropDesc.get_IsValueRequired();
    		// External data can only make a CE-optional property required. A CE-required property
    		// stays required, and a null CE answer stays null.
    		if ((boolReq != null) && (boolReq == false) && (externalProperty != null) && (externalProperty.getRequired() != null)) {
	    		boolReq = externalProperty.getRequired();
    		}
    	}
    	return boolReq;
    }
    
    /**
     * Whether a case property is queryable in search.
     * @return true if the property can be searched; false if the property is not searchable, 
     *         or no property definition object exists.
     */
    public boolean isQueryable() {
    	boolean queryable = false; 
    	if (this.cePropDesc != null) {
    		queryable = this.cePropDesc.get_IsSearchable();
    	}
    	return queryable;
    }
    
    /**
     * Whether a case property is selectable in search.
     * @return true if the property can be selected in search; false if the property cannot be selected in search, 
     *         or no property definition object exists.
     */
    public boolean isSelectable() {
    	boolean selectable = false;
    	if (this.cePropDesc != null) {
    		selectable = this.cePropDesc.get_IsSelectable();
    	}
    	return selectable;
    }
    
    /**
     * Whether a case property can be used as an order by in search.
     * @return true if the property can be used as an order by in search; false if the property cannot, 
     *         or no property definition object exists.
     */
    public boolean isOrderable() {
    	boolean orderable = false;
    	if (this.cePropDesc != null) {
    		orderable = this.cePropDesc.get_IsOrderable();
    	}
    	return orderable;
    }
    
    /**
     * Whether a parameter is hidden from user view.
     * @return true if the parameter is marked as hidden by the external data service or, failing that, by the CE property.
     */
    public boolean isHidden() {
    	boolean hidden = false;
    	Boolean bHidden = null;
    	if (this.externalProperty != null) {
    		bHidden = this.externalProperty.getHidden();
    	}
    	// A non-null external hidden flag wins in either direction. The CE flag is consulted only
    	// when the service is silent.
    	if (bHidden != null) {
    		hidden = bHidden;
    	}
    	else if (this.cePropDesc != null) {
    		hidden = this.cePropDesc.get_IsHidden();
    	}
		return hidden;
    }
    
    /**
     * Whether a parameter is inherited.
     * @return true if the parameter is inherited. 
     */
    public boolean isInherited() {
    	return this.inherited;
    }
    
    /**
     * Whether a property value is owned and hence set by the system. Parameters not mapping to properties return false. 
     * @return true if the parameter corresponds to a case property and the property is system owned; false otherwise.
     */
    public boolean isSystemOwned() {
    	boolean systemOwned = false;
    	if (this.cePropDesc != null) {
    		systemOwned = this.cePropDesc.get_IsSystemOwned();
    	}
    	return systemOwned;
    }

    /**
     * Gets the default value of the corresponding CE property.
     * @return  The default parameter value or null if there is none.
     */
    public Object getDefaultValue() {
    	Object defaultValue = null;
    	if (this.cePropDesc != null) {
    		defaultValue = PropertyValueHolder.getPropDescDefaultValue(this.cePropDesc, null);
    	}
    	return defaultValue;
    }
    
    /**
     * Gets the maximum value of a property as defined by the Content Engine or overridden via the external data service. 
     * @return maximum value or null if the property type does not support a maximum value.
     */
    public Object getMaximumValue() {
    	Object maxVal = null;
    	if ((this.cePropDesc != null) && PropertyValueHolder.typeSupportsMaximumAndMinimumValues(this.cePropDesc.get_DataType())) {
    		if (this.externalProperty != null) {
    			maxVal = this.externalProperty.getMaximumValue();
    		}
    		// An external limit applies only when it is non-null. Otherwise the CE definition's
    		// limit is used.
    		if (maxVal == null) {
    			maxVal = PropertyValueHolder.getPropDescMaximumValue(this.cePropDesc);
    		}
    	}
    	return maxVal;
    }
    
    /**
     * Gets the minimum value of a property as defined by the Content Engine or overridden via the external data service. 
     * @return  minimum value or null if the property type does not support a minimum value.
     */
    public Object getMinimumValue() {
    	Object minVal = null;
    	if ((this.cePropDesc != null) && PropertyValueHolder.typeSupportsMaximumAndMinimumValues(this.cePropDesc.get_DataType())) {
    		if (this.externalProperty != null) {
    			minVal = this.externalProperty.getMinimumValue();
    		}
    		if (minVal == null) {
    			minVal = PropertyValueHolder.getPropDescMinimumValue(this.cePropDesc);
    		}
    	}
    	return minVal;
    }
    
    /**
     * Gets the maximum length of a character-based property as defined by the Content Engine or overridden via the external data service. 
     * @return  maximum length or null if the property is not a String type.
     */
    public Integer getMaximumLength() {
    	Integer maxLen = null;
    	if (this.cePropDesc != null) {
    		TypeID dataType = this.cePropDesc.get_DataType();
    		if (dataType == TypeID.STRING) { 
    			if (this.externalProperty != null) {
    				maxLen = this.externalProperty.getMaximumLength();
    			}
    			if (maxLen == null) {
	    			// The cast relies on a STRING data type coming with a
	    			// PropertyDescriptionString.
	    			PropertyDescriptionString strDesc = (PropertyDescriptionString) this.cePropDesc;
	    			maxLen = strDesc.get_MaximumLengthString();
    			}
    		}
    	}
    	return maxLen;
    }
    
    /**
     * Gets an indicator as to whether there are properties that depend on this parameter as specified by the external data service.
     * @return  true if the parameter has dependents, otherwise false.
     */
    public boolean hasDependentProperties() {
    	boolean hasDeps = false; 
    	if (this.externalProperty != null) {
    		Boolean bHasDeps = this.externalProperty.getHasDependentProperties();
    		if (bHasDeps != null) {
    			hasDeps = bHasDeps.booleanValue();
    		}
    	}
    	return hasDeps;
    }
    
    /**
     * Gets the CaseMgmtChoiceList associated with this parameter, from a CE Property Definition with a ChoiceList
     * or from the external data service.
     * @return A CaseMgmtChoiceList corresponding to the parameter or null if there is none.
     */
    public CaseMgmtChoiceList getChoiceList() {
    	return this.cmgmtChoiceList;
    }
    
    /**
     * Returns the property symbolic name if one was specified explicitly, otherwise the one recorded in the parameter's attribute info.
     * @return The symbolic name of the property corresponding to the parameter, or null if there is none.
     */
    public String getPropertySymbolicName() {
    	// An explicit name wins. In-progress parameters have no attribute info to fall back on and
    	// report null.
    	if (this.propertySymbolicName != null) {
    		return this.propertySymbolicName;
    	}
    	else if (this.paramInstanceType != ParameterInstanceType.IN_PROGRESS) {
    		if (this.vwParam != null) {
    			VWAttributeInfo info = this.vwParam.getAttributeInfo();
    			if (info != null) {
    				return (String) info.getFieldValue("CmAcmSymName"); //$NON-NLS-1$
    			}
    		}
    		else if (this.stepElemParameter != null) {
    			VWAttributeInfo info = this.stepElemParameter.getAttributeInfo();
    			if (info != null) {
    				return (String) info.getFieldValue("CmAcmSymName"); //$NON-NLS-1$
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the property provider if one was specified explicitly, otherwise the one recorded in the parameter's attribute info.
     * @return The property provider corresponding to the parameter, or null if there is none.
     */
    public String getPropertyProvider() {
    	// Same precedence as getPropertySymbolicName(), using the provider attribute field.
    	if (this.propertyProvider != null) {
    		return this.propertyProvider;
    	}
    	else if (this.paramInstanceType != ParameterInstanceType.IN_PROGRESS) {
    		if (this.vwParam != null) {
    			VWAttributeInfo info = this.vwParam.getAttributeInfo();
    			if (info != null) {
    				return (String) info.getFieldValue("CmAcmProvider"); //$NON-NLS-1$
    			}
    		}
    		else if (this.stepElemParameter != null) {
    			VWAttributeInfo info = this.stepElemParameter.getAttributeInfo();
    			if (info != null) {
    				return (String) info.getFieldValue("CmAcmProvider"); //$NON-NLS-1$
    			}
    		}
    	}
        return null;
    }
    
    /**
     * Gets the modifications, if any, made to the property by the external data service.
     * @return an <code>ExternalDataModifications</code> instance if an external property was merged, otherwise null.       
     */
    public ExternalDataModifications getExternalDataModifications() {
        ExternalDataModifications mods = null;
        if (this.externalProperty != null) {
	        boolean maximumValueModified = false;
	        boolean minimumValueModified = false;
	    	// cePropDesc is non-null here because a merge, the only way to set externalProperty,
	    	// requires it. Each flag records whether the service supplied that attribute.
	    	if (PropertyValueHolder.typeSupportsMaximumAndMinimumValues(this.cePropDesc.get_DataType())) {
	    		maximumValueModified = (this.externalProperty.getMaximumValue() != null);
	    		minimumValueModified = (this.externalProperty.getMinimumValue() != null);
	    	}
	        boolean maximumLengthModified = false;
	    	if (this.cePropDesc.get_DataType() == TypeID.STRING) {
	    		maximumLengthModified = (this.externalProperty.getMaximumLength() != null);
	    	}
	    	
	    	ExternalDataModificationsClassBridge modsClassBridge = ApiBridge.getExternalDataModificationsClassBridge();
	    	mods = modsClassBridge.createInstance(
	    			(this.externalProperty.getDisplayMode() != null),
	    			(this.externalProperty.getRequired() != null),
	    			(this.externalProperty.getHidden() != null),
	    			maximumValueModified,
	    			minimumValueModified,
	    			maximumLengthModified,
	    			this.choiceListIsExternal,
	    			(this.externalProperty.getValueState() != CaseMgmtPropertyState.UNSPECIFIED));
        }
        return mods;
    }
    
    /**
     * Determines if the parameter corresponds to a case property value.
     * @return  true if the parameter's property provider is the case property provider, otherwise false.
     */
    public boolean mapsToCaseProperty() {
    	String provider = this.getPropertyProvider();
    	// Only the case provider name counts. Task properties and unmapped parameters return
    	// false.
    	return (provider != null && provider.equals("F_CaseFolder")); //$NON-NLS-1$
    }

	final private CollectionContext collectionContext;
    final private ParameterInstanceType paramInstanceType;
    final private StepElementDataEx stepElemData;
    final private VWStepElement stepElem;
    final private VWParameter vwParam;
    final private Object originalValue;
    final private InputProperty inputPropertyImpl = new InputPropertyImpl();
    
    private PropertyDescription cePropDesc;
    private boolean inherited;
    private StepElementDataEx.StepElementParameter stepElemParameter;
    private String inProgressAuthoredName;
    /**
     * When true, getValue() reports null regardless of the stored PE value.
     */
    private boolean nullValueOverride;
    private Object referenceValue;
    private int referenceFieldType;
    private String referenceFieldName;
    /**
     * Set by any successful setValue(), and from the start for in-progress non-reference
     * parameters.
     */
    private boolean dirty;
    private CaseMgmtChoiceList cmgmtChoiceList;
    /**
     * True only while the current choice list came from the external data service, which lets
     * later merges replace it.
     */
    private boolean choiceListIsExternal;
    private ExternalProperty externalProperty;
    private String propertyProvider;
    private String propertySymbolicName;

}
