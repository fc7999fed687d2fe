package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

/**
 * Datasource implementation for BaseCollection in the CMIS Object model A BaseCollection
 * is a virtual collection of CMIS 'permanent' objects - folders, docs i.e. things that
 * have a row in the repository database. The source is the tranche of data in the CMIS
 * object model that generates the content of the handler - the structure and information
 * for which are supplied in parameters in the URL which was used to call the service.
 */
public class AllversionsSource extends CMISPathBasedSource
{

	/**
	 * Per-instance logger named after the runtime class, so subclasses log under their own name.
	 */
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Returns the object specified by the selfURL for the BaseCollection. This is the
	 * folder or document the service is being applied to.
	 * @param collection
	 * The BaseCollection associated with the CMISPathBasedSource.
	 * 
	 * @return The BaseObject specified by the BaseCollectionn
	 */
	public CMISRepositoryObject getBaseObject(BaseCollection collection)
	{
		CMISRequestInfo rs = collection.getRequestInfo();

		// A root request has no document id, so it is reported as a missing objectId argument.
		if (rs.isRoot())
		{
			//this is an error
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_MISSING_ARG_1,
					new Object [] { "objectId" });
		}
		else
		{
            CmisId _docId = rs.getObjectId();

			if (_docId == null) 
			{
				// Didn't find a valid object Id
				throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{rs.getObjectPath()});
			}
			if (logger.isDebugEnabled()) logger.debug("docId is "+_docId);
			// ACL and allowable actions are only included when requested
			boolean includeACL = false;
			Boolean ina = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
			if (ina != null)
			{
				includeACL = ina.booleanValue();
			}
			boolean includeAllowableActions = false;
			Boolean inaa = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
			if (inaa != null)
			{
				includeAllowableActions = inaa.booleanValue();
			}
			baseObject = getRepository(rs.get_RepositoryId()).getDocument(_docId, includeACL, includeAllowableActions);
			
		}
		
		return baseObject;

	}

	/**
	 * @param collection
	 * The BaseCollection associated with the CMISPathBasedSource.
	 * 
	 * @return all versions of the document referred to by the selfURL
	 */
	@SuppressWarnings("unchecked")
	public List getData(BaseCollection collection)
    {
		CMISRequestInfo rs = collection.getRequestInfo();
		
		// The base object is cached on this source, so later calls reuse the first lookup.
		if (baseObject == null) 
		{
			baseObject = getBaseObject(collection);
		}
		
		if (baseObject == null) 
		{
			throw new InvalidArgumentException(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.INVALID_OBJECT_ID_1, rs.getObjectPath()));
		}
		
		// Only documents have versions; a folder or any other object type is rejected.
		if (!(baseObject instanceof CMISDocument))
		{
			throw new InvalidArgumentException(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.OBJECT_PATH_IS_NOT_DOCUMENT_1, rs.getObjectPath()));
		}
		
		// The request's property filter is applied to every version returned.
		List versions = ((CMISDocument) baseObject).getAllVersions(rs.get_PropertyFilterString());
		rs.setMimeType("application/atom+xml;type=feed");
		
		data = versions;
		return versions;
	}
}
