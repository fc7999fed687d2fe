/*
 * Resolves a document from the request's object id and answers with its latest version as a single
 * Atom entry. That latest version also replaces the cached base object. The root path is refused
 * because there is no document to version. update handles a PUT. It reads the checkin, major and
 * checkinComment arguments, makes sure getData has run, and hands the parsed entry to
 * DataSourceUtil.persistChangesToCMISObject, which either checks the document in or updates its
 * properties and content.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumReturnVersion;
import org.w3._2005.atom.EntryType;

public class LatestVersionSource extends CMISPathBasedSource
{

    private static Log logger = LogFactory.getLog(LatestVersionSource.class);

    @Override
    public CMISRepositoryObject getBaseObject(BaseCollection bc)
    {
        CMISRequestInfo rri = bc.getRequestInfo();
        CmisId docId =null;
        CMISRepositoryObject obj = null;

        // it does NOT make sense to be able to get "the latest version" of something w/o knowing WHAT you want.
        if (rri.isRoot())
        {
        	throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_MISSING_ARG_1,
        			new Object[] {"objectId"});        	
        }
        else
        {        	
        	docId = rri.getObjectId(); //aka "path"
        	// A path that yields no id is reported as object-not-found, naming the raw path.
        	if (docId == null)
        		throw new ObjectNotFoundException(
        				MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
        				new Object[]{rri.getObjectPath()});

    		// Both include flags default to false when the request omits them.
    		boolean includeACL = false;
    		Boolean bIncludeACL = rri.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
    		if ( bIncludeACL != null)
    		{
    			includeACL = bIncludeACL.booleanValue();
    		}
    		
    		boolean includeAllowableActions = false;
    		Boolean bIncludeActions = rri.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
    		if (bIncludeActions != null)
    		{
    			includeAllowableActions = bIncludeActions.booleanValue();
    		}
    		obj = (CMISDocument)(getRepository(rri.get_RepositoryId())).getDocument(docId, includeACL, includeAllowableActions);
        }
        return obj;
    }

    @Override
    public List getData(BaseCollection bc)
    {
    	CMISRequestInfo cri = bc.getRequestInfo();
    	if (baseObject==null)
    	{
    		baseObject = getBaseObject(bc);
    	}
    	// A null lookup result is reported as an invalid object id, with a message already
    	// localized here rather than a message id plus arguments.
    	if (baseObject==null)
    		throw new InvalidArgumentException(
    				NLSStrings.getLocalizedString(
						MessageIds.MessageIdEnum.INVALID_OBJECT_ID_1,
						cri.getObjectPath()));
    	List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>(); 
    	if (baseObject instanceof CMISDocument)
    	{
    		CMISDocument doc = (CMISDocument)baseObject;
    		// The version series is queried for its latest member. A null answer becomes
    		// object-not-found for the original path.
    		CMISDocument latest = doc.getVersion(EnumReturnVersion.LATEST);
                
    		if (latest == null)
    			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,new Object[]{cri.getObjectPath()});
    		arr.add(latest);
    		//set latest as base object
    		setBaseData(latest);
    		cri.setMimeType("application/atom+xml;type=entry");
    	}
    	else
    		throw new InvalidArgumentException(
    				NLSStrings.getLocalizedString(
						MessageIds.MessageIdEnum.OBJECT_PATH_IS_NOT_DOCUMENT_1,
						cri.getObjectPath()));
    	data = arr;
        return arr;
    }
    
    public void delete(BaseCollection bc)
    {

    }

	public CMISDataObject update(BaseCollection bc, InputStream putData) {
		CMISRequestInfo cri = bc.getRequestInfo();


		boolean isCheckin = false;
		boolean isMajor = false;
		String checkInComment = null;

		//Are we checking in?
		//If yes pull some details
		String checkInVal = cri.getCMISArgumentAsString(EnumArguments.CHECKIN, false);
		// Check-in is on only when the argument equals "true" ignoring case. For example, "TRUE"
		// enables it and "1" does not. The major flag and comment are read only in that case.
		if (checkInVal != null && checkInVal.equalsIgnoreCase("true"))
		{
			isCheckin = true;
			String strIsMajor = cri.getCMISArgumentAsString(EnumArguments.MAJOR, false);
			if (strIsMajor != null && strIsMajor.equalsIgnoreCase("true"))
				isMajor = true;
			
			checkInComment = cri.getCMISArgumentAsString(EnumArguments.CHECKIN_COMMENT, false);
		}

		
		EntryType objEntry = AtomUtil.deserializeEntryType(putData);
		CMISDataObject cdo = null;
    	// If the body does not parse to an entry, nothing is persisted, and both the return value
    	// and baseObject end up null.
    	if (objEntry != null)
    	{
    		if (logger.isDebugEnabled()) logger.debug("Entry successfully retrieved."); 
    		cri.getObjectPath();
    		// A PUT has not resolved the path yet: getData makes the latest version the base object.
    		if (baseObject == null)
    			getData(bc);
    		CMISRepositoryObject repositoryObject = getBaseObject();
    		
    		
   		
    		String nameOfClass= null;
    		if(repositoryObject instanceof CMISDataObject)
    		{
    			cdo = (CMISDataObject) repositoryObject;
    			// The type id is looked up only to be written to the debug log.
    			nameOfClass = ((CMISDataObject) repositoryObject).getType(1, null).getId();
    			
    		}

    		if (logger.isDebugEnabled()) logger.debug(nameOfClass);
    		// The persisted object, or the object passed in when nothing applied, becomes the new
    		// base object and the return value.
    		cdo = DataSourceUtil.persistChangesToCMISObject(objEntry,(CMISDataObject)repositoryObject,isCheckin,isMajor, checkInComment); 
    	}
    	baseObject = cdo;
		return cdo;
	}
}
