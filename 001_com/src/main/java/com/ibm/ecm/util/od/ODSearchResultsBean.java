/*
 * Holds a Vector of ODHit search results and walks it as an Enumeration through a cursor. The
 * cursor starts again at the first hit whenever reset, sort or setHits runs. sort copies the hits
 * into an array, orders them with ODHitSorter and replaces the Vector before it restarts the
 * cursor.
 */
package com.ibm.ecm.util.od;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODHit;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class ODSearchResultsBean implements Serializable,Enumeration
{
    private Vector hits = null;
    /**
     * Transient like the request, so of the instance fields only the hits Vector is serialized.
     */
    private transient Enumeration enumHits = null;

    // Request Parameter
    private transient HttpServletRequest request = null;
    
    // serialVersionUID
    private static final long serialVersionUID = 8731157793062169124L;
    
    public ODSearchResultsBean( HttpServletRequest httpServletRequest )
    {
    	this.request = httpServletRequest;

    	String methodName = "ODSearchResultsBean";
        this.hits = new Vector(0);
        this.enumHits = hits.elements();
        
        Logger.logDebug(this, methodName, this.request, "In constructor()");
    }
    
    public ODSearchResultsBean(HttpServletRequest httpServletRequest, Vector newHits)
    {
        
    	this.request = httpServletRequest;

    	String methodName = "ODSearchResultsBean";
        // With a null Vector, both hits and the cursor stay null, and reset then leaves them
        // unchanged.
        if(newHits!=null)
        {
        	this.hits = newHits;
        	this.enumHits = hits.elements();
        }
           
        Logger.logDebug(this, methodName, this.request, "In constructor(Vector newHits)");
        if (newHits!=null) Logger.logDebug(this, methodName, this.request, "Number of items in Vector => " + newHits.size() );
    }
    
    public void reset()
    {
        if(this.hits!=null)
            this.enumHits = this.hits.elements();
    }
    
    public boolean hasMoreElements() 
    {
        return this.enumHits.hasMoreElements();
    }

    public Object nextElement() 
    {
        return this.enumHits.nextElement();
    } 
    
    public int size()
    {
        return this.hits.size();
    }
    
    public void sort( boolean ascending, String columnName )
    {
		// The cast and the sorter expect every element to be an ODHit.
		ODHit[] theHits = (ODHit[])hits.toArray(new ODHit[0]);
		
		Arrays.sort( theHits, new ODHitSorter(ascending, columnName) );
		// A new Vector replaces the old one, so a Vector fetched earlier through getHits keeps the
		// unsorted order.
		hits = new Vector(Arrays.asList(theHits));
		// Without this reset the cursor would still walk the old Vector.
		reset();
    }

    /**
     * @return Vector
     */
    public Vector getHits() {
        return hits;
    }

    /**
     * Sets the hits.
     * @param hits The hits to set
     */
    public void setHits(Vector hits) 
    {
        this.hits = hits;
        this.enumHits = hits.elements();
    }

}
