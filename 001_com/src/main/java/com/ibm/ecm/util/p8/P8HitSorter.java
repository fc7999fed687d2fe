/*
 * Orders IndependentObjects by the string value of one named property, ignoring case, for use with
 * collection sorts; the ascending flag given to the constructor flips the sign so one comparator
 * serves both directions.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.core.IndependentObject;

import java.util.Comparator;

/**
 * Utility class to sort collections of IndependentObjects based on a property value.
 *
 *
 */
public class P8HitSorter implements Comparator
{
	protected boolean ascending;
	protected String columnName;

	public P8HitSorter(boolean ascending, String columnName)
	{
		this.ascending = ascending;
		this.columnName = columnName;
	}

	public int compare(Object argument, Object anotherArgument)
	{
		int returnCode = 0;
		IndependentObject hit = null;
		IndependentObject anotherHit = null;

		if (argument instanceof IndependentObject && anotherArgument instanceof IndependentObject)
		{
			hit = (IndependentObject)argument;
			anotherHit = (IndependentObject)anotherArgument;

			String strTemp1 = hit.getProperties().getStringValue(columnName);
			String strTemp2 = anotherHit.getProperties().getStringValue(columnName);

			// e.g. "apple" against "Banana" gives a negative value, so apple sorts first when
			// ascending; pairs that are not both IndependentObjects keep 0 and count as equal.
			returnCode = strTemp1.compareToIgnoreCase(strTemp2);

		}
		// if descending, flip the sign of returnCode
		if (!ascending)
		{
			returnCode = returnCode * -1;
		}

		return returnCode;
	}
}
