package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumPropertiesDocument;

/**
 * Common utility functions for CMIS.
 * 
 */
@SuppressWarnings("unchecked")
public class CMISDefinitionUtil
{
	/**
	 * Checks if the given property is the content stream length property.
	 * 
	 * @param pd
	 * @return
	 */
	public static boolean isContentLengthProperty(PropertyDefinition pd)
	{
		// The id is the receiver of equals, so a definition whose getId() returns null throws a
		// NullPointerException instead of returning false.
		return pd.getId().equals(EnumPropertiesDocument.CMIS_CONTENT_STREAM_LENGTH.value());
	}

	/**
	 * Gets the list of defined choices values for a property If the property
	 * has no choices defined an empty array is returned.
	 * 
	 * @param pd
	 *            the property definition.
	 * @return The list of choices or empty array.
	 */
	public static String[] getChoiceListAsArray(PropertyDefinition pd)
	{
		String[] choiceValueArray;
		List<Choice> choiceValuesList = pd.getChoices();
		// A null choice list gives an empty array, never null; an empty list takes the else branch
		// and also ends up as an empty array.
		if (choiceValuesList == null)
		{
			choiceValueArray = new String[0];
		}
		else
		{
			List<String> tempList = new ArrayList<String>();
			_buildChoicesValuesAsList(tempList, choiceValuesList);
			choiceValueArray = tempList.toArray(new String[tempList.size()]);
		}
		return choiceValueArray;
	}

	/**
	 * Recursively builds a list of all values contained by the provided choices.
	 * 
	 * @param choiceValueArray
	 *            the list to add values to
	 * @param choices
	 *            the list of choices to process
	 */
	private static void _buildChoicesValuesAsList(List<String> choiceValueArray, List<Choice> choices)
	{
		// Flattens the choice tree depth first, so the values of nested groups appear in place of
		// their parent, in tree order.
		for (Choice choice : choices)
		{
			@SuppressWarnings("unchecked")
			List choiceValue = choice.getValue();
			// A choice with at least one value is a leaf and adds only its first value; a choice
			// with no value is a group and is descended into.
			if ((choiceValue != null) && (choiceValue.size() > 0))
			{
				// The CMIS spec allows multivalued choices but we're gonna
				// get just get the 1st one
				Object cValue = choiceValue.get(0);
				// A leaf whose first value is null adds nothing, so the array can be shorter than
				// the number of leaves.
				if (cValue != null)
				{
					choiceValueArray.add(cValue.toString());
				}
			}
			else
			{
				_buildChoicesValuesAsList(choiceValueArray, choice.getChoice());
			}
		}
	} // _buildChoicesValuesAsList

	/**
	 * Add a JSON object containing the choicelist info for a given CMIS prop definition
	 * 
	 * @param propDef
	 *            the property definition.
	 * @param jsonObj
	 *            the JSON object to add the list to
	 */
	public static void addChoiceList(HttpServletRequest request, PropertyDefinition propDef,
			JSONObject jsonObj)
	{
		{
			// Only properties that have a cardinality and at least one choice get "cardinality"
			// and "choiceList"; otherwise jsonObj is left unchanged.
			if ((propDef.getCardinality() != null) && (propDef.getChoices() != null)
					&& (propDef.getChoices().size() > 0))
			{
				jsonObj.put("cardinality", propDef.getCardinality().value());

				List<Choice> choiceList = propDef.getChoices();

				// The display name is the default label; the first extension named
				// ChoiceListSymbolicName replaces it and ends the scan.
				String choiceListName = propDef.getDisplayName();
				List<CmisExtensionElement> extensions = propDef.getExtensions();
				if (extensions != null)
				{
					for (CmisExtensionElement e : extensions)
					{
						if (e.getName().equals("ChoiceListSymbolicName"))
						{
							choiceListName = String.valueOf(e.getValue());
							break;
						}
					}
				}

				JSONObject jsonChoiceList = new JSONObject();
				jsonChoiceList.put("displayName", choiceListName);
				jsonChoiceList.put("choices", _buildChoicesArray(request, choiceList));
				jsonObj.put("choiceList", jsonChoiceList);
			}
		}
	}

	/**
	 * Recursively builds a JSON object containing all values found in the CMIS choice list structure
	 * 
	 * @param request
	 *            the HTTP request
	 * @param choices
	 *            the current CMIS structure
	 */
	private static JSONArray _buildChoicesArray(HttpServletRequest request, List<Choice> choices)
	{
		String methodName = "_buildNestedChoices";
		Logger.logEntry(CMISDefinitionUtil.class, methodName, request);

		JSONArray jsonChoices = new JSONArray();

		for (Choice choice : choices)
		{
			@SuppressWarnings("unchecked")
			List choiceValue = choice.getValue();
			JSONObject jsonChoice = new JSONObject();
			jsonChoice.put("displayName", choice.getDisplayName());

			// A leaf gets "value" and a group gets a nested "choices" array; a leaf whose first
			// value is null gets only "displayName".
			if ((choiceValue != null) && (choiceValue.size() > 0))
			{
				// The CMIS spec allows multivalued choices
				// but we're gonna just get just get the 1st one
				Object cValue = choiceValue.get(0);
				if (cValue != null)
				{
					jsonChoice.put("value", cValue);
				}
			}
			else
			{
				jsonChoice.put("choices", _buildChoicesArray(request, choice.getChoice()));
			}
			jsonChoices.add(jsonChoice);
		}

		Logger.logExit(CMISDefinitionUtil.class, methodName, request);

		return jsonChoices;
	}

	/**
	 * Writes straight to standard output, not through Logger.
	 */
	private static void printChoiceValues(Choice choice, @SuppressWarnings("unchecked") List choiceValue)
	{
		System.out.println(" printing choice value list for " + choice.getDisplayName());
		if (choiceValue == null)
		{
			System.out.print("  null");
		}
		else
		{
			for (Object v : choiceValue)
			{
				System.out.println("val=" + v);
			}
		}
	}

}
