package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.util.CMISBootstrap;

import java.util.List;

import javax.xml.ws.Holder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Datasource implementation for objects in the CMIS Object model A CMISPathBasedSource is a
 * group of objects corresponding the URL which generated the handler. The source is the
 * tranche of data in the CMIS object model that generates the content of the handler -
 * the structure and information for which is supplied in parameters in the URL which was
 * used to call the service.
 */
public abstract class CMISPathBasedSource implements Source
{
	private static Log logger = LogFactory.getLog(CMISPathBasedSource.class);

	/**
	 * The object specified by the BaseColection's selfURL. This is the folder or document
	 * the service is being applied to.
	 */
	protected CMISRepositoryObject baseObject = null;

	/** The data retrieved using the selfURL */
	protected List/* <CMISDataObject> */data = null;

	/**
	 * Cached on the first successful lookup; afterwards the repositoryId argument is ignored, so
	 * one source serves a single repository.
	 */
	private CMISRepository repository = null;

	protected boolean debug;

	/**
	 * Given a path pointing to a folder or document, such as
     * /<class id>/<id> or /<class
	 * id>/<id>/<operation> or /<class id>/<id>/ACL, this will return the
	 * class ID and the document ID. This does not do the error checking that
	 * if an ID is given, it is a valid ID (and that it points to a document
	 * of the indicated class). Just returns the assumed document or folder ID
	 * and the assumed document or folder class for the purposes of identifying
	 * and separating the document or folder within in the path.
	 * 
	 * Trailing parts after the class/object id are ignored.
	 * 
	 * @param objectPath
	 * the path string to parse. If it does not start with a "/" character,
	 * the class ID is set to null and the document ID is left unchanged.
	 * 
	 * @return false if objectPath is null or has no class ID followed by "/",
	 * true otherwise
	 */
	public static boolean parseObjectPathForClassAndId(String objectPath, Holder<CmisId> holdDocId, Holder<String> holdClassId)
    {
		
	    
		// Examples: "/cls/abc" and "/cls/abc/ACL" both give class "cls" and id "abc". "/cls" and
		// "//abc" return false. A path without a leading "/" returns true with a null class, and
		// the id holder is left untouched.
		String docId = null;
		String classId = null;
		if (objectPath == null)
		{
			return false;
		}

		if (objectPath.startsWith("/"))
		{
			String t = objectPath.substring(1);
			
			// test if there is a trailing /
			int nextSlash = t.indexOf("/");
			// A result of 0 means an empty class segment, and -1 means there is no id segment;
			// both fail.
			if (nextSlash <= 0)
			{
				return false;
			}
			classId = t.substring(0, nextSlash);
			String tmp = t.substring(nextSlash + 1);
			
			// docid may have a trailing / to server a function like /link
			nextSlash = tmp.indexOf("/");
			docId = tmp; // assume the / at the end does not exist
			if (nextSlash > 0)
			{
				// trailing / exists - discard it
				docId = tmp.substring(0, nextSlash);
			}
		}
		// The domain is looked up even when there is no id to convert.
		CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
		holdClassId.value = classId;
		// The id holder is written only when an id was parsed, so a caller's preset value survives
		// otherwise.
		if (docId != null)
		{
			holdDocId.value = domain.getCmisIdFromString(docId);
		}
		return true;
    }

	public CMISRepository getRepository(CmisId repositoryId) 
	{
		if (logger.isTraceEnabled()) 
		{
			logger.trace("entry");
		}  
		if (repository == null)
		{
			// A null id returns null and leaves the cache empty, so a later call with a real id
			// still resolves.
			if (repositoryId == null)
				return null;
			CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();

			repository = domain.getRepositoryById(repositoryId);
			// An id the domain does not know is an invalid argument, not a not-found error.
			if (repository == null)
			{
				throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[]{"repositoryId", repositoryId});
			}
		}
		if (logger.isTraceEnabled()) 
		{
			logger.trace("exit");
		}  
		
		return repository;
	}

	/**
	 * Null until getRepository(CmisId) has succeeded at least once.
	 */
	public CMISRepository getRepository()
	{
		return repository;
	}

	public void setData(List listData)
	{
		data = listData;
	}

	public void setBaseData(CMISRepositoryObject cro)
	{
		baseObject = cro;
	}

	public CMISRepositoryObject getBaseObject()
	{
		return baseObject;
	}
	public List getData()
	{
		return data;
	}

	/**
	 * @param collection
	 * The BaseCollection associated with the CMISPathBasedSource.
	 * 
	 * @return The data referred to by the selfURL as a list of files
	 */
	abstract public List<CMISRepositoryObject> getData(BaseCollection collection);

	/**
	 * Returns the object specified by the selfURL for the BaseCollection. This is the
	 * folder or document the service is being applied to.
	 * 
	 * @param collection
	 * The BaseCollection associated with the CMISPathBasedSource.
	 * 
	 * @return The BaseObject specified by the BaseCollectionn
	 */
	public CMISRepositoryObject getBaseObject(BaseCollection collection) {
		// Default implementation for subclasses that do not resolve a base object: it logs and
		// returns null.
		if (logger.isErrorEnabled()) 
		{
			logger.error("unimplemented method CMISPathBasedSource.getData() called.  collection = " + collection.toString());
		}
		
		return null;
	}

}
