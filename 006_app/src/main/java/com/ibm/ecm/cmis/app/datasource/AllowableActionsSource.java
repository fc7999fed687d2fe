package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;

/**
 * Datasource implementation for Allowable Actions for a Source in the CMIS Object model
 * 
 */
public class AllowableActionsSource extends CMISPathBasedSource
{

	private static Log logger = LogFactory.getLog(AllowableActionsSource.class);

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
		CMISRequestInfo rs = collection.getRequestInfo();
		CmisId id = rs.getObjectId();

		// An id is required; a path that yields none is reported as not found.
		if (id == null) 
		{
			// Didn't find a valid object Id
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{rs.getObjectPath()});
		}
		CMISRepository repository = getRepository(rs.get_RepositoryId());
		EnumBaseObjectTypeIds optBaseTypeDocOrFolder = null;
		try
        {
            // An id the repository rejects is rethrown with a localized message; the original
            // exception is not kept as the cause.
            optBaseTypeDocOrFolder = repository.getCmisBaseTypeById(id);
        }
        catch (InvalidArgumentException e)
        {
            throw new InvalidArgumentException(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.INVALID_OBJECT_ID_1, id));
        }
		
		// The resolved base type is passed along with the id, and the result is assigned straight
		// to the cached field.
		baseObject = getRepository(rs.get_RepositoryId()).getObjectById(optBaseTypeDocOrFolder, id, false, true);

		// A null result is only logged here; getData turns it into an InvalidArgumentException.
		if (baseObject == null) 
		{
			logger.error("Base object is null");
		}
		return baseObject;
	}

	/**
	 * Loads the base object if needed.
	 * 
	 * @param collection
	 * The BaseCollection associated with the CMISPathBasedSource.
	 * 
	 * @return always null
	 */
	public List<CMISRepositoryObject> getData(BaseCollection collection)
	{
		CMISRequestInfo rs = collection.getRequestInfo();

		if (baseObject == null) 
		{
			baseObject = getBaseObject(collection);
		}
		if (baseObject == null) 
		{
			throw new InvalidArgumentException(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.INVALID_OBJECT_ID_1, rs.getObjectPath()));
		}

		// Nothing is listed; callers read the object through getBaseObject().
		return null;
	}
}
