package com.ibm.ecm.cmis.dal.impl;

import com.ibm.ecm.cmis.dal.CMISAcl;
import com.ibm.ecm.cmis.dal.CMISEnumInstanceType;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;

import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;

/**
 * An ACL as an item of a data source's list: the JAXB ACL document (what the ACL renderer
 * marshals) that also is a CMISRepositoryObject.
 */
public class CMISAclWrapper extends CmisAccessControlListType implements CMISRepositoryObject
{
	private final CMISAcl acl;

	public CMISAclWrapper(CMISAcl acl)
	{
		this.acl = acl;
		if (acl != null)
		{
			getPermission().addAll(acl.getEntries());
		}
	}

	public CMISAcl getAcl()
	{
		return acl;
	}

	/** The id of the object the ACL belongs to. */
	public String getId()
	{
		return (acl == null || acl.getObjectId() == null) ? null : acl.getObjectId().toString();
	}

	public CmisId getIdObject()
	{
		return acl == null ? null : acl.getObjectId();
	}

	public String getName()
	{
		return "ACL of " + getId();
	}

	public CMISEnumInstanceType getInstanceType()
	{
		return CMISEnumInstanceType.ACL;
	}

	public EnumBaseObjectTypeIds getBaseType()
	{
		return null;
	}

	public CMISRepository getRepository()
	{
		return acl == null ? null : acl.getRepository();
	}
}
