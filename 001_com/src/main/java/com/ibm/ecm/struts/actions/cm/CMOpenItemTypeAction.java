package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMAttributesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeViewDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKForeignKeyDefICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkAttrDef;
import com.ibm.mm.sdk.common.dkAttrGroupDef;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

/**
 * Open one or more item types and populate a list of the attributes they share.
 * The attributes mediator is written to the response as JSON.
 */
public class CMOpenItemTypeAction extends CMBaseAction
{

    private static final String COPYRIGHT = 
    		"Licensed Materials - Property of Example Corp"
    		+ " Example Corp DB2 Content Manager OnDemand for Multiplatforms V8.3 "
    		+ "(program number 5724-J33) "
    		+ "Example Corp DB2 Content Manager OnDemand for z/OS and OS/390 V7 "
    		+ "(program number 5655-H39) "
    		+ "Example Corp DB2 Content Manager OnDemand for iSeries V5 "
    		+ "(program number 5722-RD1) "
    		+ "(c) Copyright Example Corp. 2004, 2006."
    		+ "  All Rights Reserved. US Government Users Restricted Rights"
    		+ " Use, duplication or disclosure restricted by GSA ADP Schedule"
    		+ " Contract with Example Corporation";

    private WCDateFormat wcDateFormats = null;

    private boolean forSearch;
    
    @Override
    public void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		MessageResources resources = getResources(request);
		CMAttributesMediator attributesMediator = (CMAttributesMediator) getMediator(request);
		// The names of the objects we got from the request
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		String itemTypeName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "itemTypeName = "
											+ itemTypeName);

		// A request may name several item types separated by commas, e.g. "A,B" opens A and B and
		// keeps only what they share. The "$common" check below compares the whole parameter, so
		// "$common,A" is treated as two item type names.
		String[] itemTypeNames = itemTypeName.split(",");

		DKDatastoreICM dsICM = getDataStore(request);
		// Synchronize on the shared datastore while the attributes are collected
		synchronized (dsICM) 
		{
		    try
		    {
			getConfigInfo(request);
			CMConnection connection = getConnection(request);

			attributesMediator.setIncludeAttrGroupInAttrDisplayName(
							connection.getIncludeAttrGroupInAttrDisplayName());
			DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
			// If we need to open all common attributes...
			if ("$common".equals( itemTypeName ))
			{
			    // We need to know if we're requesting searchable only
	            String filterType = request.getParameter( "filter_type" );
	            // Only "searches" (any case) narrows the list to queryable attributes; a missing
	            // or other value keeps every attribute.
	            boolean filterSearchable = filterType != null && 
										filterType.equalsIgnoreCase("searches");
			    boolean filterByAvailableClasses = getBooleanRequestParameter( request,
			                                               "filterByAvailableClasses", false );
			    dkCollection attrDefs = null;
			    if ( filterByAvailableClasses )
			    {
					attrDefs = connection.getFilteredCommonAttributesForSearch( request,
													                        filterSearchable ? "search" : null,
													                        isDocModelOnlyEnabled() );
					attributesMediator.setAttrColl( attrDefs );
			    }
			    else
			    {
					dkCollection allAttrDefs = dsDefICM.listAttrs();
					attrDefs = new DKSequentialCollection();
					// names already collected, used for the duplicate check
					HashSet<String> attrNames = new HashSet<String>(allAttrDefs.cardinality());
					dkIterator iter = allAttrDefs.createIterator();
					DKAttrDefICM attrDef = null;
					while ( iter.more() ) 
					{
						attrDef = (DKAttrDefICM)iter.next();
						if ( ! filterSearchable || attrDef.isQueryable() )
						{
							attrDefs.addElement(attrDef);
							attrNames.add(attrDef.getName());
						}
					}
					dkCollection attrGroups = dsDefICM.listAttrGroup( 96 );
					if( attrGroups != null )
					{
						DKAttrGroupDefICM attrGroupDef = null;
						Vector<DKAttrDefICM> attrGroupAttrDefs = null;
						String attrName = null;
						iter = attrGroups.createIterator();
						while ( iter.more() ) 
						{
							attrGroupDef = (DKAttrGroupDefICM)iter.next();
							// Reference attribute groups never contribute to the common attribute
							// list.
							if ( attrGroupDef.isReferenceAttributeGroup() )
								continue;
							attrGroupAttrDefs = attrGroupDef.getAttrs();
							for ( DKAttrDefICM attrGroupAttrDef : attrGroupAttrDefs )
							{
								attrName = attrGroupAttrDef.getName();
								if ( ! attrNames.contains( attrName ) && 
									 ( ! filterSearchable ||
									     attrGroupAttrDef.isQueryable() ) )
								{
									// Group attributes are appended to the collection, after the
									// top-level attributes.
									attrDefs.addElement( attrGroupAttrDef );
									attrNames.add( attrName );
								}
							}
						}
					}
			    }
			    attributesMediator.setAttrColl( attrDefs );
			}
			// Must be an item type or folder
			else
			{
			    // Loop through each of the names we obtained from the request
			    for (int i=0; i< itemTypeNames.length; i++)
			    {
				// Open the current item type
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM
				    .retrieveEntity(itemTypeNames[i]);
				// Names with no matching entity are skipped without an error. If none match, the
				// attribute collection stays null and the not-found error below is reported.
				if (itemType!=null) 
				{
		                    CMEntity entity = new CMEntity(connection,itemType);
				    // Intersect the new attributes with old ones
		                    intersect (request,attributesMediator,entity);
				    // Log the success message
				    String message = resources.getMessage(
										request.getLocale(), 
										"class.open.successful",
				                                                new Object[] { 
				                                                		entity.getDKDescription() }
										);
				    Logger.logDebug(this, methodName, request, message );
				}
			    }
			}

			// There were no attributes found for the item types
			dkCollection attributes = attributesMediator.getAttrColl();
			// Only null counts as not found. An intersection that comes out empty is still a
			// collection, so no error is added.
			if ( attributes == null )
			{
			    attributesMediator.addError( "error.class.notfound" );
			}  
		    }
		    catch (Exception e)
		    {
				// The exception is not rethrown. Its message goes into the mediator, and the JSON
				// response below is still written.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);

				attributesMediator.addError( "error.exception.general", e.getMessage() );
	     	}     	
		
	    // Write the mediator as JSON to the response
	    writeJSONMediator(request, response);
	}

    Logger.logExit(this, methodName, request);
  }
    
	private void intersect (	HttpServletRequest request,
	                                CMAttributesMediator attributesMediator,
	                                CMEntity cmEntity)
	    			throws Exception
	{
	    // Add the new item type to the list
	    attributesMediator.addCMEntity(cmEntity);
	    DKComponentTypeDefICM itemType = cmEntity.getItemType();
	    // Intersect the new attributes with the already opened ones
	    attributesMediator.setAttrColl(
	        intersectAttributes(attributesMediator.getAttrColl(),
	                            itemType.listAllAttributes()));
	    // Intersect the new child components with the already opened ones
	    attributesMediator.setChildComponents(
	        intersectAttributes(attributesMediator.getChildComponents(),
	                            itemType.listSubEntities()));
	    // Intersect the new reference attributes with the already opened ones
	    attributesMediator.setReferenceAttributes(
	        intersectAttributes(attributesMediator.getReferenceAttributes(),
	                            itemType.listAttrGroups(99)));

	    dkCollection currentKeys = 
	    			attributesMediator.getForeignKeys();
	    dkCollection newKeys = null;
        // For a view, foreign keys are read from the component type named by getComponentTypeName.
        // If that type cannot be retrieved, newKeys stays null, and a later intersection with
        // existing keys yields null.
        if ( itemType.isView() ) 
        {
    		DKComponentTypeViewDefICM viewType = 
            			(DKComponentTypeViewDefICM) itemType;
    		String itemTypeName = viewType.getComponentTypeName();
    		DKDatastoreICM dsICM = getDataStore(request);
    		DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
			DKComponentTypeDefICM parentItemType = 
					(DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);
			if (parentItemType != null) 
			{
				newKeys = parentItemType.listForeignKeys();
			}
        } 
        else 
        {
        	newKeys = itemType.listForeignKeys();
        }
        Logger.logDebug(this, "intersect", request, 
        				"current: " + 
						(currentKeys==null? "" : currentKeys.getName()) + 
						", new: " +
						(newKeys==null? "" : newKeys.getName()) );
		attributesMediator.setForeignKeys(
					intersectForeignKeys(
						currentKeys,
						newKeys));
	}

    /**
     * Intersect two collections of attributes with by comparing attribute names.
     */
    static dkCollection intersectAttributes( dkCollection currentAttributes,
                                             dkCollection newAttributes )
		    				throws DKUsageError 
	{
		DKSequentialCollection intersection = new DKSequentialCollection(); // empty list
		// A null current list means nothing has been opened yet, so the new collection itself is
		// returned rather than a copy.
		if( currentAttributes == null ) 
		{
		    return newAttributes;  // save time if we have nothing to compare
		}
		if( newAttributes == null ) 
		{
		    // A null new list discards everything collected so far, and later calls then return
		    // whatever the next type supplies.
		    return null;  // if the new list is null, return nothing
		}
		// iterate through the current list comparing with the new list
		for( dkIterator i = currentAttributes.createIterator(); i.more(); ) 
		{
		    Object attribute = i.next();
		    String name = getAttributeName(attribute);
		    if( name == null ) 
		    {
		    	continue;
		    }
		    for( dkIterator i2 = newAttributes.createIterator(); i2.more(); ) 
		    {
				Object attribute2 = i2.next();
				String name2 = getAttributeName(attribute2);
				if( name.equals(name2) ) 
				{
				    // When only one of the two matching attributes is text searchable, the one
				    // that is not is kept. The result is therefore text searchable only if every
				    // opened type marks it so.
				    boolean textSearchable = attribute instanceof DKAttrDefICM
						&& ((DKAttrDefICM) attribute).isTextSearchable();
				    boolean textSearchable2 = attribute2 instanceof DKAttrDefICM
						&& ((DKAttrDefICM) attribute2).isTextSearchable();
				    intersection.addElement(
				    				( textSearchable != textSearchable2 && textSearchable) ? 
				    				  attribute2 :   // the second is text searchable
				    				  attribute );   // either they match or the first is text searchable
				    break;
				}
		    }
		}
		    
	return intersection;
    }
    
    public static void intersectAttributes( List<Object> currentAttributes,
                                     dkCollection newAttributes )
            throws DKUsageError 
	{
		if( newAttributes == null ) 
		{
		    return;
		}
		if( currentAttributes == null) 
		{
		    currentAttributes = new ArrayList<Object>();
		}
		// An empty list is taken as "nothing opened yet" and is filled with every new entry
		// instead of being intersected to empty.
		if( currentAttributes.size() > 0 ) 
		{
		    List<Object> intersection = new ArrayList<Object>(); // empty list
		    for ( Object attribute : currentAttributes ) 
		    {
				String name = getAttributeName(attribute);
				if( name == null ) 
				{
				    continue;
				}
				for( dkIterator iter = newAttributes.createIterator(); iter.more(); ) 
				{
				    Object attribute2 = iter.next();
				    String name2 = getAttributeName(attribute2);
				    if( name.equals(name2) ) 
				    {
					boolean textSearchable = attribute instanceof DKAttrDefICM
							    && ((DKAttrDefICM) attribute).isTextSearchable();
					boolean textSearchable2 = attribute2 instanceof DKAttrDefICM
							    && ((DKAttrDefICM) attribute2).isTextSearchable();
					intersection.add( ( textSearchable != textSearchable2 && textSearchable) ? 
									  attribute2 :   // the second is text searchable
									  attribute );   // either they match or the first is text searchable                                          
					break;
				    }
				}
		    }
		    // replace the caller's list contents with the intersection
		    currentAttributes.clear();
		    currentAttributes.addAll(intersection);
		}
		else
		{
		    dkIterator iter = newAttributes.createIterator();
		    while( iter.more() )
		    {
				currentAttributes.add( iter.next() );
		    }
		}
    }

    private static String getAttributeName( Object attribute ) 
    {
		// Only attribute, entity and attribute group definitions have a name here. Any other
		// object gets null, and the intersections skip it.
		return attribute instanceof dkAttrDef ? 
						((dkAttrDef)attribute).getName() :
						  attribute instanceof dkEntityDef ? 
						    	((dkEntityDef)attribute).getName() :
						  			attribute instanceof dkAttrGroupDef ?
									    ((dkAttrGroupDef)attribute).getName() :
									  	null;
    }
    
	public static dkCollection intersectForeignKeys(
									dkCollection currentKeys,
									dkCollection newKeys)
									throws DKException
	{
		String methodName = "intersectForeignKeys";
		DKSequentialCollection intersection = new DKSequentialCollection(); // empty list
		// As with attributes, a null current collection returns the new one as is, and a null new
		// collection returns null.
		if( currentKeys == null ) 
		{
		    return newKeys;  // save time if we have nothing to compare
		}
		if( newKeys == null ) 
		{
		    return null;  // if the new list is null, return nothing
		}
		// iterate through the current list comparing with the new list
		for( dkIterator i = currentKeys.createIterator(); i.more(); ) 
		{
		    DKForeignKeyDefICM key = (DKForeignKeyDefICM) i.next();
			String schema = key.getTargetSchemaName();
			String type = key.getTargetCompTypeName();
			String[] sources = key.listSourceAttrNames();
			String[] targets = key.listTargetAttrNames();
		    for( dkIterator i2 = newKeys.createIterator(); i2.more(); ) 
		    {
				DKForeignKeyDefICM key2 = (DKForeignKeyDefICM) i2.next();
				String schema2 = key2.getTargetSchemaName();
				String type2 = key2.getTargetCompTypeName();
				String[] sources2 = key2.listSourceAttrNames();
				String[] targets2 = key2.listTargetAttrNames();
				// Two keys match when their target schema names are equal and non-empty. Otherwise
				// they match when their target component type names are equal and non-empty and
				// the source and target attribute name arrays are equal element by element, in
				// order.
				boolean sameTarget = schema != null && !schema.isEmpty() && schema.equals(schema2);
				if (!sameTarget) 
				{
					sameTarget = (type != null && !type.isEmpty() && type.equals(type2)) 
						&& Arrays.equals(sources, sources2)
						&& Arrays.equals(targets, targets2);
				}
				// A current key is added once, at the first new key it matches.
				if (sameTarget)
				{
					intersection.addElement(key);
					break;
				}
		    }
		}
		return intersection;
	}
	
    
    /**
     * Validate the request. Adds an error message and sets the 'requestHasErrors' status
     * in the request if the request does not validate.
     * @param request the HTTP request object
     * @param response the HTTP response object
     * @return true if the request validates, false if not
     */
    @Override
    protected boolean validateRequest( HttpServletRequest request,
                                       HttpServletResponse response )
    {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		BaseMediator baseMediator = getMediator(request);
		
		String serverName = request.getParameter("repositoryId");
		// Both parameters are checked before returning, so a request missing both reports two
		// errors together.
		if ( serverName==null || serverName.isEmpty()) 
		{
		    baseMediator.addError("error.parm.null", "repositoryId" );
		    setRequestHasErrors( request, true );
		}
		
		String itemTypeName = request.getParameter("template_name");
		if ( itemTypeName==null || itemTypeName.isEmpty())
		{
		    baseMediator.addError("error.parm.null", "template_name" );
		    setRequestHasErrors( request, true );
		}
		Logger.logExit(this, methodName, request);
		return !getRequestHasErrors( request );
    }
    
    /**
     * Create the appropriate mediator for this action
     */
    @Override
    protected BaseMediator createMediator( HttpServletRequest request )
    {
        CMAttributesMediator attributesMediator =
            new CMAttributesMediator (request, getResources(request), request.getLocale(),forSearch);
        return attributesMediator;
    }

    /**
     * @param wcDateFormats the wcDateFormats to set
     */
    @Override
    public void setDateFormats(WCDateFormat wcDateFormats) 
    {
        this.wcDateFormats = wcDateFormats;
    }

    /**
     * @return the wcDateFormats
     */
    @Override
    public WCDateFormat getDateFormats() 
    {
		return wcDateFormats;
    }  
    
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		// Only the two identifying request parameters are logged when an action fails.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		String itemTypeName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "itemTypeName = " + itemTypeName);
	}
}
