package com.ibm.ecm.cmis.dal;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.core.Factory;
import com.filenet.api.security.AccessPermission;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlEntryType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlPrincipalType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBasicPermissions;

/**
 * The access control list of an object in CMIS form. Each allowing permission of the content
 * engine object becomes an entry for its grantee: cmis:all, cmis:write or cmis:read for the basic
 * level its access mask reaches, followed (unless only basic permissions are asked for) by the
 * names of the single access rights of the mask. Denying permissions have no CMIS form and are left
 * out, so the list is then not exact.
 */
public class CMISAcl
{
	/** The rights of the three basic CMIS permissions. */
	static final int READ_MASK = AccessRight.READ.getValue() | AccessRight.VIEW_CONTENT.getValue() | AccessRight.READ_ACL.getValue();
	static final int WRITE_MASK = READ_MASK | AccessRight.WRITE.getValue() | AccessRight.MAJOR_VERSION.getValue()
			| AccessRight.MINOR_VERSION.getValue() | AccessRight.LINK.getValue() | AccessRight.UNLINK.getValue()
			| AccessRight.CREATE_INSTANCE.getValue() | AccessRight.CREATE_CHILD.getValue() | AccessRight.CHANGE_STATE.getValue();
	static final int ALL_MASK = WRITE_MASK | AccessRight.PUBLISH.getValue() | AccessRight.DELETE.getValue() | AccessRight.WRITE_ACL.getValue()
			| AccessRight.WRITE_OWNER.getValue();

	private final CMISRepository repository;
	private final CmisId objectId;
	private final List<CmisAccessControlEntryType> entries = new ArrayList<CmisAccessControlEntryType>();
	private boolean exact = true;

	/**
	 * @param repository
	 *            the repository of the object
	 * @param objectId
	 *            the object the list belongs to
	 * @param permissions
	 *            its permissions (may be null)
	 */
	public CMISAcl(CMISRepository repository, CmisId objectId, AccessPermissionList permissions, boolean onlyBasicPermissions)
	{
		this.repository = repository;
		this.objectId = objectId;
		if (permissions == null)
			return;
		for (Iterator<?> it = permissions.iterator(); it.hasNext();)
		{
			AccessPermission ap = (AccessPermission) it.next();
			if (ap.get_AccessType() == AccessType.DENY)
			{
				exact = false;
				continue;
			}
			int mask = ap.get_AccessMask() == null ? 0 : ap.get_AccessMask().intValue();
			CmisAccessControlEntryType ace = new CmisAccessControlEntryType();
			CmisAccessControlPrincipalType principal = new CmisAccessControlPrincipalType();
			principal.setPrincipalId(ap.get_GranteeName());
			ace.setPrincipal(principal);
			String basic = basicPermission(mask);
			if (basic != null)
				ace.getPermission().add(basic);
			if (!onlyBasicPermissions)
			{
				for (AccessRight right : AccessRight.values())
				{
					if ((mask & right.getValue()) != 0)
						ace.getPermission().add(right.name());
				}
			}
			if (ace.getPermission().isEmpty())
				continue;
			PermissionSource source = ap.get_PermissionSource();
			ace.setDirect(source == null || source == PermissionSource.SOURCE_DIRECT || source == PermissionSource.SOURCE_DEFAULT);
			entries.add(ace);
		}
	}

	/** The basic CMIS permission a mask reaches, or null when it does not allow reading. */
	static String basicPermission(int mask)
	{
		if ((mask & ALL_MASK) == ALL_MASK)
			return EnumBasicPermissions.CMIS_ALL.value();
		if ((mask & WRITE_MASK) == WRITE_MASK)
			return EnumBasicPermissions.CMIS_WRITE.value();
		if ((mask & AccessRight.READ.getValue()) != 0)
			return EnumBasicPermissions.CMIS_READ.value();
		return null;
	}

	/**
	 * The access mask of the permissions of an entry: the basic permissions and the names of
	 * single access rights (case is ignored); other names are not known and add nothing.
	 */
	static int toMask(List<String> permissions)
	{
		int mask = 0;
		for (String p : permissions)
		{
			if (p == null)
				continue;
			String name = p.trim();
			if (EnumBasicPermissions.CMIS_ALL.value().equalsIgnoreCase(name))
				mask |= ALL_MASK;
			else if (EnumBasicPermissions.CMIS_WRITE.value().equalsIgnoreCase(name))
				mask |= WRITE_MASK;
			else if (EnumBasicPermissions.CMIS_READ.value().equalsIgnoreCase(name))
				mask |= READ_MASK;
			else
			{
				for (AccessRight right : AccessRight.values())
				{
					if (right.name().equalsIgnoreCase(name))
						mask |= right.getValue();
				}
			}
		}
		return mask;
	}

	/**
	 * The permissions that replace the direct permissions of an object: one allowing permission for
	 * each entry of the CMIS list (propagated to children when inheritableDepth is -1).
	 */
	static List<AccessPermission> toPermissions(CmisAccessControlListType acl, int inheritableDepth)
	{
		List<AccessPermission> result = new ArrayList<AccessPermission>();
		if (acl == null)
			return result;
		for (CmisAccessControlEntryType ace : acl.getPermission())
		{
			if (ace.getPrincipal() == null || ace.getPrincipal().getPrincipalId() == null)
				continue;
			int mask = toMask(ace.getPermission());
			if (mask == 0)
				continue;
			AccessPermission ap = Factory.AccessPermission.createInstance();
			ap.set_GranteeName(ace.getPrincipal().getPrincipalId());
			ap.set_AccessType(AccessType.ALLOW);
			ap.set_AccessMask(Integer.valueOf(mask));
			ap.set_InheritableDepth(Integer.valueOf(inheritableDepth));
			result.add(ap);
		}
		return result;
	}

	public CMISRepository getRepository()
	{
		return repository;
	}

	public CmisId getObjectId()
	{
		return objectId;
	}

	public List<CmisAccessControlEntryType> getEntries()
	{
		return entries;
	}

	/** False when permissions of the object could not be shown (denials). */
	public boolean isExact()
	{
		return exact;
	}

	/** The list in the form written to documents and entries. */
	public CmisAccessControlListType toCmisAccessControlList()
	{
		CmisAccessControlListType acl = new CmisAccessControlListType();
		acl.getPermission().addAll(entries);
		return acl;
	}
}
