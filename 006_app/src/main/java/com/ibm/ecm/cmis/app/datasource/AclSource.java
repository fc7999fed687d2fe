package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISAcl;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.dal.impl.CMISAclWrapper;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumACLPropagation;

/**
 * Datasource implementation for BaseCollection in the CMIS Object model
 * A BaseCollection is a virtual collection of CMIS 'permanent' objects - folders, docs i.e. things that have a row in the repository database.
 * The source is the tranche of data in the CMIS object model that generates the content of the handler -  the structure and information for which are
 * supplied in parameters in the URL which was used to call the service.
 */
public class AclSource extends CMISPathBasedSource
{
	private static Log logger = LogFactory.getLog(AclSource.class);
	
	/**
	 * Returns the object specified by the selfURL for the BaseCollection.
	 * This is the folder or document the service is being applied to.
	 * 
	 * @param collection
	 * The BaseCollection associated with the CMISPathBasedSource.
	 * 
	 * @return The BaseObject specified by the BaseCollectionn
	 */	
	public CMISRepositoryObject getBaseObject(BaseCollection collection)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("entry");
		}		
		CMISRequestInfo rs = collection.getRequestInfo();
		CMISRepositoryObject obj = null;
		// A root request resolves to the root folder object instead of an id lookup, so it never
		// yields null for that reason.
		if (rs.isRoot()){
			// Need to return the fake root folder object as opposed to null
			obj = getRepository(rs.get_RepositoryId()).getRootFolder(true, false);
		}else{
			obj = getRepository(rs.get_RepositoryId()).getObjectById(null, rs.getObjectId(), true, false);
		}
			
		if (logger.isTraceEnabled())
		{
			logger.trace("exit");
		}		
		return obj;
		
	}
	
	/**
	 * @param collection
	 * The BaseCollection associated with the CMISPathBasedSource.
	 * 
	 * @return The data as a list of CMISRepository Objects
	 */
	@SuppressWarnings("unchecked")
	public List<CMISRepositoryObject> getData(BaseCollection collection)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("entry");
		}		

		CMISRequestInfo rs = collection.getRequestInfo();
		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		// The base object is cached on this source, so later calls reuse the first lookup.
		if (baseObject == null) {
			baseObject = getBaseObject(collection);
		}
		// A missing object is reported as an invalid argument, naming the request path.
		if (baseObject == null)
		{
			throw new InvalidArgumentException(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.INVALID_OBJECT_ID_1, rs.getObjectPath()));
		}
		CMISDataObject d = (CMISDataObject)baseObject;
		// Only basic permissions are returned unless the request sets onlyBasicPermissions to
		// false.
		boolean onlyBasicPermissions = rs.getCMISArgumentAsBoolean("onlyBasicPermissions", true);
		CMISAcl acl = d.getACL(onlyBasicPermissions);
		// The result is always a one-element list wrapping the ACL.
		arr.add(new CMISAclWrapper(acl));
		
		rs.setMimeType("application/cmisacl+xml");
		
		data = arr;
		if (logger.isTraceEnabled())
		{
			logger.trace("exit");
		}
		return arr;
	}
    /**
     * Applies the ACL and stores the ACL the repository returns as this source's data. The base
     * object is fetched again rather than taken from the cache.
     */
    public void applyACL(BaseCollection collection, CmisAccessControlListType aclData, EnumACLPropagation aclPropagation)
    {
		if (logger.isTraceEnabled())
		{
			logger.trace("entry");
		}
    	CMISRequestInfo rs = collection.getRequestInfo();
    	
    	CmisId objectId = rs.getObjectId();
    	CMISRepositoryObject cro = getBaseObject(collection);
		if (cro == null)
		{
			// Reported as not found, using the request's object id.
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{objectId.toString()});
		}
		CMISDataObject cdo = (CMISDataObject) cro;
		CMISAcl updatedAcl = cdo.applyACL(aclData, aclPropagation);
		
		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		arr.add(new CMISAclWrapper(updatedAcl));
		// Replaces any earlier data, so the response carries the ACL as updated.
		data = arr;
		rs.setMimeType("application/cmisacl+xml");
				
		if (logger.isTraceEnabled())
		{
			logger.trace("exit");
		}
    }

}
