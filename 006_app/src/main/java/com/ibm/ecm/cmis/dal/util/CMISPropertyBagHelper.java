package com.ibm.ecm.cmis.dal.util;

import java.util.ArrayList;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisProperty;

/**
 * Looks up properties of a posted CMIS object by property id (case is ignored).
 */
public class CMISPropertyBagHelper
{
	private final List<CmisProperty> properties;

	public CMISPropertyBagHelper(List<CmisProperty> properties)
	{
		this.properties = properties == null ? new ArrayList<CmisProperty>() : properties;
	}

	public boolean containsProperty(String propertyId)
	{
		return getProperty(propertyId) != null;
	}

	/** The property with that id, or null. */
	public CmisProperty getProperty(String propertyId)
	{
		for (CmisProperty p : properties)
		{
			if (p != null && p.getPropertyDefinitionId() != null && p.getPropertyDefinitionId().equalsIgnoreCase(propertyId))
				return p;
		}
		return null;
	}

	/** The first value of the property as text, or null when it is absent or has no value. */
	public String getStringValue(String propertyId)
	{
		List<?> values = JaxbPropertyHelper.getValues(getProperty(propertyId));
		if (values == null || values.isEmpty() || values.get(0) == null)
			return null;
		return values.get(0).toString();
	}
}
