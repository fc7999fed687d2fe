/*
 * Comparator for String values that ignores case and treats null as an empty string, so nulls sort
 * first in ascending order.
 */
package com.ibm.ecm.util.od;

import java.util.Comparator;

/**
 * Sort a list of string values.
 */
class ODStringValuesSorter implements Comparator
{
	protected boolean ascending;

	public ODStringValuesSorter( boolean ascending )
	{
		this.ascending = ascending;
	}

	/**
	 * @see Comparator#compare(Object, Object)
	 */
	public int compare(Object argument, Object anotherArgument)
	{
		int returnCode = 0;
		
		String str1 = argument != null ? (String) argument : "";
		String str2 = anotherArgument != null ? (String) anotherArgument : "";
		
		returnCode = str1.compareToIgnoreCase( str2 );
		
		// Descending order negates the result, which places nulls last.
		if( !ascending )
		{
			returnCode = returnCode * -1;
		}
		
		return returnCode;
	}
	
}
