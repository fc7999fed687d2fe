/*
 * Keeps a folder's criteria in sort order. The setter logs the incoming list and hands it to
 * putInOrder, which drops every criterion whose sort order is 0 and sorts the rest with
 * ODFolderSortOrderSorter; the setter then logs the result. The request is kept only to give those
 * log calls their context.
 */
package com.ibm.ecm.util.od;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class ODFolderBean implements Serializable {

    // serialVersionUID
    private static final long serialVersionUID = -280100415341729794L;

    /**
     * Public, but only the setter applies the filtering and ordering; assigning the field directly
     * skips both.
     */
    public ArrayList folderSortOrder;

    // Request Parameter
    private transient HttpServletRequest request = null;
    
    public ODFolderBean(HttpServletRequest httpServletRequest)
    {
        
        this.request = httpServletRequest;
        // The bean starts with a null list rather than an empty one.
        setFolderSortOrder(null);
    }

    public ArrayList getFolderSortOrder()
    {
        return folderSortOrder;
    }

    public void setFolderSortOrder( ArrayList list )
    {
        
        // A null list sets the field to null, while a non-null empty list yields a new empty list
        // from putInOrder.
        if (list != null) 
        {
        
            StringBuffer sb = new StringBuffer();
            
            Iterator iter = list.iterator();
            while (iter.hasNext()) 
            {
                // Every element must be an ODCriteria, or this cast throws ClassCastException.
                ODCriteria tempCriteria = (ODCriteria)iter.next();
                
                sb.append("\n\tCriteria Name = " + tempCriteria.getName() + "\n");
                sb.append("\tCriteria SortOrder = " + tempCriteria.getSortOrder() + "\n\n");
            }
                        
            Logger.logDebug(this, "setFolderSortOrder", this.request, "Folder Sort Order In:\n" + sb.toString() );
            folderSortOrder = putInOrder(list);


            sb = new StringBuffer();
            iter = folderSortOrder.iterator();
            while (iter.hasNext()) 
            {
                ODCriteria tempCriteria = (ODCriteria)iter.next();
                
                sb.append("\n\tCriteria Name = " + tempCriteria.getName() + "\n");
                sb.append("\tCriteria SortOrder = " + tempCriteria.getSortOrder() + "\n\n");
            }
            Logger.logDebug(this,"setFolderSortOrder", this.request, "Folder Sort Order Out:\n" + sb.toString() );


        } 
        else 
        {
            folderSortOrder = null;
        }
    }
    
    // Get this values in sort order
    private ArrayList putInOrder( ArrayList list )
    {

        // The result is always a new list, so removing criteria here never alters the caller's
        // list.
        ArrayList theFilteredAndOrderedList = new ArrayList();

        if (list != null && !list.isEmpty()) 
        {
            // make a local copy
            theFilteredAndOrderedList = new ArrayList(list);

            // detect if there are invalid criteria. 
            // A criteria is sortable if the sort order is not 0
            int iCounter = 0;
            // The index moves on only when nothing is removed, because remove shifts the next
            // element into the same slot. For sort orders [0, 2, 0, 5] the list becomes [2, 0, 5],
            // then [2, 5], and sorting yields [5, 2].
            while (iCounter < theFilteredAndOrderedList.size()) {
                ODCriteria tempCriteria = (ODCriteria)theFilteredAndOrderedList.get(iCounter);
                
                if (tempCriteria.getSortOrder() == 0) {
                    theFilteredAndOrderedList.remove(iCounter);
                } else {
                    iCounter++;
                }
            }
            // When every criterion had sort order 0, the empty list is returned as it is.
            if (!theFilteredAndOrderedList.isEmpty()) {

                // convert to an array in order to use the Comparator
                ODCriteria theCriteria[] = (ODCriteria[])theFilteredAndOrderedList.toArray(new ODCriteria[0]);

                // use the Comparator to sort it
                Arrays.sort(theCriteria, new ODFolderSortOrderSorter());
                
                // convert the array to an arrayList
                theFilteredAndOrderedList = new ArrayList(Arrays.asList(theCriteria));            
            }
            
        }
        
        return theFilteredAndOrderedList;

    } // end putInOrder
}
