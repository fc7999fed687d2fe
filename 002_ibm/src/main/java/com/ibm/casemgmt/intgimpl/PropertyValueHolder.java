package com.ibm.casemgmt.intgimpl;

import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

/**
 * Holds a property value or set of values and maintains a specifiable state.
 *
 */
public final   class PropertyValueHolder
	{
	/**
	 * Parsed strings must match this pattern exactly, with a literal T between date and time and a
	 * literal trailing Z. The Z is not read as a zone, which is why the parser is set to UTC.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String UTC = "UTC";
	
	// class static operations
	
	public static   PropertyValueHolder createHolder(TypeID dataType, Cardinality cardinality, boolean requiresUniqueElements)
		{
		// Validation runs before construction, so a holder never exists with an unsupported type
		// or cardinality.
		PropertyValueHolder.validateDataTypeAndCardinality(dataType, cardinality);
		return new PropertyValueHolder(dataType, cardinality, requiresUniqueElements);
		}
	
	public static PropertyValueHolder createHolderForDefaultValue(TypeID dataType)
		{
		PropertyValueHolder.validateDataTypeAndCardinality(dataType, Cardinality.SINGLE);
		return new PropertyValueHolder(dataType, Cardinality.SINGLE, false);
		}
	
	 /**
     * Indicate whether the given data type supports maximum and minimum values.
     * 
     * @param dataType a data type
     * @return true if it's a type that supports maximum and minimum values
     */
    public static boolean typeSupportsMaximumAndMinimumValues(TypeID dataType) {
    	// Only LONG, DOUBLE and DATE holders can be checked against minimum or maximum bounds; the
    	// constraint methods reject every other type.
    	boolean supports = true;
    	
    	if ( dataType != TypeID.LONG && dataType != TypeID.DOUBLE && dataType != TypeID.DATE )
    	{
    		supports = false;
    	}
    	return supports;
    }
	
	public static PropertyValueHolder createHolderForMaximumOrMinimumValue(TypeID dataType)
		{
		PropertyValueHolder.validateDataTypeAndCardinality(dataType, Cardinality.SINGLE);  // allowed data types depend on this validation
		if (! PropertyValueHolder.typeSupportsMaximumAndMinimumValues(dataType))
			{
			throw new IllegalArgumentException();
			}
		return new PropertyValueHolder(dataType, Cardinality.SINGLE, false);
		}
	
	public static Object getPropDescDefaultValue(PropertyDescription cePropDesc, IdentitiesResolver resolver)
		{
		Object defaultVal = null;
		
		TypeID dataType = cePropDesc.get_DataType();
		if (dataType == TypeID.BOOLEAN)
			{
			com.filenet.api.meta.PropertyDescriptionBoolean booleanDesc = (com.filenet.api.meta.PropertyDescriptionBoolean) cePropDesc;
			defaultVal = booleanDesc.get_PropertyDefaultBoolean();
			}
		else if (dataType == TypeID.DATE)
			{
			com.filenet.api.meta.PropertyDescriptionDateTime dtDesc = (com.filenet.api.meta.PropertyDescriptionDateTime) cePropDesc;
			defaultVal = dtDesc.get_PropertyDefaultDateTime();
			}
		else if (dataType == TypeID.DOUBLE)
			{
			com.filenet.api.meta.PropertyDescriptionFloat64 floatDesc = (com.filenet.api.meta.PropertyDescriptionFloat64) cePropDesc;
			defaultVal = floatDesc.get_PropertyDefaultFloat64();
			}
		else if (dataType == TypeID.LONG)
			{
			com.filenet.api.meta.PropertyDescriptionInteger32 intDesc = (com.filenet.api.meta.PropertyDescriptionInteger32) cePropDesc;
			defaultVal = intDesc.get_PropertyDefaultInteger32();
			}
		else if (dataType == TypeID.STRING)
			{
			com.filenet.api.meta.PropertyDescriptionString strDesc = (com.filenet.api.meta.PropertyDescriptionString) cePropDesc;
			defaultVal = strDesc.get_PropertyDefaultString();
			}
		else if (dataType == TypeID.GUID)
			{
			com.filenet.api.meta.PropertyDescriptionId idDesc = (com.filenet.api.meta.PropertyDescriptionId) cePropDesc;
			defaultVal = idDesc.get_PropertyDefaultId();
			}
		else if (dataType == TypeID.OBJECT)
			{
			PropertyEngineObject propDefaultObj = (PropertyEngineObject) CEObject.findRequiredProperty(cePropDesc.getProperties(), "PropertyDefaultObject");
			// The resolver is needed only when the description has a default object. A property in
			// NO_VALUE state returns null even when the resolver is null.
			if (propDefaultObj.getState() != com.filenet.api.constants.PropertyState.NO_VALUE)
				{
				if (resolver == null)
					{
					// caller must realize nothing resolved without this exception
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
					}
				
				// The resolved reference is returned, not the raw one read from the description.
				ObjectReference objRef = resolver.getResolvedObjectReference(propDefaultObj.getObjectReference()); 
				defaultVal = objRef;
				}
			
			}
		else
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}		
		return defaultVal;
		}
	
	/**
	 * Get maximum 
	 * @param cePropDesc
	 * @return an object in the form of one of Date, Double or Integer.
	 *         Callers use this value to create a value holder of this used in compare and between calls
	 */
	public static Object getPropDescMaximumValue(PropertyDescription cePropDesc)
		{
		// TypeID.LONG maps to the Integer32 maximum, so a LONG result is an Integer, not a Long.
		Object maxVal;
		TypeID dataType = cePropDesc.get_DataType();
		if (dataType == TypeID.DATE)
			{
			com.filenet.api.meta.PropertyDescriptionDateTime dtDesc = (com.filenet.api.meta.PropertyDescriptionDateTime) cePropDesc;
			maxVal = dtDesc.get_PropertyMaximumDateTime();
			}
		else if (dataType == TypeID.DOUBLE)
			{
			com.filenet.api.meta.PropertyDescriptionFloat64 floatDesc = (com.filenet.api.meta.PropertyDescriptionFloat64) cePropDesc;
			maxVal = floatDesc.get_PropertyMaximumFloat64();
			}
		else if (dataType == TypeID.LONG)
			{
			com.filenet.api.meta.PropertyDescriptionInteger32 intDesc = (com.filenet.api.meta.PropertyDescriptionInteger32) cePropDesc;
			maxVal = intDesc.get_PropertyMaximumInteger32();
			}
		else
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
		
		return maxVal;
		}
	
	/** Gets the minimum value of the property description */
	public static Object getPropDescMinimumValue(PropertyDescription cePropDesc)
		{
		Object minVal;
		TypeID dataType = cePropDesc.get_DataType();
		if (dataType == TypeID.DATE)
			{
			com.filenet.api.meta.PropertyDescriptionDateTime dtDesc = (com.filenet.api.meta.PropertyDescriptionDateTime) cePropDesc;
			minVal = dtDesc.get_PropertyMinimumDateTime();
			}
		else if (dataType == TypeID.DOUBLE)
			{
			com.filenet.api.meta.PropertyDescriptionFloat64 floatDesc = (com.filenet.api.meta.PropertyDescriptionFloat64) cePropDesc;
			minVal = floatDesc.get_PropertyMinimumFloat64();
			}
		else if (dataType == TypeID.LONG)
			{
			com.filenet.api.meta.PropertyDescriptionInteger32 intDesc = (com.filenet.api.meta.PropertyDescriptionInteger32) cePropDesc;
			minVal = intDesc.get_PropertyMinimumInteger32();
			}
		else
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
		
		return minVal;
		}		
	
	/**
	 * Rules: the type must be one of the seven listed; OBJECT holders must be SINGLE; ENUM
	 * cardinality is never allowed, whatever the type.
	 */
	private static void validateDataTypeAndCardinality(TypeID dataType, Cardinality cardinality)
		{
		// implementations hold one of these data types
		if ( (dataType != TypeID.BOOLEAN) &&
			 (dataType != TypeID.LONG) &&
			 (dataType != TypeID.STRING) &&
			 (dataType != TypeID.DOUBLE) &&
			 (dataType != TypeID.DATE) &&
			 (dataType != TypeID.GUID) &&
			 (dataType != TypeID.OBJECT) )
			{
			throw new UnsupportedOperationException();
			}
		
		if (dataType == TypeID.OBJECT)
			{
			if (cardinality != Cardinality.SINGLE)
				{
				throw new UnsupportedOperationException();  // list types not supported
				}
			}
		if (cardinality == Cardinality.ENUM)
			{
			throw new UnsupportedOperationException();  // enum cardinality not supported
			}
		}
	
	// fields
	
	private final TypeID dataType;
	private final Cardinality cardinality;
	private final boolean requiresUniqueElements;
	
	/**
	 * False means "never set", which differs from "set to null". getState reports UNSPECIFIED for
	 * the first and NO_VALUE for the second.
	 */
	private boolean valueSpecified;
	/**
	 * Once a LIST holder is specified, this is never null. setObjectValue always stores a list,
	 * empty if the input was null.
	 */
	private Object value;  // single types stored as their java scalar
	                       // multi-types use generic lists
	
	// constructors
	private PropertyValueHolder(TypeID dataType, Cardinality cardinality, boolean requiresUniqueElements)
		{
		this.dataType = dataType;
		this.cardinality = cardinality;
		this.requiresUniqueElements = requiresUniqueElements;
		}
	
	// other operations
	
	public TypeID getDataType()
		{
		return this.dataType;
		}
	
	public Cardinality getCardinality()
		{
		return this.cardinality;
		}
	
	public boolean getRequiresUniqueElements()
		{
		return this.requiresUniqueElements;
		}
	
	/**
	 * Accepts a scalar for SINGLE holders, or a List or object array for LIST holders. Each
	 * element is converted to the holder's data type. The holder counts as specified even when the
	 * value is null.
	 */
	public void setObjectValue(Object value)
		{
		if (this.cardinality == Cardinality.SINGLE)
			{
			this.value = convertSingleValue(value);
			}
		else
			{
			List<Object> multiVals = new ArrayList<Object>();
			if (value != null)
				{
				// For a LIST holder, a lone scalar is not wrapped into a list; it raises the
				// exception below. Use setValueFromDefault to wrap one value.
				if ( (value instanceof List) || (value.getClass().isArray()) )
					{
					List<?> inputList;
					if (value.getClass().isArray())
						{
						// The cast needs an object array such as Integer[], not a primitive array.
						inputList =  Arrays.asList((Object[]) value);
						}
					else
						{
						inputList = (List<?>) value;
						}
					for (Object singleVal : inputList)
						{						
						// Null elements stay in the list as nulls, because convertSingleValue
						// passes null through.
						multiVals.add(convertSingleValue(singleVal));
						}
					}
				else
					{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
					}
				}
			// The stored list cannot be modified, so callers cannot change the held value through
			// getValue.
			this.value = Collections.unmodifiableList(multiVals);
			}
		valueSpecified = true;
		}
	
	/**
	 * Returns null for null input. Otherwise it returns the Java form for this holder's type:
	 * Boolean, Integer, String, Double, Date, Id or ObjectReference. Inputs that cannot be
	 * converted raise IllegalArgumentException.
	 */
	private Object convertSingleValue(Object singleValue)
		{
		Object rtnValue = null;
		if (singleValue != null)
			{
			if (this.dataType == TypeID.BOOLEAN)
				{
				if ( (singleValue == null) || (singleValue instanceof Boolean) )
					{
					rtnValue = (Boolean) singleValue;
					}
				else if (singleValue instanceof String)
					{
					// Boolean.valueOf gives true only for "true" in any case. Any other text, such
					// as "yes", gives false with no error.
					rtnValue = Boolean.valueOf((String) singleValue);
					}
				else
					{
					throw new IllegalArgumentException();
					}
				}
			else if (this.dataType == TypeID.LONG)
				{
				if ( (singleValue == null) || (singleValue instanceof Integer) )
					{
					rtnValue = (Integer) singleValue;
					}
				else if (singleValue instanceof Number)  // allow conversion to integer from other numeric types
					{
					Number anyNumericValue = (Number) singleValue;
					// This narrows the number: a Double 3.9 becomes 3, and a Long 4294967297
					// becomes 1.
					rtnValue = anyNumericValue.intValue();
					}
				else if (singleValue instanceof String)
					{
					// Bad numeric text throws NumberFormatException, a subclass of
					// IllegalArgumentException, so it fits the same error contract as the other
					// branches.
					rtnValue = Integer.valueOf((String) singleValue);
					}
				else
					{
					throw new IllegalArgumentException();
					}
				}
			else if (this.dataType == TypeID.STRING)
				{
				if ( (singleValue == null) || (singleValue instanceof String) )
					{
					rtnValue = (String) singleValue;
					}
				else
					{
					throw new IllegalArgumentException();
					}
				}
			else if (this.dataType == TypeID.DOUBLE)
				{
				if ( (singleValue == null) || (singleValue instanceof Double) )
					{
					rtnValue = (Double) singleValue;
					}
				else if (singleValue instanceof Number)  // allow conversion from other numeric types
					{
					Number anyNumericValue = (Number) singleValue;
					rtnValue = anyNumericValue.doubleValue();
					}
				else if (singleValue instanceof String)
					{
					// Double.valueOf also accepts forms such as "1e3" (1000.0) and "NaN".
					rtnValue = Double.valueOf((String) singleValue);
					}
				else
					{
					throw new IllegalArgumentException();
					}
				}
			else if (this.dataType == TypeID.DATE)
				{
				if ( (singleValue == null) || (singleValue instanceof Date) )
					{
					rtnValue = (Date) singleValue;
					}
				else if (singleValue instanceof String)
					{
					// strings are parsed as UTC timestamps
					try
						{
						Date dateVal = convertStringToDate((String) singleValue);
						rtnValue = dateVal;
						}
					catch (ParseException e)
						{
						throw new IllegalArgumentException(e);
						}
					}
				else
					{
					throw new IllegalArgumentException();
					}
				}
			else if (this.dataType == TypeID.GUID)
				{
				if ( (singleValue == null) || (singleValue instanceof Id) )
					{
					// allow/convert only into Id form for type in holder
					rtnValue = (Id) singleValue;
					}
				else if (singleValue instanceof String)
					{
					String strId = (String) singleValue;
					// The text is checked with Id.isId before the Id is built, so malformed text
					// gives IllegalArgumentException.
					if (Id.isId(strId))
						{
						rtnValue = new Id(strId);
						}
					else
						{
						throw new IllegalArgumentException();						
						}
					}
				else
					{
					throw new IllegalArgumentException();
					}
				}
			else if (this.dataType == TypeID.OBJECT)
				{
				if ( (singleValue == null) || (singleValue instanceof ObjectReference) )
					{
					// allow only into ObjectReference form for type in holder (and null is pass through)
					rtnValue = (ObjectReference) singleValue;
					}
				else
					{
					throw new IllegalArgumentException();
					}
				}
			else
				{
				throw new IllegalStateException();
				}
			}
		return rtnValue;
		}
	
	private Date convertStringToDate(final String strDate) throws ParseException 
	{
		// A new formatter is made on each call because SimpleDateFormat keeps mutable parse state
		// and must not be shared across threads.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		dateFormatter.setTimeZone(new SimpleTimeZone(0, UTC));
		Date parsedDate = dateFormatter.parse(strDate);
		return parsedDate;
	}
	
	/**
	 * Sets the value of this holder as either null or an empty list depending on the cardinality for this holder.
	 */
	public void setValueAsNullOrEmpty()
		{
		this.setValueFromDefault(null);
		}
	
	/**
	 * For LIST holders the default counts as one element: null gives an empty list, and any other
	 * value gives a one-element list. The default must therefore be a single value, not a list.
	 */
	public void setValueFromDefault(Object defaultValue)
		{
		if (this.cardinality == Cardinality.SINGLE)
			{
			this.setObjectValue(defaultValue);
			}
		else  // set an empty list or list with one element from the default value
			{
			List<Object> list = new ArrayList<Object>();
			if (defaultValue != null)
				{
				list.add(defaultValue);
				}
			this.setObjectValue(list);
			}
		}

	/**
	 * Get the value of this holder (null if unspecified)
	 * @return value stored in type specific Java repesentation
	 */
	public Object getValue()
		{
		// For LIST holders this returns the stored unmodifiable list itself. The typed list
		// getters return copies instead.
		Object val;
		if (this.valueSpecified)
			{
			val = this.value;
			}
		else
			{
			val = null;
			}
		return val;
		}

	/**
	 * Gets the value of a boolean holder
	 * @return a Java object representing the boolean value (or null if the value is unspecified)
	 */
	public Boolean getBooleanValue()
		{
		// Each typed getter requires both a matching data type and cardinality, or it throws
		// UnsupportedOperationException. It returns null when the value is unspecified or was set
		// to null.
		if ( (this.dataType == TypeID.BOOLEAN) && (this.cardinality == Cardinality.SINGLE) )
			{
			Boolean singleBoolean = null;
			if (this.valueSpecified)
				{
				singleBoolean = (Boolean) this.value;
				}
			return singleBoolean;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}

	public Integer getIntegerValue()
		{
		if ( (this.dataType == TypeID.LONG) && (this.cardinality == Cardinality.SINGLE) )
			{
			Integer singleInteger = null;
			if (this.valueSpecified)
				{
				singleInteger = (Integer) this.value;
				}
			return singleInteger;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}

	public String getStringValue()
		{
		if ( (this.dataType == TypeID.STRING) && (this.cardinality == Cardinality.SINGLE) )
			{
			String singleString = null;
			if (this.valueSpecified)
				{
				singleString = (String) this.value;
				}
			return singleString;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}

	public Date getDateTimeValue()
		{
		if ( (this.dataType == TypeID.DATE) && (this.cardinality == Cardinality.SINGLE) )
			{
			Date singleDateTime = null;
			if (this.valueSpecified)
				{
				singleDateTime = (Date) this.value;
				}
			return singleDateTime;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	public Double getDoubleValue()
		{
		if ( (this.dataType == TypeID.DOUBLE) && (this.cardinality == Cardinality.SINGLE) )
			{
			Double singleDouble = null;
			if (this.valueSpecified)
				{
				singleDouble = (Double) this.value;
				}
			return singleDouble;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	public Id getIdValue()
		{
		if ( (this.dataType == TypeID.GUID) && (this.cardinality == Cardinality.SINGLE) )
			{
			Id singleId = null;
			if (this.valueSpecified)
				{
				singleId = (Id) this.value;
				}
			return singleId;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	public ObjectReference getReferenceValue()
		{
		if ( (this.dataType == TypeID.OBJECT) && (this.cardinality == Cardinality.SINGLE) )
			{
			ObjectReference objRef = null;
			if (this.valueSpecified)
				{
				objRef = (ObjectReference) this.value;
				}
			return objRef;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}	
	
	/**
	 * Returns a new ArrayList that the caller may modify without affecting the holder, or null
	 * when the value is unspecified.
	 */
	public List<String> getStringListValue()
		{
		if ( (this.dataType == TypeID.STRING) && (this.cardinality == Cardinality.LIST) )
			{
			List<String> list = null;
			if (this.valueSpecified)
				{
				list = new ArrayList<String>();
				List<String> listValue = (List<String>) this.value;
				list.addAll(listValue);
				}
			return list;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	public List<Integer> getIntegerListValue()
		{
		if ( (this.dataType == TypeID.LONG) && (this.cardinality == Cardinality.LIST) )
			{
			List<Integer> list = null;
			if (this.valueSpecified)
				{
				list = new ArrayList<Integer>();
				List<Integer> listValue = (List<Integer>) this.value;
				list.addAll(listValue);
				}
			return list;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	public List<Boolean> getBooleanListValue()
		{
		if ( (this.dataType == TypeID.BOOLEAN) && (this.cardinality == Cardinality.LIST) )
			{
			List<Boolean> list = null;
			if (this.valueSpecified)
				{
				list = new ArrayList<Boolean>();
				List<Boolean> listValue = (List<Boolean>) this.value;
				list.addAll(listValue);				
				}
			return list;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	public List<Date> getDateTimeListValue()
		{
		if ( (this.dataType == TypeID.DATE) && (this.cardinality == Cardinality.LIST) )
			{
			List<Date> list = null;
			if (this.valueSpecified)
				{
				list = new ArrayList<Date>();
				List<Date> listValue = (List<Date>) this.value;
				list.addAll(listValue);
				}
			return list;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	public List<Double> getDoubleListValue()
		{
		if ( (this.dataType == TypeID.DOUBLE) && (this.cardinality == Cardinality.LIST) )
			{
			List<Double> list = null;
			if (this.valueSpecified)
				{
				list = new ArrayList<Double>();
				List<Double> listValue = (List<Double>) this.value;
				list.addAll(listValue);
				}
			return list;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	public List<Id> getIdListValue()
		{
		if ( (this.dataType == TypeID.GUID) && (this.cardinality == Cardinality.LIST) )
			{
			List<Id> list = null;
			if (this.valueSpecified)
				{
				list = new ArrayList<Id>();
				List<Id> listValue = (List<Id>) this.value;
				list.addAll(listValue);
				}
			return list;
			}
		else
			{
			throw new UnsupportedOperationException();
			}
		}
	
	/**
	 * The overload only fixes the argument type; the holder's data type decides the conversion.
	 * For example, setValue("42") on a LONG holder stores Integer 42.
	 */
	public void setValue(String value)
		{
		this.setObjectValue(value);
		}
	
	public void setValue(Integer value)
		{
		this.setObjectValue(value);
		}

	public void setValue(Boolean value)
		{
		this.setObjectValue(value);
		}

	public void setValue(Date value)
		{
		this.setObjectValue(value);
		}
	
	public void setValue(Double value)
		{
		this.setObjectValue(value);
		}
	
	public void setValue(Id value)
		{
		this.setObjectValue(value);
		}
	
	public void setValue(ObjectReference value)
		{
		this.setObjectValue(value);
		}
	
	public void setStringListValue(List<String> values)
		{
		this.setObjectValue(values);
		}

	public void setIntegerListValue(List<Integer> values)
		{
		this.setObjectValue(values);
		}
	
	public void setBooleanListValue(List<Boolean> values)
		{
		this.setObjectValue(values);
		}
	
	public void setDateTimeListValue(List<Date> values)
		{
		this.setObjectValue(values);
		}
	
	public void setDoubleListValue(List<Double> values)
		{
		this.setObjectValue(values);
		}
	
	public void setIdListValue(List<Id> values)
		{
		this.setObjectValue(values);
		}
	
	/**
	 * The state comes from the held value: unspecified gives UNSPECIFIED; null or an empty list
	 * gives NO_VALUE; an ObjectReference gives REFERENCE; anything else gives VALUE.
	 */
	public CaseMgmtPropertyState getState()
		{
		CaseMgmtPropertyState state;
		if (this.valueSpecified)
			{
			if (this.value != null)
				{
				if ( (this.value instanceof List) && ((List<?>) this.value).isEmpty() )
					{
					state = CaseMgmtPropertyState.NO_VALUE;
					}
				else if (this.value instanceof ObjectReference)
					{
					state = CaseMgmtPropertyState.REFERENCE;
					}
				else
					{
					state = CaseMgmtPropertyState.VALUE;
					}
				}
			else
				{
				state = CaseMgmtPropertyState.NO_VALUE;
				}
			}
		else
			{
			state = CaseMgmtPropertyState.UNSPECIFIED;
			}
		return state;
		}
	
	/**
	 * This returns the holder to UNSPECIFIED. setValueAsNullOrEmpty instead leaves it specified
	 * with no value.
	 */
	public void unspecifyValue()
		{
		this.valueSpecified = false;
		this.value = null;
		}
	
	public void processEngineProperty(String symbolicName, Properties props)
		{
		// An unspecified holder writes nothing, leaving the engine property as it was. A specified
		// null or empty list is written out, which clears the property.
		if (this.valueSpecified)  
			{
			if (this.dataType == TypeID.BOOLEAN)
				{
				if (this.cardinality == Cardinality.SINGLE)
					{
					props.putValue(symbolicName, this.getBooleanValue());
					}
				else
					{
					// The engine expects its own list types, so each value is copied into a list
					// made by Factory.
					com.filenet.api.collection.BooleanList blist = com.filenet.api.core.Factory.BooleanList.createList();
					blist.addAll(this.getBooleanListValue());
					props.putValue(symbolicName, blist);
					}
				}
			else if (this.dataType == TypeID.LONG)
				{
				if (this.cardinality == Cardinality.SINGLE)
					{
					props.putValue(symbolicName, this.getIntegerValue());
					}
				else
					{
					Integer32List ilist = com.filenet.api.core.Factory.Integer32List.createList();
					ilist.addAll(this.getIntegerListValue());
					props.putValue(symbolicName, ilist);
					}
				}
			else if (this.dataType == TypeID.STRING)
				{
				if (this.cardinality == Cardinality.SINGLE)
					{
					props.putValue(symbolicName, this.getStringValue());
					}
				else
					{
					StringList slist = Factory.StringList.createList();
					slist.addAll(this.getStringListValue());
					props.putValue(symbolicName, slist);
					}
				}
			else if (this.dataType == TypeID.DOUBLE)
				{
				if (this.cardinality == Cardinality.SINGLE)
					{
					props.putValue(symbolicName, this.getDoubleValue());
					}
				else
					{
					Float64List f64list = com.filenet.api.core.Factory.Float64List.createList();
					f64list.addAll(this.getDoubleListValue());
					props.putValue(symbolicName, f64list);
					}
				}
			else if (this.dataType == TypeID.DATE)
				{
				if (this.cardinality == Cardinality.SINGLE)
					{
					props.putValue(symbolicName, this.getDateTimeValue());
					}
				else
					{
					DateTimeList dlist = com.filenet.api.core.Factory.DateTimeList.createList();
					dlist.addAll(this.getDateTimeListValue());
					props.putValue(symbolicName, dlist);
					}
				}
			else if (this.dataType == TypeID.GUID)
				{
				if (this.cardinality == Cardinality.SINGLE)
					{
					props.putValue(symbolicName, this.getIdValue());
					}
				else
					{
					IdList idlist = com.filenet.api.core.Factory.IdList.createList();
					idlist.addAll(this.getIdListValue());
					props.putValue(symbolicName, idlist);
					}
				
				}
			else if (this.dataType == TypeID.OBJECT)
				{
				// object references are not written to the engine properties
				}
			else
				{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
				}
			}
		}
	
	/**
	 * Given the current holder (for instance, this is the holder of a single property value in a search condition),
	 * return true if the input  value is included in this current holder.  For non-list types, the values must be equal.
	 * For list types, the list must exist in the current holder and contain the other value specified.
	 * 
	 * 
	 * @param otherHolder holder containing a single value to locate in the holder
	 * @return return true if the value is included in the current holder
	 */
	public boolean includes(PropertyValueHolder otherHolder)
		{
		// The other holder must be SINGLE and of the same type. This holder may be SINGLE or LIST.
		boolean rtnIncludes;
		
		this.validateOtherHolderType(otherHolder);

		if (otherHolder.getCardinality() != Cardinality.SINGLE)
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
		
		if (this.valueSpecified == otherHolder.valueSpecified)
			{
			if (this.valueSpecified)
				{
				if (this.cardinality != Cardinality.SINGLE)
					{
					rtnIncludes = false;
					// One item holder is reused, and its value is reset for each list element.
					// Elements are matched with equals, which uses compare.
					PropertyValueHolder itemHolder = PropertyValueHolder.createHolder(this.dataType, Cardinality.SINGLE, false);
					List<?> genericList = this.getMultiValueList();
					for (Object item : genericList)
						{
						itemHolder.setObjectValue(item);
						if (otherHolder.equals(itemHolder))
							{
							rtnIncludes = true;
							break;
							}
						}
					}
				else  // equivalent to equals
					{
					rtnIncludes = this.equals(otherHolder);
					}
				}
			else
				{
				// Both unspecified counts as included.
				rtnIncludes = true;
				}
			}
		else // specified states differ, so the values don't match
			{
			rtnIncludes = false;
			}
		
		return rtnIncludes;		
		}
	
	private List<?> getMultiValueList()
		{
		if (this.cardinality != Cardinality.LIST)
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
		// The value may be null only if the holder is unspecified; includes calls this only for
		// specified holders.
		List<?> genericList = (List<?>) this.value;
		return genericList;
		}
	
	/**
	 * For two holders of the same type and cardinality, perform a comparison.  
	 * For list types, the comparison of lists with differing unique elements values is determined by size first and
	 * is only performed on lists with the same number of unique elements.
	 * @param otherHolder holder to compare to the holder's value
	 * @return a negative number if the current holder is less than otherHolder; 0 if equal; or a positive number if greater than otherHolder
	 */
	@SuppressWarnings("unchecked")
	public int compare(PropertyValueHolder otherHolder)
		{
		// Ordering rules: unspecified is less than specified; among specified holders, null is
		// less than non-null. Holders must match in type and cardinality, or an exception is
		// thrown.
		int rtn;
		
		this.validateOtherHolderTypeAndCardinality(otherHolder);
		
		if (this.valueSpecified == otherHolder.valueSpecified)
			{
			if (this.valueSpecified)
				{
				if ( (this.value == null) && (otherHolder.value == null) )  // neither holder populated a value (but the list might still be empty, which is ok)
					{
					rtn = 0;
					}
				else if ( (this.value != null) &&  (otherHolder.value != null) )
					{
					if (this.cardinality == Cardinality.SINGLE)
						{
						rtn = singleItemsCompare(this.value, otherHolder.value);
						}
					else // list type
						{
						List<?> genericValList = (List<Object>) this.value;
						List<?> genericOtherValList = (List<Object>) otherHolder.value;
						if (! this.requiresUniqueElements)
							{
							rtn = 0;
							// Lists without a uniqueness rule are compared by size first, then
							// element by element in order. For example, [1,2,2] against [2,1]
							// gives 1 because the first list is longer.
							if (genericValList.size() == genericOtherValList.size())
								{
								for (int i = 0 ; i < genericValList.size() ; i++)
									{
									Object itemVal = genericValList.get(i);
									Object otherItemVal = genericOtherValList.get(i);
									int itemCompare = singleItemsCompare(itemVal, otherItemVal);
									if (itemCompare != 0)
										{
										rtn = itemCompare;
										break;
										}
									else
										{
										//keep going for now since all items might be the same
										}
									}
								}
							else
								{
								if (genericValList.size() < genericOtherValList.size())
									{
									rtn = -1;
									}
								else
									{
									rtn = 1;
									}	
								}	
							}
						else
							{
							// ignore dups and order elements here
							Set<Object> allVals = new HashSet<Object>();
							// With a uniqueness rule, duplicates and order are ignored. For
							// example, [1,2,2] against [2,1] gives 0, since both reduce to {1,2}.
							allVals.addAll(genericValList);
							Set<Object> allOtherVals = new HashSet<Object>();
							allOtherVals.addAll(genericOtherValList);
							if ( allVals.size() == allOtherVals.size() )
								{
								if (allVals.containsAll(allOtherVals))
									{
									rtn = 0;
									}
								else
									{
									// The same number of distinct values but different members
									// gives 1, whichever holder is first.
									rtn = 1;
									}
								}
							else
								{
								if (allVals.size() < allOtherVals.size())
									{
									rtn = -1;
									}
								else
									{
									rtn = 1;
									}
								}
							}
						} 
					}
				else // only one is null
					{
					if (this.value == null)
						{
						rtn = -1;
						}
					else
						{
						rtn = 1;
						}	
					}
				}
			else
				{
				// Both unspecified compares as equal.
				rtn = 0;
				}
			}
		else // specified states differ, so the values don't match
			{
			if (this.valueSpecified)  // questionable logic (but the caller can do it this way and add a specified or unspecified value, if desired)
				{
				rtn = 1;
				}
			else
				{
				rtn = -1;
				}
			}
		
		return rtn;
		}
	
	/**
	 * Check whether the two holders hold the same values (when populated).
	 * @param otherHolder holder to the value holder to compare to this value holder
	 * @return true if the value settings are the same
	 */
	public boolean equals(PropertyValueHolder otherHolder)
		{
		boolean rtnEquals;
		int compareVal = this.compare(otherHolder);
		rtnEquals = (compareVal == 0);
		return rtnEquals;
		}

	@Override
	public boolean equals(Object o)
		{
		// Callers must pass a PropertyValueHolder; null or any other type throws instead of
		// returning false.
		if ((o == null) || !(o instanceof PropertyValueHolder))
		      throw new IllegalArgumentException();

		PropertyValueHolder pvh = (PropertyValueHolder)o;
		return this.equals(pvh);
		}
	
	@Override
	public int hashCode()
		{
		// Every holder returns the same hash, which keeps it consistent with equals whatever the
		// values are.
		assert false : "hashCode not designed";
		return 241;
		}
	
	/**
	 * Local class helper operation that compares items of a given type (boolean, integer, string, etc.)
	 * @param item first item
	 * @param otherItem second item
	 * @return a negative number, zero, or a positive number corresponding to less than, equal or greater than
	 *         for the first item compared to the second
	 */
	@SuppressWarnings("unchecked")
	private int singleItemsCompare(Object item, Object otherItem)
		{
		// Both items must be non-null and of this holder's Java type, since they are cast and
		// compared directly.
		int rtnCompare;
		
		if (this.dataType == TypeID.BOOLEAN)
			{
			rtnCompare = ((Boolean) item).compareTo((Boolean) otherItem);
			}
		else if (this.dataType == TypeID.LONG)
			{
			rtnCompare = ((Integer) item).compareTo((Integer) otherItem);
			}
		else if (this.dataType == TypeID.STRING)
			{
			rtnCompare = ((String) item).compareTo((String) otherItem);
			}
		else if (this.dataType == TypeID.DOUBLE)
			{
			rtnCompare = ((Double) item).compareTo((Double) otherItem);
			}
		else if (this.dataType == TypeID.DATE)
			{
			rtnCompare = ((Date) item).compareTo((Date) otherItem);
			}
		else if (this.dataType == TypeID.GUID)
			{
			rtnCompare = ((Id) item).compareTo((com.filenet.api.util.Id) otherItem);
			}
		else if (this.dataType == TypeID.OBJECT)
			{
			// object references cannot be compared
			throw new UnsupportedOperationException();
			}
		else
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
		
		return rtnCompare;
		}
	
	/**
	 * Given the current single value holder, determine if its value is between the two compared value holders
	 * inclusively.
	 * @param lowerValueHolder value holder containing the lower value to compare
	 * @param upperValueHolder value holder containing the upper value to compare

	 * @return true if the current value is >= lower and <= upper; false otherwise
	 */
	public boolean between(PropertyValueHolder lowerValueHolder, PropertyValueHolder upperValueHolder)
		{
		boolean betweenVal;
		
		// Both bounds are inclusive and must match this holder's type and cardinality. The upper
		// bound is checked only if the lower one passes.
		int lowerCompare = this.compare(lowerValueHolder);
		betweenVal = (lowerCompare > 0 || (lowerCompare == 0) );
		if (betweenVal)
			{
			int upperCompare = this.compare(upperValueHolder);
			betweenVal = (upperCompare < 0 || (upperCompare == 0) );
			}
		
		return betweenVal;
		}
	
	
	/**
	 * Given the current holder (for instance, this is the holder of a single or list property value in a search condition),
	 * return true if the current holder's value(s) are all greater than or equal to the input minimum value.
	 * For non-list types, the values must be equal or greater than the minimum.
	 * For list types, each item in the list is compared to the minimum and are validated in kind.
	 * 
	 * 
	 * @param minValHolder holder containing the single minimum value
	 * @return return true if all values meet the minimum
	 */
	public boolean meetsMinimumValueConstraint(PropertyValueHolder minValHolder)
		{
		boolean meets = this.meetsMinimumOrMaximumValueConstraint(minValHolder, false);
		return meets;
		}
	
	public boolean meetsMaximumValueConstraint(PropertyValueHolder maxValHolder)
		{
		boolean meets = this.meetsMinimumOrMaximumValueConstraint(maxValHolder, true);
		return meets;
		}
	
	/**
	 * The bound holder must be SINGLE and of the same type, and the type must support bounds. An
	 * unspecified or null value, or an empty list, always meets the constraint.
	 */
	private boolean meetsMinimumOrMaximumValueConstraint(PropertyValueHolder minOrMaxHolder, boolean max)
		{
		if (! PropertyValueHolder.typeSupportsMaximumAndMinimumValues(this.dataType))
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
		
		this.validateOtherHolderType(minOrMaxHolder);
		if (minOrMaxHolder.cardinality != Cardinality.SINGLE)
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");  // list values not supported for min or max
			}
		
		boolean meets = true;
		if ( (this.valueSpecified) && (this.value != null) )
			{
			if (this.cardinality != Cardinality.SINGLE)
				{
				// The bound is copied so each list element is compared through a SINGLE holder of
				// the same type, since compare requires matching cardinality.
				PropertyValueHolder itemHolder = minOrMaxHolder.copy();
				List<?> multiVals = (List<?>) this.value;
				int compareVal;
				for (Object item : multiVals)
					{
					itemHolder.setObjectValue(item);  // reset value cached in the holder to the value of this iteration's item
					// If the bound is unspecified, a specified item compares as 1. Such a bound
					// therefore fails every maximum check and passes every minimum check.
					compareVal = itemHolder.compare(minOrMaxHolder);
					if ( (! max && (compareVal < 0)) || (max && (compareVal > 0)) )
						{
						meets = false;
						break;
						}
					}
				}
			else  // single value
				{
				int compareVal = this.compare(minOrMaxHolder);
				// compareVal is 0 on equality, so a value equal to the bound meets either a
				// minimum or a maximum.
				meets = ( (compareVal == 0) || (!max && (compareVal > 0)) || (max && (compareVal < 0)) );				
				}
			}
		
		return meets;
		}
	
	/**
	 * Check whether the value of this property holder of cardinality 1 string property is less than or equal to
	 * the specified maximum length.  For null values, the length check returns true.
	 * For multi value properties, the string property length of each value is compared.
	 * @param maxLen the maximum integer length to check against
	 * @return true if all of the values are less than or equal to maxLen
	 */
	public boolean meetsMaximumLengthConstraint(int maxLen)
		{
		if (this.dataType != TypeID.STRING)
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");  // method only valid on string holders
			}
		boolean meets = true;
		if ( (this.valueSpecified) && (this.value != null) )
			{
			if (this.cardinality != Cardinality.SINGLE)
				{
				List<?> multiVals = (List<?>) this.value;
				for (Object item : multiVals)
					{
					String itemVal = (String)item;
					// Length is String.length(), which counts UTF-16 code units, not characters as
					// displayed.
					if (itemVal.length() > maxLen)
						{
						meets = false;
						break;
						}
					}
				}
			else  // single value
				{
				String singleVal = (String) this.value;
				meets = (singleVal.length() <= maxLen );				
				}
			}
		return meets;
		}
	
	private void validateOtherHolderTypeAndCardinality(PropertyValueHolder otherHolder)
		{
		validateOtherHolderType(otherHolder);
		validateOtherHolderCardinality(otherHolder);		
		}

	private void validateOtherHolderType(PropertyValueHolder otherHolder)
		{
		if (otherHolder.getDataType() != this.getDataType())
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
		}
	
	private void validateOtherHolderCardinality(PropertyValueHolder otherHolder)
		{
		if (otherHolder.getCardinality() != this.getCardinality())
			{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}		
		}

	/**
	 * The copy keeps the specified flag, cardinality and uniqueness rule. A list value gets its
	 * own new list, but the elements are shared with this holder.
	 */
	public PropertyValueHolder copy()
		{
		PropertyValueHolder copyHolder = new PropertyValueHolder(this.dataType, this.cardinality, this.requiresUniqueElements);
		copyHolder.valueSpecified = this.valueSpecified;
		if (this.value != null)
			{
			if (this.cardinality == Cardinality.SINGLE)
				{
				copyHolder.value = this.value;
				}
			else
				{
				List<?> listValue = (List<?>) this.value;
				List<Object> copyList = new ArrayList<Object>();
				copyList.addAll(listValue);
				copyHolder.value = copyList;
				}
			}
		return copyHolder;
		}
	
}
