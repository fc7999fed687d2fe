/*
 * Comparator that orders ODCriteria by descending sort order; any pair that is not two ODCriteria
 * compares as equal.
 */
package com.ibm.ecm.util.od;

import com.ibm.edms.od.ODCriteria;

import java.util.Comparator;

public class ODFolderSortOrderSorter implements Comparator
{	

	/**
	 * @see Comparator#compare(Object, Object)
	 */
	public int compare(Object argument, Object anotherArgument) {

		int returnCode = 0;
		
		ODCriteria aCriteria = null;
		ODCriteria anotherCriteria = null;
		
		if (argument instanceof ODCriteria) {
			if (anotherArgument instanceof ODCriteria) {
				aCriteria = (ODCriteria)argument;
				anotherCriteria = (ODCriteria)anotherArgument;

				int iTemp1 = aCriteria.getSortOrder();
				int iTemp2 = anotherCriteria.getSortOrder();			
				
				returnCode = new Integer(iTemp1).compareTo(new Integer(iTemp2));
			}
		}
		
		// Negating the ascending Integer comparison reverses it: sort orders 1 and 3 compare to
		// -1, which becomes 1, so 3 sorts first.
		returnCode = returnCode * -1;
		
		return returnCode;	
	} 
	
}
