/*
 * Wraps an OpenCMIS property definition and derives attributes from it: four updatability flags,
 * cardinality as "LIST" or "SINGLE", a display name with a fallback, numeric bounds, maximum
 * string length and the default value as text. Updatability is captured once in the constructor;
 * every other answer is read from the wrapped definition on each call, some through CMISUtil,
 * CMISDefinitionUtil and CMISPropertiesUtils. The cmis:name property gets special handling: it is
 * always reported as required and never as a system property.
 */
package com.ibm.ecm.util.cmis;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDecimalDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIntegerDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyStringDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.DecimalPrecision;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesBase;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumUpdatability;

/**
 * Class that is a wrapper around the CMIS PropertyDefinition object and some
 * additional properties based on the property defintion object
 * 
 */
public class CMISPropertyDefinition {

	private PropertyDefinition<?> propertyDefinition;
	private Updatability updatability;

	/**
	 * constructor with the original PropertyDefinition
	 * 
	 * @param pd
	 */
	public CMISPropertyDefinition(PropertyDefinition<?> pd) {
		propertyDefinition = pd;
		// Cached here and compared by the four isUpdatability methods, which call value() on it,
		// so those methods need a definition whose updatability is set.
		updatability = pd.getUpdatability();
	}

	/**
	 * 
	 * @return the original property definition
	 */
	public PropertyDefinition<?> getPropertyDefinition() {
		return propertyDefinition;
	}

	/**
	 * constructor form Property
	 * 
	 * @param property
	 */
	public CMISPropertyDefinition(Property<?> property) {
		// Reuses the other constructor with the property's own definition, so both paths end in
		// the same state.
		this(property.getDefinition());
	}

	/**
	 * @return the updatabilityReadOnly
	 */
	public boolean isUpdatabilityReadOnly() {
		// Compares the value() of the commons Updatability enum with the value() of the JAXB
		// EnumUpdatability, bridging two enum types that cannot be compared as constants.
		return (updatability.value() == EnumUpdatability.READONLY.value());
	}

	/**
	 * @return the updatabilityWhenCheckedOut
	 */
	public boolean isUpdatabilityWhenCheckedOut() {
		return (updatability.value() == EnumUpdatability.WHENCHECKEDOUT.value());
	}

	/**
	 * @return the updatabilityOnCreate
	 */
	public boolean isUpdatabilityOnCreate() {
		return (updatability.value() == EnumUpdatability.ONCREATE.value());
	}

	/**
	 * @return the updatabilityReadWrite
	 */
	public boolean isUpdatabilityReadWrite() {
		return (updatability.value() == EnumUpdatability.READWRITE.value());
	}

	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return CMISUtil.isPropertyHidden(this.propertyDefinition);
	}

	/**
	 * @return the selectable
	 */
	public boolean isSelectable() {
		return CMISUtil.isSelectable(this.propertyDefinition);
	}

	/**
	 * @return whether this is the cmis:name property
	 */
	public boolean isNameProperty() {
		return (propertyDefinition.getId().equals(
				EnumPropertiesBase.CMIS_NAME.value()));
	}

	/**
	 * @return the cmis property is a open choice
	 */
	public boolean isOpenChoice() {
		boolean result = false;
		try {
			// isOpenChoice yields a Boolean, and unboxing a null one throws; that case, like any
			// other exception from the definition, gives false.
			result = propertyDefinition.isOpenChoice();
		} catch (Exception e) {
			// treated as not an open choice
		}
		return result;
	}

	/**
	 * @return the data type, for example string, integer, boolean
	 */
	public String getDataType() {
		return CMISUtil.getDataType(this.propertyDefinition);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return ((PropertyDefinition<?>) propertyDefinition).getId();
	}

	/**
	 * @return the local name
	 */
	public String getLocalName() {
		return ((PropertyDefinition<?>) propertyDefinition).getLocalName();
	}

	/**
	 * @return the cardinality
	 */
	public String getCardinality() {
		// Only MULTI maps to "LIST"; SINGLE, and a null cardinality, both give "SINGLE".
		return (propertyDefinition.getCardinality() == Cardinality.MULTI) ? "LIST"
				: "SINGLE";
	}

	/**
	 * @return the required flag
	 */
	public boolean isRequired() {
		// cmis:name counts as required whatever the definition says.
		if (propertyDefinition.getId().equals(
				EnumPropertiesBase.CMIS_NAME.value())) {
			return true;
		}

		return propertyDefinition.isRequired();
	}

	/**
	 * @return the display name
	 */
	public String getDisplayName() {
		String displayName = propertyDefinition.getDisplayName();
		// A null or empty display name falls back to the id, so "" becomes, for example,
		// "cmis:name".
		if (displayName == null || displayName.length() == 0) {
			displayName = propertyDefinition.getId();
		}
		return displayName;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return propertyDefinition.getDescription();
	}

	/**
	 * @return the minimum value
	 */
	public Object getMinValue() {
		
		Object minValue;
		// Decimal definitions give a Double, or a Float default; integer definitions give an
		// Integer, a Short or a String, chosen by the description; any other definition type gives
		// null.
		if(propertyDefinition instanceof PropertyDecimalDefinition){
			PropertyDecimalDefinition pdFloat64 = (PropertyDecimalDefinition) propertyDefinition;
			BigDecimal bigDecMinValue = pdFloat64.getMinValue();
			if(bigDecMinValue!=null){
				// An explicit bound is returned as a double; for example, a BigDecimal of 1.5
				// gives 1.5.
				minValue = bigDecMinValue.doubleValue();
			}
			else{
				// With no explicit bound, the width picks the default: 32-bit precision means
				// float, and when precision is unset, a description equal to "java.lang.Float"
				// (ignoring case) does the same.
				boolean isFloat = false;
				DecimalPrecision precision = pdFloat64.getPrecision();
				if(precision!=null){
					isFloat = (precision==DecimalPrecision.BITS32);
				}
				else{
					String description = pdFloat64.getDescription();
					if(description!=null){
						isFloat = (description.compareToIgnoreCase("java.lang.Float")==0);
					}
				}
				if(isFloat==true){
					// The negated MAX_VALUE is the most negative finite value, since
					// Float.MIN_VALUE is the smallest positive one; it boxes to Float, whereas the
					// other branch boxes to Double.
					minValue = -Float.MAX_VALUE;
				}
				else{
					minValue = -Double.MAX_VALUE;
				}
				
			}
			
		}
        else if (propertyDefinition instanceof PropertyIntegerDefinition) {
            PropertyIntegerDefinition pdInteger = (PropertyIntegerDefinition) propertyDefinition;
            BigInteger bigIntMinValue = pdInteger.getMinValue();
            // The description selects the Java width; a null description, or one that is not
            // recognised, falls to the long handling, which returns a String.
            String description = propertyDefinition.getDescription();
            if(description==null){
            	if(bigIntMinValue!=null){
            		// long values are returned as strings
            		minValue = Long.toString(bigIntMinValue.longValue());
            	}
            	else{
            		minValue = Long.toString(Long.MIN_VALUE);
            	}
        	}
        	else if(description.compareToIgnoreCase("java.lang.Integer")==0){
        		if(bigIntMinValue!=null){
            		// intValue keeps only the low 32 bits, so a bound of 2^31 comes back as
            		// Integer.MIN_VALUE.
            		minValue = bigIntMinValue.intValue();
        		}
        		else{
        			minValue = Integer.MIN_VALUE;
        		}
        	}
        	else if(description.compareToIgnoreCase("java.lang.Short")==0){
        		if(bigIntMinValue!=null){
            		// shortValue keeps only the low 16 bits, so a bound of 40000 comes back as
            		// -25536.
            		minValue = bigIntMinValue.shortValue();
        		}
        		else{
        			minValue = Short.MIN_VALUE;
        		}
        	}
        	else{
        		if(bigIntMinValue!=null){
        			// long values are returned as strings
        			minValue = Long.toString(bigIntMinValue.longValue());
        		}
        		else{
        			minValue = Long.toString(Long.MIN_VALUE);
        		}
        	}
        	
        }
		else{
			// Types without numeric bounds report no minimum.
			minValue = null;
		}
        return minValue;
	}

	/**
	 * @return the maximum value
	 */
	public Object getMaxValue() {

		Object maxValue;
		// Mirrors getMinValue, using the positive MAX_VALUE constants as the defaults.
		if(propertyDefinition instanceof PropertyDecimalDefinition){
			PropertyDecimalDefinition pdFloat64 = (PropertyDecimalDefinition) propertyDefinition;
			BigDecimal bigDecMaxValue = pdFloat64.getMaxValue();
			if(bigDecMaxValue!=null){
				maxValue = bigDecMaxValue.doubleValue();
			}
			else{
				boolean isFloat = false;
				DecimalPrecision precision = pdFloat64.getPrecision();
				if(precision!=null){
					isFloat = (precision==DecimalPrecision.BITS32);
				}
				else{
					String description = pdFloat64.getDescription();
					if(description!=null){
						isFloat = (description.compareToIgnoreCase("java.lang.Float")==0);
					}
				}
				if(isFloat==true){
					maxValue = Float.MAX_VALUE;
				}
				else{
					maxValue = Double.MAX_VALUE;
				}
			}
		}
        else if (propertyDefinition instanceof PropertyIntegerDefinition) {
            PropertyIntegerDefinition pdInteger = (PropertyIntegerDefinition) propertyDefinition;
            BigInteger bigIntMaxValue = pdInteger.getMaxValue();
            String description = propertyDefinition.getDescription();
        	if(description==null){
            	if(bigIntMaxValue!=null){
            		// long values are returned as strings
            		maxValue = Long.toString(bigIntMaxValue.longValue());
            	}
            	else{
            		// With no bound, the result is the text "9223372036854775807".
            		maxValue = Long.toString(Long.MAX_VALUE);
            	}
        	}
        	else if(description.compareToIgnoreCase("java.lang.Integer")==0){
        		if(bigIntMaxValue!=null){
            		maxValue = bigIntMaxValue.intValue();
        		}
        		else{
        			maxValue = Integer.MAX_VALUE;
        		}
        	}
        	else if(description.compareToIgnoreCase("java.lang.Short")==0){
        		if(bigIntMaxValue!=null){
            		maxValue = bigIntMaxValue.shortValue();
        		}
        		else{
        			maxValue = Short.MAX_VALUE;
        		}
        	}
        	else{
        		if(bigIntMaxValue!=null){
        			// long values are returned as strings
        			maxValue = Long.toString(bigIntMaxValue.longValue());
        		}
        		else{
        			maxValue = Long.toString(Long.MAX_VALUE);
        		}
        	}
            
        }
		else{
			maxValue = null;
		}

        return maxValue;
   }

	/**
	 * @return the valid choice list, always empty
	 */
	public Object[] getValidValues() {
        // Returns an empty array for every definition; the choices themselves come from
        // getChoiceListAsArray.
        return new Object[0];
	}

	/**
	 * @return the maximum length of a string type
	 */
	public Object getMaxLength() {
		Object maxEntry = null;
        // Only string definitions have a length limit; the BigInteger limit is returned as a Long,
        // and null when unset.
        if(propertyDefinition instanceof PropertyStringDefinition){
            PropertyStringDefinition pdString = (PropertyStringDefinition)propertyDefinition;
            if (pdString.getMaxLength() != null) {
            	maxEntry = (pdString.getMaxLength()).longValue();
            }	
        }
        return maxEntry;
	}

	/**
	 * @return an array of all items in the valid choice list for the type
	 */
	public String[] getChoiceListAsArray() {
		return CMISDefinitionUtil.getChoiceListAsArray(this.propertyDefinition);
	}

	/**
	 * @return default value
	 */
	public String getDefaultValue() {
		List<?> vals = propertyDefinition.getDefaultValue();
		// Only the first default is used, so a multi-valued default shows just its first entry; no
		// default passes "" to the converter.
		Object val = (vals==null || vals.size()==0)? "": vals.get(0);
		PropertyType propType = propertyDefinition.getPropertyType();
		// The cast runs only when the type is DECIMAL, because of the short-circuit &&, so
		// non-decimal definitions are never cast.
		boolean floatVal = ((propType==PropertyType.DECIMAL)&&(CMISPropertiesUtils.isFloat((PropertyDecimalDefinition)propertyDefinition)));
		// A Float class hint is passed only for float-width decimals; null leaves the choice of
		// target type to the converter.
		Class<?> klass = floatVal?java.lang.Float.class:null;
		return CMISPropertiesUtils.convertCmisPropertyValueToNexusValue(val, propType, klass).toString();
	}

	/**
	 * @return query name
	 */
	public String getQueryName() {
		return propertyDefinition.getQueryName();
	}

	/**
	 * @return whether or not this is a system property
	 */
	public boolean isSystemProperty() {
		//special case, the cmis:name property is not treated as a system property
		if (getId().equals(EnumPropertiesBase.CMIS_NAME.value())) {
			return false;
		} else {
			// The test is case-sensitive: "cmis:objectId" gives true, while "CMIS:x" and "myProp"
			// give false.
			return getId().startsWith("cmis");
		}
	}

	public Object isOrderable() {
		// Returns the definition's Boolean flag unchanged, typed as Object.
		return propertyDefinition.isOrderable();
	}
}
