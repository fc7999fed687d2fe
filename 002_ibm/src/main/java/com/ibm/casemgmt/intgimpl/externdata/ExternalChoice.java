package com.ibm.casemgmt.intgimpl.externdata;

import com.filenet.api.constants.ChoiceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One choice of a choice list supplied by an external data service: either a leaf with a string
 * or integer value, or a named group of further choices.
 */
public final class ExternalChoice
{
	private final String displayName;
	private final ChoiceType choiceType;
	private final String stringChoice;
	private final Integer integerChoice;
	private final List<ExternalChoice> groupOfChoices;

	private ExternalChoice(String displayName, ChoiceType choiceType, String stringChoice,
			Integer integerChoice, List<ExternalChoice> groupOfChoices)
	{
		this.displayName = displayName;
		this.choiceType = choiceType;
		this.stringChoice = stringChoice;
		this.integerChoice = integerChoice;
		this.groupOfChoices = groupOfChoices;
	}

	public static ExternalChoice createSingleStringChoice(String displayName, String value)
	{
		return new ExternalChoice(displayName, ChoiceType.STRING, value, null, null);
	}

	public static ExternalChoice createSingleIntegerChoice(String displayName, int value)
	{
		return new ExternalChoice(displayName, ChoiceType.INTEGER, null, Integer.valueOf(value), null);
	}

	/**
	 * @param choiceType MIDNODE_STRING or MIDNODE_INTEGER
	 */
	public static ExternalChoice createGroupChoice(String displayName, ChoiceType choiceType,
			List<ExternalChoice> choices)
	{
		return new ExternalChoice(displayName, choiceType, null, null,
				Collections.unmodifiableList(new ArrayList<ExternalChoice>(choices)));
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public ChoiceType getChoiceType()
	{
		return choiceType;
	}

	/**
	 * @return the value of a string leaf, else null
	 */
	public String getStringChoice()
	{
		return stringChoice;
	}

	/**
	 * @return the value of an integer leaf, else null
	 */
	public Integer getIntegerChoice()
	{
		return integerChoice;
	}

	/**
	 * @return the choices of a group, else null
	 */
	public List<ExternalChoice> getGroupOfChoices()
	{
		return groupOfChoices;
	}

	boolean isGroup()
	{
		return groupOfChoices != null;
	}

	/**
	 * True when this leaf, or any leaf below this group, has the given value. Integer values are
	 * compared by their int value, so a Long or Integer of the same number matches.
	 */
	boolean containsValue(Object value)
	{
		if (groupOfChoices != null)
		{
			for (ExternalChoice choice : groupOfChoices)
			{
				if (choice.containsValue(value))
					return true;
			}
			return false;
		}
		if (choiceType == ChoiceType.STRING)
			return stringChoice != null && stringChoice.equals(value);
		return integerChoice != null && value instanceof Number
				&& ((Number) value).longValue() == integerChoice.longValue();
	}
}
