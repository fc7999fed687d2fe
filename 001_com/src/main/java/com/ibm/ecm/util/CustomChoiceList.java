/*
 * Holds a fixed, read-only list of choices supplied by a subclass through createChoiceList, each
 * pairing display text with a value, and writes them into a JSON object. The list is built once,
 * while the object is constructed, and then wrapped as unmodifiable. addChoiceList serializes it,
 * localizing each display text through MessageUtil for the request. The remaining methods answer
 * read-only list queries over that same list.
 */
package com.ibm.ecm.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;

public abstract class CustomChoiceList<T>
{
	/**
	 * Pairs text shown to the user, which also serves as a message key, with a value written out
	 * as a string. It defines no equals, so list lookups match only the same Choice instance.
	 */
	public class Choice<T>
	{
		private String displayName;
		private T value;
		
		public Choice(String theDisplayName, T theValue)
		{
			displayName = theDisplayName;
			value = theValue;
		}

		public T getValue()
		{
			return value;
		}
	}

	/**
	 * This initializer runs before the constructor body, so createChoiceList executes during
	 * base-class construction, before choiceListName and any subclass fields are assigned. The
	 * wrapper makes add, set or remove calls, including through the returned iterators, throw
	 * UnsupportedOperationException.
	 */
	protected List<Choice<T>> choiceList = Collections.unmodifiableList(createChoiceList());
	protected String choiceListName;
		
	public CustomChoiceList(String theChoiceListName)
	{
		choiceListName = theChoiceListName;
	}
	
	public String getChoiceListName()
	{
		return choiceListName;
	}

	public void setChoiceListName(String choiceListName)
	{
		this.choiceListName = choiceListName;
	}
	
	public abstract List<Choice<T>> createChoiceList();
	
	/**
	 * Writes nothing and returns false when the list is empty. Otherwise it adds cardinality if
	 * one is given, plus a choiceList entry shaped as {displayName: name, choices: [...]}, and
	 * returns true.
	 */
	public boolean addChoiceList(
			HttpServletRequest request,
			@SuppressWarnings("unused") String propertyName,
			String cardinality,
			JSONObject jsonObj)
	{
		boolean choiceListAdded = false;
		
		if (choiceList != null && choiceList.size() > 0)
		{
			if (cardinality != null)
			{
				jsonObj.put("cardinality", cardinality);
			}
			
			JSONObject jsonChoiceList = new JSONObject();
			if (choiceListName != null)
			{
				jsonChoiceList.put("displayName", choiceListName);
			}
			jsonChoiceList.put("choices", addChoiceValues(request));
			jsonObj.put("choiceList", jsonChoiceList);
			
			choiceListAdded = true;
		}
		
		return choiceListAdded;
	}
	
	private JSONArray addChoiceValues(
			HttpServletRequest request)
	{
		JSONArray jsonChoices = new JSONArray();
		for (Choice<T> choice : choiceList)
		{
			// The stored display text is treated as a message key; if MessageUtil finds no message
			// for it, the key text itself is shown.
			String displayName = MessageUtil.getMessage(request, choice.displayName.toString());
			if (displayName == null)
			{
				displayName = choice.displayName.toString();
			}
			
			JSONObject jsonChoice = new JSONObject();
			jsonChoice.put("displayName", displayName);
			jsonChoice.put("value", choice.value.toString());
			
			jsonChoices.add(jsonChoice);
		}
		
		return jsonChoices;
	}
	
	/**
	 * Comparison is by Choice identity, so passing a raw value instead of a Choice taken from this
	 * list finds nothing; the same holds for indexOf and lastIndexOf.
	 */
	public boolean contains(Object object)
	{
		return choiceList.contains(object);
	}

	public boolean containsAll(Collection<T> collection)
	{
		return choiceList.containsAll(collection);
	}

	public Choice<T> get(int location)
	{
		return choiceList.get(location);
	}

	public int indexOf(Object object)
	{
		return choiceList.indexOf(object);
	}

	public boolean isEmpty()
	{
		return choiceList.isEmpty();
	}

	public Iterator<Choice<T>> iterator()
	{
		return choiceList.iterator();
	}

	public int lastIndexOf(Object object)
	{
		return choiceList.lastIndexOf(object);
	}

	public ListIterator<Choice<T>> listIterator()
	{
		return choiceList.listIterator();
	}

	public ListIterator<Choice<T>> listIterator(int location)
	{
		return choiceList.listIterator(location);
	}

	public int size()
	{
		return choiceList.size();
	}
}
