package com.ibm.ecm.cmis.dal;

import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;

/**
 * Anything the data sources hand to a collection for rendering: a repository, a type, an object or
 * an ACL.
 */
public interface CMISRepositoryObject
{
	/** The id as text. */
	public String getId();

	public CmisId getIdObject();

	/** The name shown to users. */
	public String getName();

	public CMISEnumInstanceType getInstanceType();

	/** The CMIS base type of an object or type; null for a repository or an ACL. */
	public EnumBaseObjectTypeIds getBaseType();

	/** The repository this belongs to (a repository returns itself). */
	public CMISRepository getRepository();
}
