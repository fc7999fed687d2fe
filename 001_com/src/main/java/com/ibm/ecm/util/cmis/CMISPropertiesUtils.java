/*
 * Converts CMIS property values between OpenCMIS types and plain Java values. getValue reads a
 * property's single value or its list of values and sends each through
 * convertCmisPropertyValueToNexusValue, giving Float, Double, numeric strings, Booleans or
 * DateUtil date strings. convertStringToProperty works the other way, parsing a criteria string
 * into the type a property definition expects. Both directions ask isFloat whether a decimal is a
 * Float or a Double, so the two sides use the same width.
 */
package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DateUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.commons.definitions.PropertyBooleanDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDateTimeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDecimalDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyHtmlDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIdDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyIntegerDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyStringDefinition;
import org.apache.chemistry.opencmis.commons.enums.DecimalPrecision;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

/**
 * Common utility functions for CMIS.
 * 
 */
@SuppressWarnings("unchecked")
public class CMISPropertiesUtils
{
	/**
	 * A decimal counts as Float when its precision is BITS32, or when no precision is set and the
	 * description is java.lang.Float in any case; BITS64 gives Double.
	 */
	public static boolean isFloat(PropertyDecimalDefinition cmisPropertyDef)
	{
		boolean isFloat = false;
		PropertyDecimalDefinition pd = cmisPropertyDef;
		DecimalPrecision precision = pd.getPrecision();
		if (precision == null)
		{
			String description = pd.getDescription();
			// A null description means the value is not a Float when no precision is set.
			isFloat = (description != null && description.compareToIgnoreCase("java.lang.Float") == 0);
		}
		else if (precision == DecimalPrecision.BITS32)
		{
			isFloat = true;
		}
		return isFloat;
	}

	/**
	 * A multi-valued property returns a typed array sized to its value list, so an empty list
	 * gives a zero-length array; a single null value is returned as null.
	 */
	public static Object getValue(Property<?> property)
	{
		String methodName = "getValue";
		Object value = null;
		if (property.isMultiValued())
		{
			List<?> list = property.getValues();
			final int numValues = list.size();
			// One shared index fills the array in whichever case loop runs.
			int i = 0;
			Object[] valuesArray = null;
			switch (property.getType())
			{
				case BOOLEAN:
					valuesArray = new Boolean[numValues];
					for (Object v : list)
					{
						valuesArray[i++] = (Boolean) CMISPropertiesUtils
								.convertCmisPropertyValueToNexusValue(v, property, null);
					}
					break;
				case DECIMAL:
					// The definition sets the element type for the whole array: Float[] for 32-bit
					// decimals, Double[] otherwise.
					if (isFloat((PropertyDecimalDefinition) CMISUtil.getPropertyDescription(property)))
					{
						valuesArray = new Float[numValues];
						for (Object v : list)
						{
							valuesArray[i++] = (Float) CMISPropertiesUtils
									.convertCmisPropertyValueToNexusValue(v, property, Float.class);
						}
					}
					else
					{
						valuesArray = new Double[numValues];
						for (Object v : list)
						{
							valuesArray[i++] = (Double) CMISPropertiesUtils
									.convertCmisPropertyValueToNexusValue(v, property, null);
						}
					}
					break;
				case INTEGER:
					// BigInteger values become decimal text, so 12345678901234567890 stays exact
					// instead of overflowing a long.
					valuesArray = new String[numValues];
					for (Object v : list)
					{
						valuesArray[i++] = (String) CMISPropertiesUtils
								.convertCmisPropertyValueToNexusValue(v, property, null);
					}
					break;
				// DATETIME values arrive here as date strings from the converter, and the
				// remaining types pass through unchanged.
				default:
					valuesArray = new String[numValues];
					for (Object v : list)
					{
						valuesArray[i++] = (String) CMISPropertiesUtils
								.convertCmisPropertyValueToNexusValue(v, property, null);
					}
					break;
			}
			value = valuesArray;
		}
		else
		{
			Object v = property.getValue();
			if (v != null)
			{
				// Only a Float decimal passes Float.class; null lets the converter choose double
				// for decimals.
				if (property.getType() == PropertyType.DECIMAL
						&& isFloat((PropertyDecimalDefinition) CMISUtil.getPropertyDescription(property)))
				{
					value = CMISPropertiesUtils.convertCmisPropertyValueToNexusValue(v, property, Float.class);
				}
				else
				{
					value = CMISPropertiesUtils.convertCmisPropertyValueToNexusValue(v, property, null);
				}
			}
			else
			{
				value = v;
			}
		}
		return value;
	}

	public static Object convertCmisPropertyValueToNexusValue(Object value, Property<?> property, Class type)
	{
		return convertCmisPropertyValueToNexusValue(value, property.getType(), type);
	}

	/**
	 * Null and empty strings come back untouched; any other value is cast by type, so DECIMAL
	 * needs a BigDecimal, INTEGER a BigInteger and DATETIME a GregorianCalendar, or a
	 * ClassCastException follows.
	 */
	public static Object convertCmisPropertyValueToNexusValue(Object value, PropertyType propType, Class type)
	{
		if (value != null && (!(value instanceof String) || !((String) value).isEmpty()))
		{
			String methodName = "convertCmisPropertyValueToNexusValue";
			Object v;
			switch (propType)
			{
			case DECIMAL:
				// Any type other than Float.class, including null, widens to double, e.g.
				// BigDecimal 1.1 becomes 1.1d.
				if (type == Float.class)
				{
					v = ((BigDecimal) value).floatValue();
				}
				else
				{
					v = ((BigDecimal) value).doubleValue();
				}
				break;
			case INTEGER:
				v = ((BigInteger) value).toString();
				break;
			case DATETIME:
				// Only the calendar's instant reaches DateUtil; its time zone is dropped.
				v = DateUtil.getISODateString(((GregorianCalendar) value).getTime(), true);
				break;
			default:
				v = value;
				break;
			}

			return v;

		}
		else
		{
			return value;
		}
	}

	/**
	 * Bad numeric text is not caught: new Float, new Double and new BigInteger throw
	 * NumberFormatException, for example on an empty string.
	 */
	public static Object convertStringToProperty(PropertyDefinition<?> cmisPropertyDef, String criteriaValue, HttpServletRequest request)
	{
        String methodName = "convertStringToProperty";
		Object propertyValue;

		if (cmisPropertyDef instanceof PropertyBooleanDefinition)
		{
			// Boolean.valueOf yields true only for true in any case; empty or other text gives
			// false.
			propertyValue = Boolean.valueOf(criteriaValue);
		}
		else if (cmisPropertyDef instanceof PropertyDateTimeDefinition)
		{
			try
			{
				Date date = DateUtil.parseISODate(criteriaValue, request);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(date);
				propertyValue = (Object) cal;
			}
			catch (DatatypeConfigurationException e)
			{
				// The parse failure is logged without the request, and the N/A marker is returned
				// in place of a date.
				Logger.logError(CMISPropertiesUtils.class, methodName, (ServletRequest)null, e);
				propertyValue = (Object) "N/A";
			}
		}
		else if (cmisPropertyDef instanceof PropertyDecimalDefinition)
		{
			// Uses the same isFloat rule as getValue, so a criterion has the same width as the
			// stored values.
			if (isFloat((PropertyDecimalDefinition) cmisPropertyDef))
			{
				propertyValue = new Float(criteriaValue);
			}
			else
			{
				propertyValue = new Double(criteriaValue);
			}
		}
		else if (cmisPropertyDef instanceof PropertyHtmlDefinition)
		{
			propertyValue = criteriaValue;
		}
		else if (cmisPropertyDef instanceof PropertyIdDefinition)
		{
			propertyValue = criteriaValue;
		}
		else if (cmisPropertyDef instanceof PropertyIntegerDefinition)
		{
			propertyValue = new BigInteger(criteriaValue);
		}
		else if (cmisPropertyDef instanceof PropertyStringDefinition)
		{
			// empty strings are treated as no value
			if (criteriaValue.length() > 0)
			{
				propertyValue = criteriaValue;
			}
			else
			{
				// An empty string becomes null, meaning no value for the criterion.
				propertyValue = null;
			}
		}
		else
		{
			// unsupported definition type
			propertyValue = (Object) "N/A";
		}
		return propertyValue;
	}//convertStringToProperty

}
