package com.ibm.ecm.cmis.dal;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.ibm.ecm.cmis.dal.util.CMISPropertyFilter;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAllowableActionsType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertiesType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.core._200908.EnumIncludeRelationships;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesFolder;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertyType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumUnfileObject;

/**
 * A CMIS folder: a content engine folder. Its children are its sub-folders and the documents filed
 * in it (by containment relationships, which give each document its name in the folder).
 */
public class CMISFolder extends CMISDataObject
{
	private static Log logger = LogFactory.getLog(CMISFolder.class);

	private final Folder folder;

	CMISFolder(CMISRepository repository, Folder folder)
	{
		super(repository, folder);
		this.folder = folder;
	}

	public Folder getP8Folder()
	{
		return folder;
	}

	@Override
	public EnumBaseObjectTypeIds getBaseType()
	{
		return EnumBaseObjectTypeIds.CMIS_FOLDER;
	}

	public boolean isRootFolder()
	{
		return getIdObject().equals(repository.getCachedRootFolderID());
	}

	/** The parent folder, or null for the root folder. */
	public CMISFolder getParent()
	{
		if (isRootFolder())
			return null;
		Folder parent = folder.get_Parent();
		return parent == null ? null : new CMISFolder(repository, parent);
	}

	public String getPath()
	{
		return folder.get_PathName();
	}

	/**
	 * The children of the folder: sub-folders first, then (when includeDocuments) the current
	 * versions of the documents filed in it, each ordered by name unless orderBy says otherwise.
	 * 
	 * @param includeDocuments
	 *            false lists only the sub-folders
	 * @param includeAllowableActions
	 *            not used here: the renderer reads the allowable actions of each child
	 * @param includeRelationships
	 *            not used here: relationships are read through their own resource
	 * @param includeRenditions
	 *            not used here: the repository has no renditions
	 * @param includeACL
	 *            not used here: the renderer reads the ACL of each child
	 * @param includePathSegment
	 *            true gives each child its name in this folder (getPathSegment)
	 * @param orderBy
	 *            "property [ASC|DESC], ..." over CMIS property ids, or null
	 * @param paging
	 *            the page to return
	 */
	public List<CMISDataObject> getChildren(boolean includeDocuments, boolean includeAllowableActions,
			EnumIncludeRelationships includeRelationships, boolean includeRenditions, boolean includeACL, boolean includePathSegment,
			String orderBy, CMISPagingInfo paging)
	{
		List<CMISDataObject> folders = new ArrayList<CMISDataObject>();
		if (folder.get_SubFolders() != null)
		{
			for (Iterator<?> it = folder.get_SubFolders().iterator(); it.hasNext();)
			{
				CMISFolder sub = new CMISFolder(repository, (Folder) it.next());
				if (includePathSegment)
					sub.setPathSegment(sub.folder.get_FolderName());
				folders.add(sub);
			}
		}
		List<CMISDataObject> documents = new ArrayList<CMISDataObject>();
		if (includeDocuments && folder.get_Containees() != null)
		{
			for (Iterator<?> it = folder.get_Containees().iterator(); it.hasNext();)
			{
				ReferentialContainmentRelationship rcr = (ReferentialContainmentRelationship) it.next();
				IndependentObject head = rcr.get_Head();
				if (head instanceof Document)
				{
					CMISDocument doc = new CMISDocument(repository, (Document) head);
					if (includePathSegment)
						doc.setPathSegment(rcr.get_ContainmentName());
					documents.add(doc);
				}
			}
		}
		String order = (orderBy == null || orderBy.trim().length() == 0) ? "cmis:name" : orderBy;
		List<CMISDataObject> children = new ArrayList<CMISDataObject>();
		if (orderBy == null || orderBy.trim().length() == 0)
		{
			sort(folders, order);
			sort(documents, order);
			children.addAll(folders);
			children.addAll(documents);
		}
		else
		{
			children.addAll(folders);
			children.addAll(documents);
			sort(children, order);
		}
		return paging == null ? children : paging.getNextPage(children);
	}

	/**
	 * Deletes the folder with everything below it. Documents filed here are deleted (all their
	 * versions, or only the version filed, when allVersions is false), deleted only when filed
	 * nowhere else (DELETESINGLEFILED) or only taken out of the folder (UNFILE).
	 * 
	 * @param continueOnFailure
	 *            false stops at the first object that cannot be deleted
	 * @return the ids of the objects that could not be deleted (empty when all went)
	 */
	public List<String> deleteTree(EnumUnfileObject unfileObjects, boolean continueOnFailure, boolean allVersions)
	{
		List<String> failed = new ArrayList<String>();
		deleteTree(this, unfileObjects == null ? EnumUnfileObject.DELETE : unfileObjects, continueOnFailure, allVersions, failed);
		return failed;
	}

	/** @return false when deleting stopped at a failure */
	private static boolean deleteTree(CMISFolder f, EnumUnfileObject unfileObjects, boolean continueOnFailure, boolean allVersions,
			List<String> failed)
	{
		for (CMISDataObject child : f.getChildren(true, false, EnumIncludeRelationships.NONE, false, false, false, null, null))
		{
			if (child instanceof CMISFolder)
			{
				if (!deleteTree((CMISFolder) child, unfileObjects, continueOnFailure, allVersions, failed) && !continueOnFailure)
					return false;
				continue;
			}
			try
			{
				CMISDocument doc = (CMISDocument) child;
				if (unfileObjects == EnumUnfileObject.UNFILE
						|| (unfileObjects == EnumUnfileObject.DELETESINGLEFILED && doc.getParents().size() > 1))
					f.removeObject(doc);
				else if (allVersions)
					doc.deleteAllVersions();
				else
					doc.delete();
			}
			catch (RuntimeException e)
			{
				logger.warn("Cannot delete " + child.getId(), e);
				failed.add(child.getId());
				if (!continueOnFailure)
					return false;
			}
		}
		try
		{
			f.delete();
		}
		catch (RuntimeException e)
		{
			logger.warn("Cannot delete " + f.getId(), e);
			failed.add(f.getId());
			return false;
		}
		return true;
	}

	/** Files a document in the folder under its name. */
	public void addObject(CMISDataObject o)
	{
		if (o instanceof CMISFolder)
		{
			((CMISFolder) o).move(this, null);
			return;
		}
		ReferentialContainmentRelationship rcr = folder.file(o.getP8Object(), AutoUniqueName.NOT_AUTO_UNIQUE, o.getName(),
				DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
		rcr.save(RefreshMode.NO_REFRESH);
	}

	/** Takes a document out of the folder. */
	public void removeObject(CMISDataObject o)
	{
		if (o instanceof CMISFolder)
			throw new ConstraintViolationException(MessageIdEnum.CONSTRAINT_VIOLATION_0);
		ReferentialContainmentRelationship rcr = folder.unfile(o.getP8Object());
		rcr.save(RefreshMode.NO_REFRESH);
	}

	/** A folder has one parent: it moves to the target folder. */
	@Override
	public void move(CMISFolder target, CMISFolder source)
	{
		folder.set_Parent(target.folder);
		folder.save(RefreshMode.REFRESH);
	}

	@Override
	protected void addBaseTypeProperties(CmisPropertiesType props, CMISPropertyFilter filter)
	{
		CMISFolder parent = getParent();
		addProperty(props, filter, EnumPropertiesFolder.CMIS_PARENT_ID.value(), EnumPropertyType.ID, parent == null ? null : parent.getId());
		addProperty(props, filter, EnumPropertiesFolder.CMIS_ALLOWED_CHILD_OBJECT_TYPE_IDS.value(), EnumPropertyType.ID, null);
		addProperty(props, filter, EnumPropertiesFolder.CMIS_PATH.value(), EnumPropertyType.STRING, getPath());
	}

	@Override
	protected void addAllowableActions(CmisAllowableActionsType actions, int mask)
	{
		boolean read = allowed(mask, AccessRight.READ);
		boolean root = isRootFolder();
		boolean file = allowed(mask, AccessRight.LINK);
		actions.setCanGetObjectParents(Boolean.valueOf(read && !root));
		actions.setCanGetFolderParent(Boolean.valueOf(read && !root));
		actions.setCanGetChildren(Boolean.valueOf(read));
		actions.setCanGetDescendants(Boolean.valueOf(read));
		actions.setCanGetFolderTree(Boolean.valueOf(read));
		actions.setCanCreateDocument(Boolean.valueOf(file));
		actions.setCanCreateFolder(Boolean.valueOf(allowed(mask, AccessRight.CREATE_CHILD)));
		actions.setCanMoveObject(Boolean.valueOf(!root && allowed(mask, AccessRight.WRITE)));
		actions.setCanDeleteTree(Boolean.valueOf(!root && allowed(mask, AccessRight.DELETE)));
		actions.setCanDeleteObject(Boolean.valueOf(!root && allowed(mask, AccessRight.DELETE)));
		actions.setCanAddObjectToFolder(Boolean.FALSE);
		actions.setCanRemoveObjectFromFolder(Boolean.FALSE);
		actions.setCanGetContentStream(Boolean.FALSE);
		actions.setCanSetContentStream(Boolean.FALSE);
		actions.setCanDeleteContentStream(Boolean.FALSE);
		actions.setCanCheckOut(Boolean.FALSE);
		actions.setCanCancelCheckOut(Boolean.FALSE);
		actions.setCanCheckIn(Boolean.FALSE);
		actions.setCanGetAllVersions(Boolean.FALSE);
	}
}
