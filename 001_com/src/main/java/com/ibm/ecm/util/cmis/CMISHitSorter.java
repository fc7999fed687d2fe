package com.ibm.ecm.util.cmis;

import java.util.Comparator;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * Comparator that sorts CMIS objects by their name, ignoring case. The column name is stored but
 * not used for the comparison.
 */
public class CMISHitSorter implements Comparator
{
	protected boolean ascending;
	protected String columnName;

	/**
	 * CMISHitSorter constructor
	 * 
	 * @param isAscending
	 *            <i>true</i> to request ascending sort, <i>false</i> for descending.
	 * @param sortColumnName
	 *            name of column as requested by sort operation.
	 */
	public CMISHitSorter(boolean isAscending, String sortColumnName)
	{
		ascending = isAscending;
		columnName = sortColumnName;
	}// CMISHitSorter

	/**
	 * Compare two CMIS objects by name. Objects that are not both CmisObject compare as equal.
	 * 
	 * @see java.util.Comparator
	 */
	public int compare(Object argument, Object anotherArgument)
	{
		int returnCode = 0;
		CmisObject hit = null;
		CmisObject anotherHit = null;

		if ((argument instanceof CmisObject) && (anotherArgument instanceof CmisObject))
		{

			hit = (CmisObject) argument;
			anotherHit = (CmisObject) anotherArgument;

			String strTemp1 = hit.getName();
			String strTemp2 = anotherHit.getName();
			// Names are compared ignoring case, so "report" and "Report" compare equal. A null
			// name on either object throws a NullPointerException.
			returnCode = strTemp1.compareToIgnoreCase(strTemp2);

			if (ascending == false)
			{
				// Negation cannot overflow: compareToIgnoreCase returns a character or length
				// difference, never Integer.MIN_VALUE.
				returnCode = returnCode * -1;
			}
		} // if

		return returnCode;
	} // compare

}
