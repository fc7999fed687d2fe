package com.ibm.casemgmt.intgimpl.externdata;

import com.filenet.api.constants.TypeID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A choice list supplied by an external data service for one property.
 */
public final class ExternalChoiceList
{
	private final String displayName;
	private final TypeID dataType;
	private final List<ExternalChoice> choices;

	private ExternalChoiceList(String displayName, TypeID dataType, List<ExternalChoice> choices)
	{
		this.displayName = displayName;
		this.dataType = dataType;
		this.choices = Collections.unmodifiableList(new ArrayList<ExternalChoice>(choices));
	}

	public static ExternalChoiceList createChoiceList(String displayName, TypeID dataType,
			List<ExternalChoice> choices)
	{
		return new ExternalChoiceList(displayName, dataType, choices);
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * @return the data type of the choice values (STRING or LONG)
	 */
	public TypeID getDataType()
	{
		return dataType;
	}

	/**
	 * @return true when the list holds at least one group of choices
	 */
	public boolean hasHierarchy()
	{
		for (ExternalChoice choice : choices)
		{
			if (choice.isGroup())
				return true;
		}
		return false;
	}

	public List<ExternalChoice> getChoices()
	{
		return choices;
	}

	/**
	 * True when the value is the value of one of the leaf choices of the list, at any depth.
	 */
	public boolean isValueValid(Object value)
	{
		for (ExternalChoice choice : choices)
		{
			if (choice.containsValue(value))
				return true;
		}
		return false;
	}
}
