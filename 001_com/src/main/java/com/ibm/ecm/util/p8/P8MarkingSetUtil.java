/*
 * Adds a property's marking set to a JSON description of that property. For a string property with
 * a marking set, jsonObj gains a "markingList" entry holding the set's display name, a "markings"
 * object keyed by marking value and a "choices" array in the marking list's order. Each marking's
 * canAdd, canRemove and canUse flags come from separate bits of its granted-use mask.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.collection.MarkingList;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.security.Marking;
import com.filenet.api.security.MarkingSet;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class P8MarkingSetUtil
{

	private static MarkingSet getMarkingSet(PropertyDescription propertyDescription, ObjectStore objectStore)
	{
		MarkingSet markingSet = null;

		TypeID typeID = propertyDescription.get_DataType();

		// Non-string properties, and any description that is not a PropertyDescriptionString,
		// yield null, which leaves jsonObj untouched.
		if (typeID == TypeID.STRING && propertyDescription instanceof PropertyDescriptionString)
		{
			PropertyDescriptionString pds = (PropertyDescriptionString)propertyDescription;
			markingSet = pds.get_MarkingSet();
		}

		return markingSet;
	}

	public static void addMarkingSet(HttpServletRequest request, PropertyDescription propertyDescription, ObjectStore objectStore, JSONObject jsonObj)
	{
		MarkingSet markingSet = getMarkingSet(propertyDescription, objectStore);
		addMarkingSet(request, markingSet, propertyDescription, jsonObj);
	}

	private static void addMarkingSet(HttpServletRequest request, MarkingSet markingSet, PropertyDescription propertyDescription, JSONObject jsonObj)
	{
		if (markingSet != null)
		{
			JSONObject jsonMarkingSet = new JSONObject();
			jsonMarkingSet.put("displayName", markingSet.get_DisplayName());
			addMarkings(jsonMarkingSet, markingSet.get_Markings());
			jsonObj.put("markingList", jsonMarkingSet);
		}
	}

	private static void addMarkings(JSONObject jsonMarkingSet, MarkingList markingList)
	{
		JSONArray jsonChoices = new JSONArray();
		JSONObject jsonMarkings = new JSONObject();
		// A repeated marking value overwrites its earlier entry in "markings" but still adds a
		// second entry to "choices".
		for (Iterator i = markingList.iterator(); i.hasNext();)
		{
			Marking marking = (Marking)i.next();
			String markingValue = marking.get_MarkingValue();
			Integer markingUseGranted = marking.get_MarkingUseGranted();

			// add-marking right
			boolean canAdd = Boolean.valueOf((markingUseGranted.intValue() & 0x2000000) > 0)
			        .booleanValue();

			// e.g. a granted mask of 0x6000000 gives canAdd and canRemove true and canUse false,
			// since the three flags test bits 0x2000000, 0x4000000 and 0x8000000 in turn.
			JSONObject jsonMarking = createJSONMarking(marking, markingValue, markingUseGranted, canAdd);
			JSONObject jsonChoice = createJSONChoice(marking, markingValue, canAdd);
			
			jsonChoices.add(jsonChoice);
			jsonMarkings.put(markingValue, jsonMarking);
		}
		jsonMarkingSet.put("markings", jsonMarkings);
		jsonMarkingSet.put("choices", jsonChoices);
	}

	private static JSONObject createJSONChoice(Marking marking, String markingValue, boolean canAdd)
    {
	    JSONObject jsonChoice = new JSONObject();
	    // The marking value serves as both the stored value and the label shown for the choice.
	    jsonChoice.put("value", markingValue);
	    jsonChoice.put("displayName", markingValue);
	    
	    return jsonChoice;
    }

	private static JSONObject createJSONMarking(Marking marking, String markingValue, Integer markingUseGranted, boolean canAdd)
    {
	    JSONObject jsonMarking = new JSONObject();
	    jsonMarking.put("id", marking.get_Id().toString());
	    jsonMarking.put("canAdd", canAdd);
	    jsonMarking.put("canRemove", Boolean.valueOf((markingUseGranted.intValue() & 0x4000000) > 0)
	            .booleanValue());
	    jsonMarking.put("canUse", Boolean.valueOf((markingUseGranted.intValue() & 0x8000000) > 0).booleanValue());
	    
	    return jsonMarking;
    }
}
