/*
 * Comparator that orders ODHit objects by the display value of one named column, ignoring case,
 * ascending or descending as set at construction.
 */
package com.ibm.ecm.util.od;

import com.ibm.edms.od.ODHit;

import java.util.Comparator;

/**
 * Sort a list of OD Hit objects based on a given column/property.
 */
public class ODHitSorter implements Comparator
{
	protected boolean ascending;
	protected String columnName;

	public ODHitSorter( boolean ascending, String columnName )
	{
		this.ascending = ascending;
		this.columnName = columnName;
	}

	/**
	 * @see Comparator#compare(Object, Object)
	 */
	public int compare(Object argument, Object anotherArgument)
	{
		int returnCode = 0;
		ODHit hit = null;
		ODHit anotherHit = null;
		
		if (argument instanceof ODHit)
		{
			if (anotherArgument instanceof ODHit)
			{
				hit = (ODHit)argument;
				anotherHit = (ODHit)anotherArgument;
				
				String strTemp1 = hit.getDisplayValue( columnName );
				String strTemp2 = anotherHit.getDisplayValue( columnName );
				
				// The values compare as text, so display values "10" and "9" put "10" first in
				// ascending order.
				returnCode = strTemp1.compareToIgnoreCase( strTemp2 );
			}
		}
		
		// Descending order only negates the result; a pair that is not two ODHit objects stays at
		// 0 either way.
		if( !ascending )
		{
			returnCode = returnCode * -1;
		}
		
		return returnCode;
	}
	
}
