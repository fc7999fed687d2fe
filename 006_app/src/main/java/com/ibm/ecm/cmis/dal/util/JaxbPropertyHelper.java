/*
 * Converts between plain Java values and the JAXB property classes of the CMIS schema. newProperty
 * picks the JAXB subclass from the property type and passes each value through convert.
 * setPropertyString uses it to add a property, after a case-insensitive lookup through
 * CMISPropertyBagHelper to update or replace an existing one. getValues reads the value list of
 * any subclass, which CMISPropertyBagHelper in turn uses for its string values. All date handling
 * goes through one lazily created DatatypeFactory that the static methods share.
 */
package com.ibm.ecm.cmis.dal.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.oasis_open.docs.ns.cmis.core._200908.CmisObjectType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertiesType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisProperty;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyBoolean;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDateTime;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDecimal;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyHtml;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyId;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyInteger;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyString;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyUri;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;

/**
 * Reading and writing the JAXB form of CMIS properties.
 */
public class JaxbPropertyHelper
{
	/**
	 * Read and set only inside getDatatypeFactory, under its class lock.
	 */
	private static DatatypeFactory datatypeFactory;

	/**
	 * Synchronized so that the first callers on different threads both create and then see one
	 * assigned instance. When creation fails, the field stays null, so the next call tries again.
	 */
	private static synchronized DatatypeFactory getDatatypeFactory()
	{
		if (datatypeFactory == null)
		{
			try
			{
				datatypeFactory = DatatypeFactory.newInstance();
			}
			catch (DatatypeConfigurationException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return datatypeFactory;
	}

	/**
	 * Sets a single string value: the property with that id gets this value alone, or a new string
	 * property is added when there is none.
	 */
	public static void setPropertyString(CmisPropertiesType properties, String propertyId, String value)
	{
		// A null bag or id makes the call do nothing rather than fail.
		if (properties == null || propertyId == null)
			return;
		// The lookup ignores case, so "cmis:Name" finds an existing "cmis:name" and that property
		// keeps its own spelling of the id.
		CmisProperty existing = new CMISPropertyBagHelper(properties.getProperty()).getProperty(propertyId);
		// A string property is updated in place, keeping its names and its position in the list.
		if (existing instanceof CmisPropertyString)
		{
			((CmisPropertyString) existing).getValue().clear();
			((CmisPropertyString) existing).getValue().add(value);
			return;
		}
		// A property of another type under the same id is removed first, so the id is not listed
		// twice; the replacement goes at the end.
		if (existing != null)
		{
			properties.getProperty().remove(existing);
		}
		// newProperty leaves a null value out, so a null value gives a new property with an empty
		// value list.
		List<String> values = new ArrayList<String>();
		values.add(value);
		properties.getProperty().add(newProperty(propertyId, EnumPropertyType.STRING, values));
	}

	/** The first value of a property of the object as text, or null. */
	public static String getStringProperty(CmisObjectType object, String propertyId)
	{
		if (object == null || object.getProperties() == null)
			return null;
		return new CMISPropertyBagHelper(object.getProperties().getProperty()).getStringValue(propertyId);
	}

	/** The value list of a property of any type, or null for null. */
	public static List<?> getValues(CmisProperty p)
	{
		// The list returned is the one the property's own getValue returns; a null or unknown
		// subclass gives null.
		if (p instanceof CmisPropertyString)
			return ((CmisPropertyString) p).getValue();
		if (p instanceof CmisPropertyId)
			return ((CmisPropertyId) p).getValue();
		if (p instanceof CmisPropertyBoolean)
			return ((CmisPropertyBoolean) p).getValue();
		if (p instanceof CmisPropertyInteger)
			return ((CmisPropertyInteger) p).getValue();
		if (p instanceof CmisPropertyDecimal)
			return ((CmisPropertyDecimal) p).getValue();
		if (p instanceof CmisPropertyDateTime)
			return ((CmisPropertyDateTime) p).getValue();
		if (p instanceof CmisPropertyHtml)
			return ((CmisPropertyHtml) p).getValue();
		if (p instanceof CmisPropertyUri)
			return ((CmisPropertyUri) p).getValue();
		return null;
	}

	/**
	 * A new property of the type with the given values, each converted to the JAXB form of the
	 * type: text for id, string, html and uri; BigInteger, BigDecimal, Boolean and
	 * XMLGregorianCalendar for the others. Null values are left out.
	 */
	@SuppressWarnings("unchecked")
	public static CmisProperty newProperty(String propertyId, EnumPropertyType type, Collection<?> values)
	{
		CmisProperty p;
		List list;
		// STRING and any type without a case of its own both become a string property.
		switch (type)
		{
		case ID:
			p = new CmisPropertyId();
			list = ((CmisPropertyId) p).getValue();
			break;
		case BOOLEAN:
			p = new CmisPropertyBoolean();
			list = ((CmisPropertyBoolean) p).getValue();
			break;
		case INTEGER:
			p = new CmisPropertyInteger();
			list = ((CmisPropertyInteger) p).getValue();
			break;
		case DECIMAL:
			p = new CmisPropertyDecimal();
			list = ((CmisPropertyDecimal) p).getValue();
			break;
		case DATETIME:
			p = new CmisPropertyDateTime();
			list = ((CmisPropertyDateTime) p).getValue();
			break;
		case HTML:
			p = new CmisPropertyHtml();
			list = ((CmisPropertyHtml) p).getValue();
			break;
		case URI:
			p = new CmisPropertyUri();
			list = ((CmisPropertyUri) p).getValue();
			break;
		default:
			p = new CmisPropertyString();
			list = ((CmisPropertyString) p).getValue();
			break;
		}
		// The one id serves as definition id, local name and query name.
		p.setPropertyDefinitionId(propertyId);
		p.setLocalName(propertyId);
		p.setQueryName(propertyId);
		if (values != null)
		{
			for (Object v : values)
			{
				Object converted = convert(v, type);
				// A collection holding only nulls yields a property with no values.
				if (converted != null)
					list.add(converted);
			}
		}
		return p;
	}

	private static Object convert(Object v, EnumPropertyType type)
	{
		if (v == null)
			return null;
		switch (type)
		{
		case BOOLEAN:
			// Only text equal to "true", in any case, gives true; "yes" or "1" give false.
			return (v instanceof Boolean) ? v : Boolean.valueOf(v.toString());
		case INTEGER:
			// A Number other than BigInteger goes through longValue, so a Double of 3.7 becomes 3;
			// text is trimmed, so " 42 " gives 42, and text that is not an integer throws
			// NumberFormatException.
			return (v instanceof BigInteger) ? v : (v instanceof Number) ? BigInteger.valueOf(((Number) v).longValue()) : new BigInteger(v.toString().trim());
		case DECIMAL:
			// A Number goes through its text, so a Double of 0.1 becomes exactly 0.1 rather than
			// its binary expansion.
			return (v instanceof BigDecimal) ? v : (v instanceof Number) ? new BigDecimal(v.toString()) : new BigDecimal(v.toString().trim());
		case DATETIME:
			// Text must be in XML date form; anything else makes the factory throw
			// IllegalArgumentException.
			return (v instanceof XMLGregorianCalendar) ? v : (v instanceof Date) ? toCalendar((Date) v) : getDatatypeFactory().newXMLGregorianCalendar(v.toString().trim());
		default:
			return v.toString();
		}
	}

	/** The XML form of a date, in UTC. */
	public static XMLGregorianCalendar toCalendar(Date d)
	{
		if (d == null)
			return null;
		// The UTC zone only changes the offset written out (Z), not the instant, so output does
		// not depend on the server's zone.
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTime(d);
		return getDatatypeFactory().newXMLGregorianCalendar(c);
	}

	/** The date of an XML date value, or null. */
	public static Date toDate(Object value)
	{
		if (value instanceof XMLGregorianCalendar)
			return ((XMLGregorianCalendar) value).toGregorianCalendar().getTime();
		if (value instanceof Date)
			return (Date) value;
		if (value == null)
			return null;
		return getDatatypeFactory().newXMLGregorianCalendar(value.toString().trim()).toGregorianCalendar().getTime();
	}
}
