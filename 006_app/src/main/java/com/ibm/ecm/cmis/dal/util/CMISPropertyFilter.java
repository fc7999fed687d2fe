package com.ibm.ecm.cmis.dal.util;

import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.util.LinkedHashSet;
import java.util.Set;

import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesBase;

/**
 * The filter argument of a request: "*" (or an empty filter) selects all properties, otherwise a
 * comma separated list of property ids or query names selects those. The id, type and base type
 * of an object are always selected, since a client cannot use an object without them.
 */
public class CMISPropertyFilter
{
	private final String filter;
	private final boolean all;
	private final Set<String> ids = new LinkedHashSet<String>();

	/**
	 * @throws InvalidArgumentException
	 *             when an entry holds a character a property id cannot have
	 */
	public CMISPropertyFilter(String filter)
	{
		this.filter = filter == null ? "*" : filter.trim();
		boolean star = false;
		for (String part : this.filter.split(","))
		{
			String id = part.trim();
			if (id.length() == 0)
				continue;
			if (id.equals("*"))
			{
				star = true;
				continue;
			}
			for (int i = 0; i < id.length(); i++)
			{
				char c = id.charAt(i);
				if (Character.isWhitespace(c) || c == '\'' || c == '"' || c == '*' || c == '(' || c == ')')
				{
					throw new InvalidArgumentException(MessageIdEnum.INVALID_FILTER_CHARACTER_1, String.valueOf(c));
				}
			}
			ids.add(id.toLowerCase());
		}
		all = star || ids.isEmpty();
		if (!all)
		{
			ids.add(EnumPropertiesBase.CMIS_OBJECT_ID.value().toLowerCase());
			ids.add(EnumPropertiesBase.CMIS_OBJECT_TYPE_ID.value().toLowerCase());
			ids.add(EnumPropertiesBase.CMIS_BASE_TYPE_ID.value().toLowerCase());
		}
	}

	/** True when the filter selects every property. */
	public boolean isAll()
	{
		return all;
	}

	/** True when the property, given by id or query name (case is ignored), is selected. */
	public boolean includes(String propertyId)
	{
		return all || (propertyId != null && ids.contains(propertyId.toLowerCase()));
	}

	@Override
	public String toString()
	{
		return filter;
	}
}
