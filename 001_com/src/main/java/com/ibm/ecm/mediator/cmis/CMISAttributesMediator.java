package com.ibm.ecm.mediator.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.ecm.util.cmis.CMISDefinitionUtil;
import com.ibm.ecm.util.cmis.CMISPropertyDefinition;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.struts.util.MessageResources;

/**
 * Mediator to get the JSON attribute descriptors from the CMIS Item Types
 *
 */
public class CMISAttributesMediator extends CMISBaseMediator {
	
	private Collection<PropertyDefinition<?>> propertyDefinitions = null;
	private List<ObjectType> objectTypes = null; //  can contain multiple object types
	private Map<String, Object> currentValues = null;
	
	/**
	 * Get the single Property Definitions 
	 * 
	 * @return the property definitions
	 */
	public Collection<PropertyDefinition<?>> getPropertyDescriptionList() {
		return propertyDefinitions;
	}
		
	/**
	 * Set one Property Descriptions
	 * 
	 * @param propertyDefinitions the Property Definitions 
	 */
	public void setPropertyDefinitions(Collection<PropertyDefinition<?>> propertyDefinitions) {
		this.propertyDefinitions = propertyDefinitions;
	}
	
	/**
	 * Add a new {@link ObjectType} child description to the container.
	 * 
	 * @param objectType The type to add.
	 *          
	 */
	public void addObjectType(ObjectType objectType) {
		if (objectTypes == null ) {
			// The list is created on the first add, so toJSONObject treats null and empty the
			// same: neither means any object type was added.
			objectTypes = new LinkedList<ObjectType>();
		}
		objectTypes.add(objectType);
	}
	
	/**
	 * Add a property with a non-default value
	 * @param propertyName the name of the property to change
	 * @param value the new value
	 */
	public void addCurrentValue(String propertyName, Object value) {
		if (currentValues == null) {
			// Hashtable rejects null keys and null values, so passing null for either throws
			// NullPointerException. A later call with the same name replaces the earlier value.
			currentValues = new Hashtable<String, Object>();
		}
		currentValues.put(propertyName, value);
	}
	

	public String classId = null;
	public String classDisplayName = null;
	public String classDescription = null;
	public String serverName = null;
	public boolean showFieldHoverHelp = false;
	public boolean isPseudoClass = false;
	
	/**
	 * Constructor
	 */
	public CMISAttributesMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}
	
	/**
	 * Constructor
	 */
	protected CMISAttributesMediator(HttpServletRequest request, BaseMediator mediator) {
		super(request, mediator);
	}
	
	/**
	 * see getter
	 */
	public String getClassId() {
		return classId;
	}
	
	/**
	 * see getter
	 */
	public void setClassId(String classId) {
		this.classId = classId;
	}
	
	/**
	 * see getter
	 */
	public String getClassDisplayName() {
		return classDisplayName;
	}
	
	/**
	 * see getter
	 */
	public void setClassDisplayName(String classDisplayName) {
		this.classDisplayName = classDisplayName;
	}
	
	/**
	 * see getter
	 */
	public String getFolderDescription() {
		return classDescription;
	}
	
	/**
	 * see getter
	 */
	public void setFolderDescription(String folderDescription) {
		this.classDescription = folderDescription;
	}
	
	/**
	 * see getter
	 */
	public String getServerName() {
		return serverName;
	}
	
	/**
	 * see getter
	 */
	public void setServerName(String name) {
		serverName = name;
	}
	
	/**
	 * see getter
	 */
	public boolean isPseudoClass() {
		return isPseudoClass;
	}
	/**
	 * set if the current class is a pseudo class
	 * i.e. not a object type definition
	 */
	public void setPseudoClass(boolean isPsedoClass) {
		this.isPseudoClass = isPsedoClass;
	}

	/**
	 * When this is left null, toJSONObject falls back to propertyDefinitions and stores that in
	 * this field, so later calls reuse it.
	 */
	Collection<PropertyDefinition<?>> properDefinitionsIncludingSubclasses = null;  
	
	/**
	 * 	- set the property names that complete the Base type properties set to include 
	 * 	  sub classes properties
	 */
	public void setproperDefinitionsIncludingSubclasses(
			Collection<PropertyDefinition<?>> propertyDescriptionNameSet) {
		this.properDefinitionsIncludingSubclasses = propertyDescriptionNameSet;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = super.toJSONObject();
		
		// first check for a single object type definition object
		if (objectTypes == null || objectTypes.isEmpty()) { 
			//  otherwise add the members from the single folder
			jsonObject.put("template_name", getClassId());
			jsonObject.put("template_label", getClassDisplayName());
			jsonObject.put("template_desc", getFolderDescription());
		} 
		// or - the list of object types. The first object type provides the
		// template members, and all object types are listed under "classes".
		else {
			// Only the first object type supplies the template members. Every type, including the
			// first, is still added under classes.
			jsonObject.putAll(objectTypeToMap(objectTypes.get(0)));
			for (ObjectType typeDef : objectTypes) {
				// the first object type is listed here as well, so that all of them are processed
				JSONObject jsonEntity = new JSONObject();
				jsonEntity.putAll(objectTypeToMap(typeDef));
				JSONUtils.accumulate(jsonObject, "classes", jsonEntity);
			}
		}
		jsonObject.put("showFieldHoverHelp", new Boolean(getShowFieldHoverHelp()));
	
		Set<String> propsSetOfBase = new HashSet<String>();
		
		// if these are not set, then we are going to consider
		// that the object type's list is already the complete list
		if (properDefinitionsIncludingSubclasses == null) {
			// With this fallback every id is also in propsSetOfBase, so no entry gets
			// subClassAttribute.
			properDefinitionsIncludingSubclasses = propertyDefinitions;
		}
		
		// add properties from base type first 
		for (PropertyDefinition<?> propertyDefinition : propertyDefinitions) {
			String propertyDefinitionId = propertyDefinition.getId();
			propsSetOfBase.add(propertyDefinitionId);
		}
					
		JSONArray jsonAttributeDefsArray = new JSONArray();
		
		// The criterias array follows the iteration order of this collection.
		for (PropertyDefinition<?> propertyDefinition : properDefinitionsIncludingSubclasses) {
			
			JSONObject jsonAttributeDef = createJsonFromPropertyDefinition(propertyDefinition);
			// if not in the base class, then set, so the client can handle
			// sub class attributes differently
			if (properDefinitionsIncludingSubclasses != null &&
				!propsSetOfBase.contains(propertyDefinition.getId())) {
				jsonAttributeDef.put("subClassAttribute", new Boolean(true));
			}
			jsonAttributeDefsArray.add(jsonAttributeDef);
		} 
		// Populate the time zone offsets
		DateUtil.populateTimeZoneOffsetsToItemTypeAttributesJson(jsonAttributeDefsArray, request);
		jsonObject.put("criterias", jsonAttributeDefsArray);
		
		return jsonObject;
	}

	private Map<String, Object> objectTypeToMap(ObjectType objType) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("template_name", objType.getId());
		props.put("template_label", objType.getDisplayName());
		props.put("template_desc", objType.getDescription());
		return props;
	}
    
	/**
	 * Builds one criterion descriptor. Besides the definition, it reads only objectTypes (for the
	 * limits) and currentValues (for the value).
	 */
	public JSONObject createJsonFromPropertyDefinition(PropertyDefinition<?> propertyDefinition) {
		JSONObject jsonObj = new JSONObject();
		CMISPropertyDefinition propDef = new CMISPropertyDefinition (propertyDefinition);
		jsonObj.put("name", propertyDefinition.getId()); 
		jsonObj.put("readOnly", propDef.isUpdatabilityReadOnly());
		jsonObj.put("required", propDef.isRequired());
		jsonObj.put("hidden", propDef.isHidden());
		jsonObj.put("orderable", propDef.isOrderable());
		jsonObj.put("open_choice", propDef.isOpenChoice());
		// The flags are checked in this order, so read-only wins over the other updatability
		// flags. If none of them holds, no settability key is written.
		if (propDef.isUpdatabilityReadOnly()) {
			jsonObj.put("settability", "readOnly");
		} else if (propDef.isUpdatabilityWhenCheckedOut()){
			jsonObj.put("settability", "onlyBeforeCheckin");
		} else if (propDef.isUpdatabilityOnCreate()) {
			jsonObj.put("settability", "onlyOnCreate");
		} else if (propDef.isUpdatabilityReadWrite()) {
			jsonObj.put("settability", "readWrite");			
		}
		jsonObj.put("system", propDef.isSystemProperty());
		
		jsonObj.put("dataType", propDef.getDataType());
		jsonObj.put("label", propDef.getDisplayName());
		jsonObj.put("description", propDef.getDescription());			
		jsonObj.put("fixedValue", new Boolean (false));
		jsonObj.put("ascending", new Boolean (false));
		
		// isQueryable() returns a Boolean that may be null. Null counts as not searchable instead
		// of failing on unboxing.
		boolean searchable =	propertyDefinition.isQueryable() != null &&
								propertyDefinition.isQueryable(); 
		jsonObj.put("searchable", searchable);
						
		// string length, min and max values
		Object maxEntry = null;
		Object minValue = null;
		Object maxValue = null;
		
		// The limits are read only when at least one object type was added. Otherwise minValue,
		// maxValue and maxEntry are written as null.
		if (objectTypes != null && objectTypes.size() > 0)
		{
			maxEntry = propDef.getMaxLength();
			minValue = propDef.getMinValue();
			maxValue = propDef.getMaxValue();
		}
		
		Object[] validValues = propDef.getValidValues();
		jsonObj.put("cardinality", propDef.getCardinality());
		
		// expand the choiceList if required
		CMISDefinitionUtil.addChoiceList(this.request, propertyDefinition, jsonObj);
		
		jsonObj.put("minValue", minValue);
		jsonObj.put("maxValue", maxValue);
		Object defaultValue = propDef.getDefaultValue();
		// A stored current value always replaces the definition default for that property id.
		if (currentValues != null && currentValues.containsKey(propDef.getId())) {
			defaultValue = currentValues.get(propDef.getId());
		}
		
		// An array value is written through putValueArrayInJSONObject. Any other value, including
		// null, is put as it is.
		if (defaultValue != null && defaultValue.getClass().isArray()) {
			putValueArrayInJSONObject(jsonObj, "value", (Object[])defaultValue);
		} else {
			jsonObj.put("value", defaultValue);
		}
		
		String criteriaFormat = getFormat(propertyDefinition);
		// A null format means no format key is written. For xs:decimal the format is "", which is
		// not null, so the key is present but empty.
		if (criteriaFormat != null)
			jsonObj.put("format", criteriaFormat);
		
        putValueArrayInJSONObject(jsonObj, "validValues", validValues);
		jsonObj.put("maxEntry", maxEntry);
		
		jsonObj.put("defaultOperator", "EQUAL");
		// availableOperators is written only for searchable properties, while defaultOperator is
		// always EQUAL.
		if(searchable){
		    JSONArray operatorArray = new JSONArray();
		    List<String> operators=CMISUtil.getPropertyOperators(propertyDefinition.getPropertyType(), propertyDefinition.getCardinality());
		    operatorArray.addAll(operators);
		    jsonObj.put("availableOperators", operatorArray);
		}
		return jsonObj;
	}
	
	private static String buildQueryCriteria(HttpServletRequest request, String criteriaName, 
			                    String queryOperator, String[] valuesArray) {
		
		String methodName = "buildQueryCriteria";
		Logger.logEntry(CMISAttributesMediator.class, methodName, request);
		
		String criteriaStatement = "";
		
		if (valuesArray.length > 0) {
			Logger.logInfo(CMISAttributesMediator.class, methodName, request, "criteriaName = " + criteriaName + " queryOperator= " + queryOperator
					+ " valuesArray[0]=" + valuesArray[0]);
		} else {
			Logger.logInfo(CMISAttributesMediator.class, methodName, request, "criteriaName = " + criteriaName + " queryOperator= " + queryOperator
					+ " valuesArray[0]=");			
		}
		
		if (criteriaName != null && criteriaName.length() > 0) {
			if (valuesArray.length > 0 && valuesArray[0].length() > 0) {
				if (queryOperator.equals("IN") || queryOperator.equals("NOTIN")) {	
					criteriaStatement = criteriaName + " " + queryOperator + " (" ;
					 
					String[] valueSet = valuesArray[0].split(",");
					 
					for (int i=0; i < valueSet.length; i++) {
		                criteriaStatement = criteriaStatement + "'" + (valueSet[i].trim()) + "',";
					 }
					criteriaStatement = criteriaStatement.subSequence(0, criteriaStatement.length()-1)  + ")";
				} else if (queryOperator.equals("BETWEEN") || queryOperator.equals("NOTBETWEEN")) {
					criteriaStatement = criteriaName + " " + queryOperator + " ('" +
								  valuesArray[0] + "','" + valuesArray[1] + "')";
				} else {
					criteriaStatement = criteriaName + " " + queryOperator + " " +
								  			  "'" + valuesArray[0] + "'";
				}
			} else if (queryOperator.equals("NULL") || queryOperator.equals("NOTNULL")) {
				criteriaStatement = criteriaName + " " + queryOperator ;
			}
		}
		Logger.logInfo(CMISAttributesMediator.class, methodName, request, "criteriaStatement = " + criteriaStatement);
		Logger.logExit(CMISAttributesMediator.class, methodName, request);
		return criteriaStatement;
	}
	
	private static String replaceWildCardChars(String value, String operator) {
		if (operator.equalsIgnoreCase("LIKE") || operator.equalsIgnoreCase("NOTLIKE")) {
			value = value.replace('*', '%');
			value = value.replace('?', '_');
		}
		return value;
	}

	public String getFormat(PropertyDefinition criteria) {
		// Date, timestamp and time types return null. xs:decimal returns "". A content length
		// property of any other type returns "fileSize", and everything else returns null.
		String methodName = "getFormat";
		Logger.logEntry(CMISAttributesMediator.class, methodName, request);
		String type = CMISUtil.getDataType(criteria);
		String returnFormat = null;
		// date and time properties get no format
		if (!type.equals("xs:date")
			&& !type.equals("xs:timestamp")
			&& !type.equals("xs:time")) {
			if (type.equals("xs:decimal")) {
				returnFormat = "";
			}
			else if (CMISDefinitionUtil.isContentLengthProperty(criteria)) {
				returnFormat = "fileSize";
			}
		}
		Logger.logDebug(this, methodName, request, "returned Format [" + criteria.getId() + "]: " + returnFormat);
		Logger.logExit(this, methodName, request);
		return returnFormat;
	}

	/**
	 * Returns the showFieldHoverHelp.
	 * @return boolean
	 */
	public boolean getShowFieldHoverHelp() {
		return showFieldHoverHelp;
	}

	/**
	 * Sets the showFieldHoverHelp.
	 * @param showFieldHoverHelp The showFieldHoverHelp to set
	 */
	public void setShowFieldHoverHelp(boolean showFieldHoverHelp) {
		this.showFieldHoverHelp = showFieldHoverHelp;
	}
}
