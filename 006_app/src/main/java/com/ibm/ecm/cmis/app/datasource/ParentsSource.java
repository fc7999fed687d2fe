/*
 * Lists the parents of an object named by a class-and-id object path. getBaseObject splits the
 * path into a class and an id, looks up that class's type to get its base type, and loads the
 * object under that base type. getData returns the parents as a feed when the object is a
 * document. Any other object yields an empty feed.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

public class ParentsSource extends CMISPathBasedSource {

	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection bc) {
		CMISRequestInfo cri = bc.getRequestInfo();
		Holder<String> classID = new Holder<String>();
		Holder<CmisId> objectID = new Holder<CmisId>();
		CMISRepositoryObject obj = null;
		
		if (cri.isRoot())
		{
			// The collection root names no object, so it is rejected as an invalid objectId value.
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2,
					new Object[]{"objectId",cri.getObjectPath()});
		}
		else
		{
			//Get ObjectPath of Resource
			String path = cri.getObjectPath();
			
			// The parser fills both holders from the path. If either part is missing, the path is
			// reported as not found.
			parseObjectPathForClassAndId(path,objectID,classID);
			if ((objectID.value == null) || (classID.value==null))
				throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,new Object[]{path});

			CMISType cmisClass = getRepository(cri.get_RepositoryId()).getType(classID.value, 1, null);
			
			boolean includeACL = false;
			Boolean bIncludeACL = cri.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
			if ( bIncludeACL != null)
			{
				includeACL = bIncludeACL.booleanValue();
			}
			
			boolean includeAllowableActions = false;
			Boolean bIncludeActions = cri.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
			if (bIncludeActions != null)
			{
				includeAllowableActions = bIncludeActions.booleanValue();
			}

			// The base type of the resolved class narrows the lookup. The request's include flags,
			// defaulting to false, are passed along.
			obj = getRepository(cri.get_RepositoryId()).getObjectById(cmisClass.getBaseType(),objectID.value, includeACL, includeAllowableActions);
		}
		return obj;
	}

	@Override
	public List getData(BaseCollection bc) {
		CMISRequestInfo cri = bc.getRequestInfo();
		if (baseObject==null)
		{
			baseObject = getBaseObject(bc);
		}
		// A null lookup result is reported as an invalid object id, with an already-localized
		// message.
		if (baseObject==null)
			throw new InvalidArgumentException(
					NLSStrings.getLocalizedString(
						MessageIds.MessageIdEnum.INVALID_OBJECT_ID_1,
						cri.getObjectPath()));
		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		// Only documents have their parents listed here. For a folder or any other object, arr
		// stays empty, but it is still returned as a feed.
		if (baseObject instanceof CMISDocument)
		{
			CMISDocument doc = (CMISDocument)baseObject;
			arr.addAll(doc.getParents());
		}
		data = arr;
		cri.setMimeType("application/atom+xml;type=feed");
		return arr;
	}

}
