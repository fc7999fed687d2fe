/*
 * Answers the folder-parent request. It resolves the request path to the root folder or to the
 * object with the given id, and returns a feed holding that folder's parent. Objects that are not
 * folders are reported as not found, and the root folder is rejected because it has no parent. The
 * resolved object is cached in the inherited baseObject field and the list in data.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISFolder;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.util.ArrayList;
import java.util.List;

import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

public class FolderParentsSource extends CMISPathBasedSource {

	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection bc) {
		CMISRequestInfo cri = bc.getRequestInfo();
		CMISRepositoryObject obj = null;
		
		boolean includeACL = false;
		
		// The ACL and allowable-actions flags default to false when the request omits them.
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
		
		// The root path resolves to the root folder, which getData then refuses as having no
		// parent.
		if (cri.isRoot())
			obj = (CMISFolder)(getRepository(cri.get_RepositoryId())).getRootFolder(includeACL, includeAllowableActions);
		else
		{
			// The lookup is by id alone, with a null type argument, so any kind of object can come
			// back. getData checks for a folder afterwards.
			obj = (CMISRepositoryObject) (getRepository(cri.get_RepositoryId())).getObjectById(null,cri.getObjectId(), includeACL, includeAllowableActions);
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
		if (baseObject==null)
			throw new ObjectNotFoundException(
					MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[]{cri.getObjectPath()});

		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		
		//Get Folder
		CMISFolder folder = null;
		// A document or other non-folder object gives object-not-found, naming the request path.
		if (baseObject instanceof CMISFolder)
			folder = (CMISFolder)baseObject;
		else
			throw new ObjectNotFoundException(
					MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[]{cri.getObjectPath()});

		// Root folder has no parent.
		if (folder == null || folder.isRootFolder())
		{
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_PATH_IS_ROOT_FOLDER_1,new Object[]{cri.getObjectPath()});
		}
		
		cri.setMimeType("application/atom+xml;type=feed");
		
		CMISFolder parent = folder.getParent();
		// A null parent leaves the feed empty instead of failing.
		if (parent!= null)
			arr.add(parent);
		data = arr;
		return arr;
	}

}
